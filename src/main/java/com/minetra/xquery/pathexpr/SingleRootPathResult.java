/*
 * Evaluates a path expression from one root item. It either walks from that root with a
 * ResultWalker or, when the root has no path node, returns the root itself once with its score.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.context.XQueryContext;

final class SingleRootPathResult extends PathResultBase {
    private ResultWalker        walker;
    private Item           singleTop;

    public SingleRootPathResult(XQueryContext context, PathExpr pathExpr, PredicateValue[] preds, Item top,
            int topPosition) {
        super(context, pathExpr, preds);
        // A root that fails the name test or its predicate leaves both walker and singleTop null,
        // which gives an empty result.
        if (!matchesNode(top))
            return;
        Pnode prednode = pathExpr.getRoot().getCondition();
        Item newTop = top;
        if (top.isNode())
            newTop = top.getNodeItem();
        double score = 1.0;
        if (prednode != null) {
            score = scorePredicate(prednode, newTop, null, topPosition);
            if (score == -1.0)
                return;
        }
        // With required scores the root's score is multiplied by the predicate score, for example
        // 0.8 * 0.5 = 0.4; otherwise 1.0 is used.
        if (pathExpr.getRoot().hasPathNode())
            walker = new ResultWalker(this, pathExpr.getRoot().getPathNode(), newTop, 
                    context.getRequiredScore() ? (newTop.getScore().doubleValue() * score) : 1.0);
        else
            singleTop = newTop.withScore(context.getRequiredScore() ? (newTop.getScore().doubleValue() * score) : 1.0);
    }

    @Override
    public Item nextValue()  {
        if (singleTop != null) {
            Item returnValue = singleTop;
            singleTop = null;
            return returnValue;
        }
        if (walker != null)
            return walker.nextItem();
        return null;
    }

    @Override
    public int getProperties() {
        // For example, no path node with onlyChildren set gives 3 | 8 | 4 = 15.
        int properties = 3;
        if (!getPathExpr().getRoot().hasPathNode())
            properties |= 8;
        if (getPathExpr().isOnlyChildren())
            properties |= 4;
        return properties;
    }

}
