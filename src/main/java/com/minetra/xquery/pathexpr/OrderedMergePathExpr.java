/*
 * Merges the item streams of several parallel sub-tasks into one result, draining each sub-task's
 * blocking result queue through a cursor held by an ordered result queue. startFirstResult must
 * run before nextResult or getQueryResultSizeEstimation, because it creates the merger that both
 * read. Its finish call fills the merger: fillResults polls every queued sub-task, adds a cursor
 * for it and folds the sub-tasks' order widths and size estimates into the merger and into this
 * expression's order info.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_3_0.Item;
import com.minetra.dom.DomLibrary;
import com.minetra.xquery.context.XQueryContext;

import java.io.PrintWriter;
import java.util.List;

public class OrderedMergePathExpr extends ParallelPathExpr {
    /**
     * Stays null until startFirstResult, so nextResult and getQueryResultSizeEstimation throw
     * NullPointerException if called earlier.
     */
    private OrderedMergeState merger; // set on startFirstResult

    public OrderedMergePathExpr(PathExpr pathExpr, XQueryContext context, DomLibrary parent, List<? extends Item> libraryRoots, PredicateValue[] preds, boolean ordered, SortKeyComparator orderInfo, PrintWriter queryPlanDebug) {
        super(pathExpr, context, parent, libraryRoots, preds, ordered, orderInfo, queryPlanDebug);
    }

    @Override
    void startFirstResult() {
        merger = new OrderedMergeState(getOrderInfo());
        merger.finish();
        // The merger counts as ordered only when every sub-task had order info with a non-zero
        // width; for example, widths 3 and 2 give ordered with width 2, while widths 3 and 0 give
        // unordered.
        if (merger.isOrdered()) {
            oi.setOrderWidth(merger.getMinOrderWidth());
        }
    }

    @Override
    Item nextResult() {
        return merger.nextItem();
    }

    @Override
    public int getQueryResultSizeEstimation() {
        return merger.getEstimation();
    }

    private class OrderedMergeState extends OrderedResultQueue {
        /**
         * Invoke {@link OrderedMergeState#finish()} to fill the result
         */
        OrderedMergeState(SortKeyComparator orderInfo) {
            super(orderInfo);
        }

        /* (non-Javadoc)
         * @see com.minetra.xquery.pathexpr.OrderedResultQueue#fillResults()
         */
        @Override
        void fillResults() {
            // Starts at Integer.MAX_VALUE so the first sub-task's width replaces it; with no
            // sub-tasks it stays MAX_VALUE and totalOrdered stays true.
            int minOrderWidth = Integer.MAX_VALUE;
            boolean totalOrdered = true;
            int totalResultSizeEstimation = 0;
            ParallelSubTask subResult;
            
            // poll removes each sub-task, so every sub-task is merged once and a second fill would
            // find none.
            while ((subResult = subResults.poll()) != null) {

                int subResultSize = -1;

                // The cursor's constructor already blocks until this sub-task's first entry
                // arrives.
                addPending(new OrderedSubResultCursor(subResult));

                SortKeyComparator oinstr = subResult.getOrderInfo();
                if (oinstr != null) {
                    if (oinstr.getOrderWidth() == 0)
                        totalOrdered = false;
                    if (oinstr.getOrderWidth() < minOrderWidth)
                        minOrderWidth = oinstr.getOrderWidth();
                } else
                    totalOrdered = false;

                // Estimates add up, for example 10 and 5 give 15, but one -1 anywhere (10, -1, 5)
                // fixes the total at -1.
                subResultSize = subResult.getResultSizeEstimate();
                if (subResultSize == -1) {
                    // one subresult is unknown length, then the merger is also
                    // unknown length
                    totalResultSizeEstimation = -1;
                } else if (totalResultSizeEstimation != -1) {
                    totalResultSizeEstimation += subResultSize;
                }
            }
            // Written whether or not the merge is ordered, so an unordered merge can leave width 0
            // here.
            OrderedMergePathExpr.this.oi.setOrderWidth(minOrderWidth);

            setMinOrderWidth(minOrderWidth);
            setOrdered(totalOrdered);
            setEstimation(totalResultSizeEstimation);
        }

        /**
         * Represents the sub result cursor
         */
        private final class OrderedSubResultCursor extends OrderedResult {
            private final ParallelSubTask subResult;

            private OrderedSubResultCursor(ParallelSubTask subResult) {
                super(null);
                this.subResult = subResult;
                // Reads the first entry at once, so the cursor holds a key and value before the
                // queue starts comparing cursors.
                next();
            }

            /* (non-Javadoc)
             * @see com.minetra.xquery.pathexpr.OrderedResultQueue.OrderedResult#next()
             */
            @Override
            void next() {
                Item topVal = null;

                try {
                    // take blocks until the sub-task queues an entry; a null entry clears both key
                    // and value.
                    KeyedItem result = subResult.getResultQueue().take();
                    if (result != null) {
                        setKey(result.getKey());
                        topVal = result.getItem();
                    } else {
                        topVal = null;
                        setKey(null);
                    }

                } catch (InterruptedException e1) {
                    // On interruption only the value is cleared; the key from the previous entry
                    // stays set.
                    topVal = null;
                }

                setValue(topVal);
            }

        }

    }

    @Override
    public int getOrderWidth() {
        // Reports 0 whatever width the merger computed.
        return 0;
    }

}
