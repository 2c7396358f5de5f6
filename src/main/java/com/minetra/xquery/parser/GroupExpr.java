/*
 * Represents a wrapper around exactly one child expression. Its result type is a single comment.
 * It is equivalent to another GroupExpr whose child is equivalent.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class GroupExpr extends SingleChildExpr
{
    GroupExpr(XQToken payload, Settings.OptionNode settings, AstNode expr)
    {
        super(payload, settings, expr);
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data)
    {
        return visitor.visit(this, data);
    }


    @Override
    SequenceType getResultType()
    {
        return SequenceType.COMMENT_ONE;
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars)
    {
        if (other instanceof GroupExpr)
        {
            final GroupExpr o = (GroupExpr)other;
            // Delegates to SingleChildExpr's child comparison with the shared variable map.
            return super.isEquivalentChild(o, equivalentVars);
        }
        return false;
    }
}
