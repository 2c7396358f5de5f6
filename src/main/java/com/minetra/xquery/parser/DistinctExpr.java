/*
 * Represents a scoped binary expression with two operands. Its result type is always a single
 * attribute. Equivalence is accepted only against another DistinctExpr, and then checks the same
 * prefix scope and equivalent operands.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class DistinctExpr extends ScopedBinaryExpr2
{
    DistinctExpr(XQToken payload, Settings.OptionNode settings, NamespaceContext2.PrefixScope scope, AstNode lefthand, AstNode righthand)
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
        return SequenceType.ATTRIBUTE_ONE;
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars)
    {
        if (other instanceof DistinctExpr)
        {
            final DistinctExpr o = (DistinctExpr) other;
            // Resolves to ScopedBinaryExpr2's overload: scope identity first, then left and right
            // operands.
            return super.isEquivalent(o, equivalentVars);
        }

        return false;
    }
}
