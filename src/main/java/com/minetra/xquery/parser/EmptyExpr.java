/*
 * Represents an empty expression with no children. Its result type is any number of items, and any
 * two instances are equivalent.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class EmptyExpr extends AstNode
{
    public EmptyExpr(XQToken payload, Settings.OptionNode settings)
    {
        super(payload, settings);
    }

    @Override
    public <R,D> R accept(ExprVisitor<R,D> visitor, D data)
    {
        return visitor.visit(this, data);
    }

    @Override
    boolean replaceChild(AstNode oldChild, AstNode newChild)
    {
        return true;
    }

    @Override
    SequenceType getResultType()
    {
        // ITEM_STAR places no limit on the item type or the count.
        return SequenceType.ITEM_STAR;
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars)
    {
        // No fields or variables are consulted, so every EmptyExpr matches every other.
        return other instanceof EmptyExpr;
    }
}
