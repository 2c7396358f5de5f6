/*
 * Evaluates the following-sibling axis lazily. The result evaluates the operand once and keeps its
 * first value as the starting node. Each getNext call then advances to that node's next sibling,
 * so the starting node itself is never returned, and the sequence ends at the first null.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.UnaryExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * UnaryExpr of the following-sibling axis.
 */
public class FollowingSiblingAxisExpr extends UnaryExpr
{
    public FollowingSiblingAxisExpr(ExprInfo info, XQueryExpr e1)
    {
        super(info, e1);
    }

    @Override
    public XQueryResult createResult(XQueryContext context, boolean ordered)
    {
        return new FollowingSiblingAxisResult(context);
    }

    @Override
    public SequenceType getType()
    {
        return SequenceType.NODE_STAR;
    }

    private class FollowingSiblingAxisResult extends XQueryResult
    {
        private XQueryValueIf current;

        public FollowingSiblingAxisResult(XQueryContext context)
        {
            super(FollowingSiblingAxisExpr.this.info, context);

            // Only the first value of the operand's result is read; any further values it would
            // yield are not visited.
            final XQueryResult result = FollowingSiblingAxisExpr.this.expr.createResult(context, true);
            final XQueryValueIf value = result.getValue();
            current = value;
        }

        @Override
        public XQueryValueIf getNext()
        {
            // Once current becomes null it stays null, so every later call also returns null.
            if (current != null)
            {
                current = current.getXQueryNextSibling();
            }
            return current;
        }

        @Override
        public int getProperties()
        {
            return 7;
        }
    }

    @Override
    public String getElementName()
    {
        return "following-sibling";
    }
}
