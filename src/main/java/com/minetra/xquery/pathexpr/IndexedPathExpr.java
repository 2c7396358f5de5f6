/*
 * Result sequence that combines index lookups with path walking. The index plan's StepResults
 * supply top nodes one at a time. For each one, a PathStepWalker applies the remaining steps below
 * matchRoot, and nextItem drains that walker before asking the index for the next top. When no
 * steps remain, the walker yields just the top node, so every index hit is a result.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.core.index.ValueIndex;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.Settings;

public final class IndexedPathExpr extends EvaluationContext {
    private PathStepWalker walker;
    private final AbstractPathStep.StepResults indexQuery;
    private final PathStepNode matchRoot;
    private final OrderInfoHolder listener;
    /**
     * Stays -1 unless matchRoot is null. Only then does each index hit map to exactly one result,
     * so the index's own estimate is passed on.
     */
    private int estimatedResultSize = -1;
    private final boolean profileEnabled;

    public IndexedPathExpr(QueryContext2 context, PathExpr2 pathExpr, PredicateHolder[] preds,
                           IndexPlanStep indexPlan, OrderInfoHolder oi) {
        super(context, pathExpr, preds);
        profileEnabled = pathExpr.getSettings().getBoolean(context, Settings.Type.PROFILE);
        indexQuery = indexPlan.getIndexPlan().createStepResults(this);
        matchRoot = indexPlan.getWalkRoot().getChild();
        listener = oi;
        rebuildWalker();
        if (matchRoot == null) {
            estimatedResultSize = indexQuery.getQueryResultSizeEstimation();
        }
    }

    private void rebuildWalker() {
        // Passes whether path steps remain below the index match. A null top clears the walker,
        // which ends nextItem's loop.
        XQueryValue newWalkTop = indexQuery.nextMatch(matchRoot != null);
        if (newWalkTop == null) {
            walker = null;
        } else {
            // The walk starts from the index hit's score only when scores are required, and from
            // 1.0 otherwise.
            walker = new PathStepWalker(this, matchRoot, newWalkTop, context.getRequiredScore() ? newWalkTop.getScore().doubleValue() : 1.0D);
        }

    }

    void notifyListener(Object key) {
        if (listener != null) listener.updateKey(key);
    }

    @Override
    public XQueryValue nextItem() {
        // A top node may yield no results at all, so the loop keeps pulling index matches until a
        // walker produces one or the index runs out.
        while (walker != null) {
            XQueryValue current = walker.nextResult();
            if (current != null) {
                return current;
            }
            rebuildWalker();
        }
        return null;

    }

    @Override
    public int getFlags() {
        int properties;
        if (getPathExpr().getRoot().hasOrdering()) properties = 4;
        else properties = 0;
        return properties;
    }

    @Override
    public int getQueryResultSizeEstimation() {
        return estimatedResultSize;
    }

    boolean isProfileEnabled() {
        return profileEnabled;
    }

    @Override
    public boolean usesIndexKeys() {
        return indexQuery.yieldsIndexKeys();
    }

    @Override
    public XQueryValue getAtomizedItem() {
        // The atomized value comes from the index's current key and key type, not from the
        // returned node.
        return ValueIndex.createKey(indexQuery.getKey(), indexQuery.getKeyType());
    }
}
