package com.minetra.xquery.pathexpr;

import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;

import java.io.PrintWriter;

/**
 * Shared base for path results joined across databases. Subclasses prepare their own subResult in
 * initializeSubResult.
 */
public abstract class BasicMultiLibraryChildResult extends XQueryResult {

    /**
     * The path expression for which this is a result.
     */
    final PathExpr pathExpr;
    
    /**
     * The predicates for the path expression.
     */
    final Predicate[] preds;

    /**
     * True iff the <code>pathExpr</code> result is to be ordered.
     */
    final boolean ordered;

    /**
     * The place to put the query plan debugging information.
     */
    final PrintWriter queryPlanDebug;

    /**
     * The {@link OrderInstruction} which is an EXPLAIN PATH result object
     * for the order by information for the path expression.
     */
    private final OrderInstruction oi;
    
    /**
     * Constructor.
     * 
     * @param pathExpr
     * @param context
     * @param preds
     * @param ordered    Whether or not the results must be ordered.
     * @param oi         EXPLAIN PATH order by information
     * @param queryPlanDebug The place to put the query plan debugging information
     */
    public BasicMultiLibraryChildResult(
            PathExpr pathExpr,
            XQueryContext context,
            Predicate[] preds,
            boolean ordered,
            OrderInstruction oi,
            PrintWriter queryPlanDebug) {
        super(pathExpr.getInfo(), context);
        this.pathExpr = pathExpr;
        this.preds = preds;
        this.ordered = ordered;
        this.queryPlanDebug = queryPlanDebug;
        this.oi = oi;
    }

    /**
     * {@inheritDoc}
     */
    public int getProperties() {
        // Depends only on the path expression and the ordering flag fixed at construction.
        return childrenProperties(pathExpr, ordered);
    }

    /**
     * 
     * @return   EXPLAIN PATH order by information
     * 
     */
    OrderInstruction getOrderInstruction() {
        return oi;
    }

    /**
     * Initialize the <code>subResult</code> of the subclass for the
     * successive cross-db joins.
     */
    abstract void initializeSubResult();
    
    /**
     * Returned property flags of this result.
     */
    static int childrenProperties(PathExpr pathExpr, boolean ordered) {
        // Bit 1 is always set. Bit 2 is added for ordered results and bit 4 when the path has only
        // child steps. For example, an ordered children-only path gives 7; an unordered path with
        // other steps gives 1.
        int properties = 1;
        if (ordered) 
            properties |= 2;
        if (pathExpr.onlyChildren()) 
            properties |= 4;
        return properties;
    }
}
