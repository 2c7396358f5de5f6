/*
 * AST node pairing a qualified name, its namespace scope and an optional flag with a child
 * expression. Its result type is a node test built from that name. Equivalence needs equal names,
 * the same scope object, the same flag and an equivalent child.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

import javax.xml.namespace.QName;

class NamedTest extends SingleChildExpr {
    NamespaceResolver.NamespaceScope  scope;
    QName               name;
    boolean             optional;

    NamedTest(XQToken token, Settings.OptionNode setting, NamespaceResolver.NamespaceScope scope, QName name, boolean optional, AstNode2 expr) {
        super(token, setting, expr);
        this.scope = scope;
        this.name = name;
        this.optional = optional;
    }

    @Override
    public <R,D> R accept(NodeVisitor<R,D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType() {
        // The optional flag selects the occurrence code passed to nodeTest: 3 when optional, 0
        // otherwise.
        return SequenceType.nodeTest((short) 348, null, name, optional ? (short) 3 : (short) 0, false);
    }

    @Override
    boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof NamedTest) {
            NamedTest o = (NamedTest)other;
            // name.equals is called directly, so name must be non-null, while the scope is
            // compared by reference.
            return name.equals(o.name) && scope == o.scope && optional == o.optional && super.isEquivalent(o, equivalentVars);
        } else {
            return false;
        }
    }
}
