/*
 * Binary AST node that sends visitors to its own visit overload and reports a result type of any
 * number of items. It counts as equivalent only to another BinaryExprA that the BinaryExpr
 * comparison also accepts.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class BinaryExprA extends BinaryExpr {

    BinaryExprA(XQToken token, Settings.OptionNode setting, AstNode lefthand, AstNode righthand) {
        super(token, setting, lefthand, righthand);
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
        // The class check comes first, so any other binary node type compares unequal even when
        // its operands match.
        if (other instanceof BinaryExprA) {
            BinaryExprA o = (BinaryExprA) other;
            return super.isEquivalent(o, equivalentVars);
        }
        return false;
    }
}
