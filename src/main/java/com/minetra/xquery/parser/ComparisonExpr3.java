/*
 * Represents a binary comparison whose kind is an
 * ExternallyOptimizableConditionIf.BinaryComparisonType. Its result type is always a single
 * boolean. Equivalence requires the same comparison kind, then equivalent operands through
 * BinaryExpr.
 */
package com.minetra.xquery.parser;

import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.xquery.SequenceType;

import java.util.Map;

class ComparisonExpr3 extends BinaryExpr
{
    /**
     * Comparison kind; isEquivalent compares it by reference.
     */
    ExternallyOptimizableConditionIf.BinaryComparisonType comparisonType;

    ComparisonExpr3(XQToken token, Settings.OptionNode setting, ExternallyOptimizableConditionIf.BinaryComparisonType comparisonType, AstNode lefthand, AstNode righthand)
    {
        super(token, setting, lefthand, righthand);
        this.comparisonType = comparisonType;
    }

    @Override
    public <R,D> R accept(ExprVisitor<R,D> visitor, D data)
    {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType()
    {
        return SequenceType.BOOLEAN_ONE;
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars)
    {
        if (other instanceof ComparisonExpr3)
        {
            final ComparisonExpr3 o = (ComparisonExpr3) other;
            // The cheap kind check runs first, so operands are only compared when the kinds
            // already match.
            return comparisonType == o.comparisonType && super.isEquivalent(o, equivalentVars);
        }

        return false;
    }
}
