/*
 * Streams the results of an index plan. Each scored node from the plan's iterator starts a
 * ResultWalker along the walk root's path node, and that walker's items are returned until it runs
 * out, after which the next node is fetched.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Settings;

public final class IndexedPathResult extends PathResultBase {
    private ResultWalker                               walker;
    private final IndexLookup.ScoredResultIterator     indexResult;
    private final PathStep2                            sortSpec;
    private final SortKeyComparator                    orderInstruction;
    /**
     * Stays -1 unless the walk root has no path node, in which case the iterator's own estimate is
     * used.
     */
    private int                                        resultSizeEstimate = -1;
    private final boolean                              profiled;

    public IndexedPathResult(XQueryContext context, PathExpr pathExpr, PredicateValue[] preds, IndexPlanNode indexPlan, SortKeyComparator oi) {
        super(context, pathExpr, preds);
        profiled = pathExpr.getExprSettings().getBoolSetting(context, Settings.Type.PROFILE);
        indexResult = indexPlan.getIndexPlan().createIterator(this);
        sortSpec = indexPlan.getWalkRoot().getPathNode();
        orderInstruction = oi;
        initWalker();
        if (sortSpec == null) {
            resultSizeEstimate = indexResult.getQueryResultSizeEstimation();
        }
    }

    private void initWalker()  {
        Item newWalkTop = indexResult.nextScoredNode(sortSpec != null);
        if (newWalkTop == null) {
            walker = null;
        } else {
            // With required scores the walker starts from the node's score, otherwise from 1.0.
            walker = new ResultWalker(this, sortSpec, newWalkTop, getQueryContext().getRequiredScore() ? newWalkTop.getScore().doubleValue() : 1.0);
        }
    }

    /**
     * Forwards the key to the order instruction when there is one and does nothing otherwise.
     */
    void releaseOrderKey(Object key) {
       if (orderInstruction != null)
            orderInstruction.updateKey(key);
    }

    @Override
    public Item nextValue()  {
        // Loops because a walker may yield nothing; a null walker means the index iterator is
        // exhausted.
        while(walker != null) {
            Item current = walker.nextItem();
            if (current != null) {
                return current;
            }
            initWalker();
        }
        return null;
    }

    @Override
    public int getProperties() {
        int properties;
        if (getPathExpr().isOnlyChildren())
            properties = 4;
        else
            properties = 0;
        return properties;
    }

    @Override
    public int getQueryResultSizeEstimation() {
        return resultSizeEstimate;
    }

    boolean isProfiled() {
        return profiled;
    }

}
