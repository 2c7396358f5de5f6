/*
 * Merges the item streams of parallel sub-tasks through a weighted result queue, giving each
 * sub-task's cursor freshness boost parameters that the static context provides for that
 * sub-task's imported node. startFirstResult must run before nextResult or
 * getQueryResultSizeEstimation, since it creates the merger both read. Filling the merger polls
 * every queued sub-task, sums their size estimates and decides whether the merge is ordered. When
 * it is, the expression's order info is reset to width 1 at index 0.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.query.interfaces.MinetraWeightedFreshnessBoostIf;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.dom.DomLibrary;
import com.minetra.xquery.context.XQueryContext;

import java.io.PrintWriter;
import java.util.List;

public class WeightedMergePathExpr extends ParallelPathExpr {
    /**
     * Null until startFirstResult, so nextResult and getQueryResultSizeEstimation throw
     * NullPointerException if called earlier.
     */
    private WeightedMergeState merger; // set on startFirstResult

    public WeightedMergePathExpr(PathExpr pathExpr, XQueryContext context, DomLibrary parent, List<? extends Item> libraryRoots, PredicateValue[] preds, boolean ordered, SortKeyComparator orderInfo, PrintWriter queryPlanDebug) {
        super(pathExpr, context, parent, libraryRoots, preds, ordered, orderInfo, queryPlanDebug);
    }

    @Override
    Item nextResult() {
        return merger.nextItem();
    }

    /* (non-Javadoc)
     * @see com.minetra.xquery.pathexpr.ParallelPathExpr#startFirstResult()
     */
    @Override
    void startFirstResult() {
        merger = new WeightedMergeState();
        merger.finish();
        // Ordered here means every sub-task's order info was at index 0; only then is the shared
        // order info narrowed to one position.
        if (merger.isOrdered()) {
            SortKeyComparator orderInstr = getOrderInfo();
            orderInstr.setOrderWidth(1);
            orderInstr.setCurrentIndex(0);
        }
    }

    @Override
    public int getQueryResultSizeEstimation() {
        return merger.getEstimation();
    }

    private class WeightedMergeState extends WeightedResultQueue {
        /**
         * Invoke {@link WeightedMergeState#finish()} to fill the result
         */
        WeightedMergeState() {
            super(WeightedMergePathExpr.this.getOrderInfo());
        }

        @Override
        void fillResults() {
            boolean totalOrdered = true;
            int totalResultSizeEstimation = 0;
            ParallelSubTask subResult;

            while ((subResult = subResults.poll()) != null) {

                int subResultSize = -1;

                // Find proper freshness parameters for this document or collection
                MinetraWeightedFreshnessBoostIf boostFreshness = WeightedMergePathExpr.this.context.getStaticContext().getWeightedFreshnessBoost();
                MinetraWeightedFreshnessBoostIf.WeightedFreshnessParameters parameters = null;
                if (boostFreshness != null)
                    parameters = boostFreshness.getBoostParameters(subResult.getImportedNode());

                // Only the sub-task's queue goes into the cursor, whose constructor blocks until
                // the first entry arrives.
                addPending(new WeightedSubResultCursor(subResult.getResultQueue(), parameters));

                subResultSize = subResult.getResultSizeEstimate();
                // Estimates add up, for example 4 and 6 give 10, but one -1 fixes the total at -1.
                if (subResultSize == -1) {
                    // one subresult is unknown length, then the merger is also
                    // unknown length
                    totalResultSizeEstimation = -1;
                } else if (totalResultSizeEstimation != -1) {
                    totalResultSizeEstimation += subResultSize;
                }

                SortKeyComparator oinstr = subResult.getOrderInfo();
                // Missing order info, or order info at any index other than 0, makes the whole
                // merge unordered.
                if (oinstr != null && oinstr.getCurrentIndex() == 0) {
                    // result for this collection is ordered
                } else
                    totalOrdered = false;

            }

            setOrdered(totalOrdered);
            setEstimation(totalResultSizeEstimation);
        }

        /**
         * Represents the sub result cursor
         */
        private final class WeightedSubResultCursor extends WeightedQueuedResult {
            private final ResultQueue resultQueue;

            private WeightedSubResultCursor(ResultQueue resultQueue, MinetraWeightedFreshnessBoostIf.WeightedFreshnessParameters parameters) {
                super(parameters);
                this.resultQueue = resultQueue;
                // Primes the cursor with its first item before it takes part in the weighted
                // merge.
                next();
            }

            @Override
            void next() {
                Item topVal = null;

                try {
                    KeyedItem value = resultQueue.take();
                    // Keeps only the item and drops the entry's key, unlike the ordered merge,
                    // which also copies the key.
                    topVal = (value != null ? value.getItem() : null);
                } catch (InterruptedException e) {
                    // An interruption is treated like a null entry and leaves the cursor with no
                    // value.
                    topVal = null;
                }

                setValue(topVal);
            }

        }

    }

}
