/*
 * Represents a unary operator applied to one child, with the operator kept as an integer code. Its
 * result type is a single numeric. Equivalence needs the same code and an equivalent child.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class UnaryExpr extends SingleChildExpr
{
    /**
     * Operator code as given to the constructor, compared by value in isEquivalent.
     */
    int opCode;

    UnaryExpr(XQToken token, Settings.OptionNode setting, int op, AstNode expr)
    {
        super(token, setting, expr);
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
        if (other instanceof UnaryExpr)
        {
            final UnaryExpr unary = (UnaryExpr)other;
            // The code comparison comes first, so the child is only compared when the operators
            // already agree.
            return (opCode==unary.opCode) && super.isEquivalentChild(unary, equivalentVars);
        }

        return false;
    }
}
