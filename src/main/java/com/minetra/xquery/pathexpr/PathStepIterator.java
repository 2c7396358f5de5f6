/*
 * Abstract base for result sequences that walk a path expression. It holds the path expression,
 * its predicate holders, the ordered flag, a query-plan debug writer and order infos for
 * subclasses to use. getFlags derives its value from the path expression and the ordered flag
 * through computeProperties, and subclasses build their pipeline in prepare.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.context.QueryContext2;

import java.io.PrintWriter;

public abstract class PathStepIterator extends ResultSequence {
    final PathExpr2 pathExpr;
    final PredicateHolder[] preds;
    final boolean ordered;
    final PrintWriter debugWriter;
    private final OrderInfoHolder orderInfos;

    public PathStepIterator(PathExpr2 pathExpr, QueryContext2 ctx, PredicateHolder[] preds, boolean ordered, OrderInfoHolder orderInfos, PrintWriter queryPlanDebug) {
        super(pathExpr.getExprInfo(), ctx);
        this.pathExpr = pathExpr;
        this.preds = preds;
        this.ordered = ordered;
        this.debugWriter = queryPlanDebug;
        this.orderInfos = orderInfos;
    }
    
    @Override
    public int getFlags(){
        return computeProperties(pathExpr, ordered);
    }
    
    OrderInfoHolder getOrderInfoList() {
        return orderInfos;
    }

    /**
     * Base flags are 1; ordered makes them 3; producing peers ORs in 4. For example, ordered with
     * peers gives 7.
     */
    static int computeProperties(PathExpr2 pathExpr, boolean ordered) {
        int properties = 1;
        if (ordered) {
            properties = 3;
        }
        // Bit 4 depends only on isOnlyChildren, so an unordered path of only children gives 1 | 4
        // = 5.
        if (pathExpr.isOnlyChildren()) {
            properties |= 4;
        }
        return properties;
    }

    /**
     * Forces creation of the iterator pipeline.
     */
    abstract void prepare();
}
