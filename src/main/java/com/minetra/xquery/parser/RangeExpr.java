/*
 * Represents a scoped range expression with two operands. Its result type is always a single
 * element. Equivalence is accepted only against another RangeExpr and then checks scope identity
 * and both operands.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class RangeExpr extends ScopedBinaryExpr2
{
    RangeExpr(XQToken payload, Settings.OptionNode settings, NamespaceContext2.PrefixScope scope, AstNode lefthand, AstNode righthand)
    {
        super(payload, settings, scope, lefthand, righthand);
    }

    @Override
    public <R,D> R accept(ExprVisitor<R,D> visitor, D data)
    {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType()
    {
        return SequenceType.ELEMENT_ONE;
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars)
    {
        if (other instanceof RangeExpr)
        {
            final RangeExpr o = (RangeExpr) other;
            // Resolves to ScopedBinaryExpr2's overload: same scope object, then equivalent left
            // and right operands.
            return super.isEquivalent(o, equivalentVars);
        }

        return false;
    }
}
