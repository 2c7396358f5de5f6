/*
 * Represents an empty path step with no children. Its result type is a single item, and it is
 * equivalent to any other EmptyPathExpr.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class EmptyPathExpr extends NonReplaceableNode
{
    EmptyPathExpr(XQToken token, Settings.OptionNode setting)
    {
        super(token, setting);
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data)
    {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType()
    {
        return SequenceType.ITEM_ONE;
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars)
    {
        // Equivalence is a type check only, since the node has no state beyond its token and
        // settings.
        return other instanceof EmptyPathExpr;
    }
}
