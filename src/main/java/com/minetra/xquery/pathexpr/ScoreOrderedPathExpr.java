/*
 * Delivers the nodes selected by a parallel path expression in score order rather than document
 * order. startFirstResult creates a merger that drains the queue of per-thread sub-results and
 * wraps each result buffer as a blocking source with optional freshness boost parameters. The
 * merger also combines the sub-results' size estimates and checks whether every source is ordered
 * by score. If so, the order instruction is rewritten to one key at index 0. nextResult and the
 * size estimate are then served by that merger.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.query.interfaces.MinetraWeightedFreshnessBoostIf;
import com.minetra.query.interfaces.MinetraWeightedFreshnessBoostIf.WeightedFreshnessParameters;
import com.minetra.xDB_10_5_11.ParallelExpr2;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.NodeItem;
import com.minetra.xquery.context.QueryContext2;

import java.io.PrintWriter;
import java.util.Iterator;

/**
 * Path expression that iterates over the selected nodes. The nodes are
 * delivered ordered by score instead of in document order.
 * 
 */
public class ScoreOrderedPathExpr extends PathExpr {

    /**
     * Creates a new path operator. It operates in the same way as the standard path
     * operator, except that the nodes are delivered in order of their score
     */
    public ScoreOrderedPathExpr(PathExpr2 pathExpr, QueryContext2 context, Iterator<? extends XQueryValue> libraryRoots, PredicateHolder[] preds, boolean orderSensitive, OrderInfoHolder orderInfoHolder, PrintWriter queryPlanDebug) {
        super(pathExpr, context, libraryRoots, preds, orderSensitive, orderInfoHolder, queryPlanDebug);
    }
    
    @Override
    protected XQueryValue nextResult() {
        // use merger
        return scoreMerger.nextValue();
    }

    @Override
    protected void startFirstResult() {
        // The merger is created only here, so nextResult and getQueryResultSizeEstimation must not
        // be called before startFirstResult has run.
        scoreMerger = new ScoreOrderedMerger();
        scoreMerger.finish(); // get ordered items from sources
        // isOrdered holds only when every sub-result reported order index 0, so the merged stream
        // can advertise a single score key.
        if (scoreMerger.isOrdered()) {
            // override the ordering info to: ordering by score
            OrderInfoHolder orderInstr = getOrderInstruction();
            orderInstr.setOrderWidth(1);
            orderInstr.setIndex(0);
        }
    }

    @Override
    public int getQueryResultSizeEstimation() {
        return scoreMerger.getResultEstimation(); 
    }

    private ScoreOrderedMerger scoreMerger;

    @Override
    protected void checkItemsPerThread(int itemsPerThread) {
        super.checkItemsPerThread(itemsPerThread);
        // Beyond the base checks, any value other than 1 is rejected; for example, 4 items per
        // thread throws.
        if (itemsPerThread != 1) {
            throw new IllegalArgumentException("Only 1 item per thread is supported for parallel path expressions ordered by score.");
        }
    }

    private class ScoreOrderedMerger extends FreshnessResultMerger {

        ScoreOrderedMerger() {
            super(ScoreOrderedPathExpr.this.getOrderInstruction());
        }

        @Override
        void computeResults() {
            boolean totalOrdered = true;
            int totalResultSizeEstimation = 0;
            ParallelSubResult subResult;
            // Polling until null drains the queue, so each sub-result becomes exactly one pending
            // source.
            while ((subResult = (ParallelSubResult) getSubResults().poll()) != null) {
                WeightedFreshnessParameters parameters = null;
                MinetraWeightedFreshnessBoostIf boostFreshness = ScoreOrderedPathExpr.this.context.getStaticContext().getFreshnessBoost();
                // Freshness parameters are looked up only when the static context supplies a
                // boost. The sub-result's value is then taken as the library root node and selects
                // its parameters; otherwise the source gets null parameters.
                if (boostFreshness != null)    {
                    NodeItem libRoot = (NodeItem) subResult.getResultValue();
                    parameters = boostFreshness.getBoostParameters(libRoot.getNode());
                }
                addPending(new QueueItemSource(subResult.getResultBuffer(), parameters));
                int subResultSize = subResult.getResultEstimation();
                // An unknown estimate of -1 is sticky. Sizes 10 and 5 sum to 15, but 10, -1, 5
                // gives -1 because later sizes are no longer added.
                if (subResultSize == -1) {
                    totalResultSizeEstimation = -1;
                } else if (totalResultSizeEstimation != -1) {
                    totalResultSizeEstimation += subResultSize;
                }
                OrderInfoHolder oinstr = subResult.getOrderInstruction();
                // A missing order instruction or any index other than 0 marks the whole result as
                // not ordered by score.
                if (oinstr != null && oinstr.getIndex() == 0)
                    continue;
                totalOrdered = false;
            }
            setOrdered(totalOrdered);
            setResultEstimation(totalResultSizeEstimation);
        }
        
        private final class QueueItemSource extends FreshnessResultEntry {
            private final ParallelExpr2.ResultBuffer resultQueue;
            
            private QueueItemSource(ParallelExpr2.ResultBuffer resultQueue, WeightedFreshnessParameters parameters) {
                super(parameters);
                this.resultQueue = resultQueue;
                // Loading the first value in the constructor means each source already holds its
                // head item when it is handed to addPending.
                next();
            }

            @Override
            void next() {
                XQueryValue topVal;
                try {
                    // take blocks until the buffer yields. A null entry or an interruption sets a
                    // null value, which ends this source's stream.
                    ParallelExpr2.KeyedValue value = resultQueue.take();
                    topVal = value != null ?  value.getValue() : null;
                } catch (InterruptedException e) {
                    topVal = null; // terminate the stream.
                }
                setValue(topVal);
            }
        }
    }

}
