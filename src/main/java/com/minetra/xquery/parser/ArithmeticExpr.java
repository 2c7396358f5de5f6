/*
 * Models a binary arithmetic node whose operator is kept as an integer code. Its result type is
 * always a single numeric value. Two such nodes are equivalent only when their codes match and
 * both operand pairs are equivalent under BinaryExpr's comparison.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class ArithmeticExpr extends BinaryExpr
{
    /**
     * Operator code as passed to the constructor; isEquivalent compares it by value before looking
     * at the operands.
     */
    int opCode;

    ArithmeticExpr(XQToken token, Settings.OptionNode setting, int op, AstNode lefthand, AstNode righthand)
    {
        super(token, setting, lefthand, righthand);
        opCode = op;
    }

    @Override
    public <R,D> R accept(ExprVisitor<R,D> visitor, D data)
    {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType()
    {
        return SequenceType.NUMERIC_ONE;
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars)
    {
        if (other instanceof ArithmeticExpr)
        {
            ArithmeticExpr otherArithmetic = (ArithmeticExpr) other;
            return otherArithmetic.opCode == opCode && super.isEquivalent(otherArithmetic, equivalentVars);
        }

        return false;
    }
}
