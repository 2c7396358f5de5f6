/*
 * AST node for an element constructor that holds a name and one content child; visitors reach it
 * through accept, and equivalence is checked only against other element constructors, with the
 * comparison itself left to NamedExprNode.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

import javax.xml.namespace.QName;

class ElementConstructorExpr extends NamedExprNode {
    ElementConstructorExpr(XQToken payload, Settings.OptionNode settings, QName name, AstNode2 content) {
        // The superclass takes the content before the name, the reverse of this constructor's
        // order.
        super(payload, settings, content, name);
    }

    @Override
    public <R, D> R accept(NodeVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.create((short) 1, name, (short) 350, (short) 0);
    }

    @Override
    boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof ElementConstructorExpr) {
            ElementConstructorExpr o = (ElementConstructorExpr) other;
            return super.isEquivalent(o, equivalentVars);
        }
        return false;
    }
}
