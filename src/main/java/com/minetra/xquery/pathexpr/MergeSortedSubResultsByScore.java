/*
 * Merges several score-sorted sub-results into one stream in descending score order, or uses the
 * parent class's getNext when not all sub-results are ordered. The queue compares sub-results by
 * the score of their current top value. getNextOrderedByScore takes the head's value, advances
 * that sub-result, re-sorts the queue and writes each new score to the shared OrderInstruction as
 * its index key. Subclasses can override updatePriorityQueue to add sub-results before a value is
 * emitted.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.core.util.PriorityQueue;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraWeightedFreshnessBoostIf;
import com.minetra.xquery.types.XQueryValueIf;

abstract class MergeSortedSubResultsByScore extends
        MergeSortedSubResults
{
    /**
     * Score last written to oi as index key; -1 means none yet, so the first emitted value always
     * sets it, and equal scores such as 0.8, 0.8, 0.5 set it only twice.
     */
    protected double    orderKey = -1;

    protected final OrderInstruction oi;

    static final class MergedResultsQueueByScore
            extends
            PriorityQueue<MergeSortedSubResults.OrderedSubResult>
    {
        /**
         * True when v1 scores at least as high as v2, e.g. 0.9 against 0.5; a null top value never
         * counts as less than a present one, which is why getNextOrderedByScore treats a
         * null-topped head as meaning nothing is left.
         */
        public boolean lessThan(MergeSortedSubResults.OrderedSubResult v1,
                MergeSortedSubResults.OrderedSubResult v2)
        {
            if ((v1.topValue == null) && (v2.topValue == null))
                return true;
            if (v2.topValue == null)
                return true;
            if (v1.topValue == null)
                return false;
            return v1.topValue.getScore() >= v2.topValue.getScore();
        }
    }

    public MergeSortedSubResultsByScore(OrderInstruction oi)
    {
        super(new MergedResultsQueueByScore());
        this.oi = oi;
    }

    XQueryValueIf getNext()
    {
        if (this.getAllSubResultsOrdered())
            return getNextOrderedByScore();
        return super.getNext();
    }

    /**
     * Hook called before the head value is emitted, with its score, or 0 when the head is
     * exhausted; returning true means the queue was changed and the head must be examined again.
     */
    boolean updatePriorityQueue(double arg)
    {
        return false;
    }

    private XQueryValueIf getNextOrderedByScore()
    {

        while (true)
        {

            final OrderedSubResult orderedSR = priorityResultsQueue.peek();
            if (orderedSR == null)
                return null;
            final XQueryValueIf res = orderedSR.topValue;
            if (res == null)
            {
                if (updatePriorityQueue(0))
                    priorityResultsQueue.headChanged();
                else
                    return null;
            }
            else
            {
                double newScore = res.getScore();
                if (updatePriorityQueue(newScore))
                    priorityResultsQueue.headChanged();
                else
                {
                    // res was read above because next() replaces the top value; headChanged then
                    // restores queue order for the sub-result's new score.
                    orderedSR.next();
                    priorityResultsQueue.headChanged();
                    if (orderKey == -1 || orderKey != newScore)
                    {
                        oi.setNewIndexKey(newScore);
                        orderKey = newScore;
                    }
                    return res;

                }
            }
        }
    }

    static abstract class WeightedFreshnessOrderedSubResult
        extends OrderedSubResult
    {
        private final MinetraWeightedFreshnessBoostIf.WeightedFreshnessParameters parameters;
        private double freshness;
        private double weight;

        WeightedFreshnessOrderedSubResult (MinetraWeightedFreshnessBoostIf.WeightedFreshnessParameters parameters)
        {
            this.parameters = parameters;
            if (parameters != null)
            {
                freshness = parameters.getLibraryChildFreshness();
                weight = parameters.getFreshnessWeight();
                // Out-of-range parameters fail here, when the sub-result is built, rather than
                // when scores are blended.
                if (freshness < 0.0d || freshness > 1.0d || weight < 0.0d || weight > 100d)
                    throw new MinetraException(MinetraException.INVALID_BOOST_PARAMETERS, "weight, freshness parameters=(" + weight + ", " + freshness + ") should fit into [0,100] and [0,1] ranges respectively");
            }
        }

        void setTopValue(XQueryValueIf tv)
        {
            XQueryValueIf newValue = tv;
            if (parameters != null && tv != null)
            {
                double oldScore = tv.getScore();
                // Linear blend toward freshness: old 0.6, weight 25 and freshness 1.0 give (45 +
                // 25) / 100 = 0.7; with weight in [0,100] the old score keeps a non-negative
                // coefficient, so a descending input stays non-increasing.
                double newScore = (oldScore * (100.0d - weight) + freshness * weight) / 100.0d;
                newValue = tv.setScore(newScore);
            }
            super.setTopValue(newValue);
        }
    }
}
