/*
 * Represents a binary arithmetic node that carries an operator code, op. Visitors reach it through
 * the generic visit call. Equivalence adds an op check on top of the binary-node comparison.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class ArithmeticExpr extends BinaryExpr {

    /**
     * This constructor leaves op at its default of 0.
     */
    ArithmeticExpr(XQToken token, Settings.OptionNode setting, AstNode2 lefthand, AstNode2 righthand) {
        super(token, setting, lefthand, righthand);
    }

    ArithmeticExpr(XQToken payload, Settings.OptionNode settings, int op, AstNode2 lefthand, AstNode2 righthand) {
        super(payload, settings, lefthand, righthand);
        this.op = op;
    }

    @Override
    public <R, D> R accept(NodeVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType() {
        // The result type merges the left type with the right item type, then sets occurrence to 1
        // whatever the operands' occurrences are.
        SequenceType t = getLeft().getResultType();
        t = t.combineItemType(getRight().getResultType().getItemType());
        t = t.withOccurrence((short) 1);
        return t;
    }

    @Override
    boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof ArithmeticExpr) {
            ArithmeticExpr o = (ArithmeticExpr) other;
            return o.op == op && super.isEquivalentBinary(o, equivalentVars);
        }
        return false;
    }

    int op;
}
