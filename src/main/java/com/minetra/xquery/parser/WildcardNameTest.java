/*
 * NamedTest variant that keeps the parent's fields and equivalence rule. It dispatches to its own
 * visitor method and reports a single boolean result instead of a node test.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import javax.xml.namespace.QName;

class WildcardNameTest extends NamedTest {
    WildcardNameTest(XQToken token, Settings.OptionNode setting, NamespaceResolver.NamespaceScope scope, QName name, boolean optional, AstNode2 expr) {
        super(token, setting, scope, name, optional, expr);
    }

    @Override
    public <R,D> R accept(NodeVisitor<R,D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.BOOLEAN_ONE;
    }
}
