/*
 * A binary expression node carrying a valueReplace flag set at construction; it reports an
 * item-star result type and includes the flag in equivalence checks.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class ValueBinaryExpr extends BinaryExpr
{
    /**
     * The field is package-visible and not final, so parser-package code can change it after
     * construction.
     */
    boolean valueReplace;

    ValueBinaryExpr(XQToken payload, Settings.OptionNode settings, AstNode lefthand, AstNode righthand,
            boolean valueReplace)
    {
        super(payload, settings, lefthand, righthand);
        this.valueReplace = valueReplace;
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D param)
    {
        return visitor.visit(this, param);
    }

    @Override
    SequenceType getResultType()
    {
        return SequenceType.ITEM_STAR;
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars)
    {
        if(other instanceof ValueBinaryExpr)
        {
            ValueBinaryExpr o = (ValueBinaryExpr) other;
            // The flag must match before the operands are compared by the inherited check, so
            // nodes that differ only in valueReplace are not equivalent.
            return valueReplace == o.valueReplace && super.isEquivalent(o, equivalentVars);
        }
        return false;
    }
}
