/*
 * AST node holding a qualified name and a child expression, with a SequenceType built from that
 * name as its result. Once the other node is confirmed to be a QNameTest, equivalence is left to
 * NamedExprNode.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

import javax.xml.namespace.QName;

class QNameTest extends NamedExprNode {
    QNameTest(XQToken token, Settings.OptionNode setting, QName name, AstNode2 expr) {
        super(token, setting, expr, name);
    }

    @Override
    public <R,D> R accept(NodeVisitor<R,D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType() {
        // name is the NamedExprNode field that the constructor passes up.
        return SequenceType.create((short) 2, name, (short) 350, (short) 0);
    }

    @Override
    boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof QNameTest) {
            QNameTest o = (QNameTest) other;
            return super.isEquivalent(o, equivalentVars);
        } else {
            return false;
        }
    }
}
