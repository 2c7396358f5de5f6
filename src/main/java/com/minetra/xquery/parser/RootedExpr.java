/*
 * A module expression node holding one root expression child, which it keeps linked back to itself
 * as parent and lets tree rewrites swap out.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class RootedExpr extends ModuleExpr
{
    private AstNode rootExpr;

    RootedExpr(XQToken token, Settings.OptionNode setting)
    {
        super(token, setting);
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D param)
    {
        return visitor.visit(this, param);
    }

    void setRootExpr(AstNode rootExpr)
    {
        this.rootExpr = rootExpr;
        // The back-link also keeps the parent correct after a replacement; passing null here
        // throws a NullPointerException.
        rootExpr.setParent(this);
    }

    AstNode getRootExpr()
    {
        return rootExpr;
    }

    @Override
    boolean replaceChild(AstNode oldChild, AstNode newChild)
    {
        if(rootExpr == oldChild)
        {
            // Only the root child is handled here; any other child is left to the parent class.
            setRootExpr(newChild);
            return true;
        }
        else
            return super.replaceChild(oldChild, newChild);
    }

    @Override
    SequenceType getResultType()
    {
        return SequenceType.ITEM_STAR;
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars)
    {
        // Equivalence is by identity alone, so two separately built instances never match.
        return this == other;
    }
}
