/*
 * Merges per-range index-plan results by adjusted score, loading ranges lazily. orderedLibs holds
 * score ranges, each with an index plan, factor and shift. The queue starts with the first range
 * and the following ranges that overlap it, and keeps the first range that does not overlap as
 * nextNotInRange. Before each value is emitted, updatePriorityQueue compares its score with that
 * range's upper bound and loads the next group when the range could still hold a value scoring as
 * high.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.util.Pair;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.pathexpr.PathExpr.ScoreRangeLib;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

public final class MultiLibraryChildResultOrderedByScoreWithBoost extends
        BasicMultiLibraryChildResult
{

    private SequentialMergeSortedSubResultWithBoost         mergedResultsQueue;
    private final SortedSet<ScoreRangeLib> orderedLibs;

    public MultiLibraryChildResultOrderedByScoreWithBoost(PathExpr pathExpr, SortedSet<ScoreRangeLib> orderedLibs,
            XQueryContext context, Predicate[] preds, boolean ordered,
            OrderInstruction oi, PrintWriter queryPlanDebug)
    {
        super(pathExpr, context, preds, ordered, oi, queryPlanDebug);
        this.orderedLibs = orderedLibs;
        // Called after orderedLibs is set, because building the queue reads it.
        initializeSubResult();

    }

    @Override
    void initializeSubResult()
    {
        mergedResultsQueue = new SequentialMergeSortedSubResultWithBoost();
        mergedResultsQueue.buildMergedResultsQueue();
        if (mergedResultsQueue.getAllSubResultsOrdered())
            getOrderInstruction().setOrderWidth(1);
    }

    @Override
    public int getQueryResultSizeEstimation()
    {
        return mergedResultsQueue.getResultSizeEstimation();
    }

    @Override
    public XQueryValueIf getNext()
    {
        return mergedResultsQueue.getNext();
    }

    private Pair<Collection<ScoreRangeLib>, ScoreRangeLib> getNextSubResultsBasedOnScoreRange(
            ScoreRangeLib fromRange)
    {
        final SortedSet<ScoreRangeLib> resultSet = new TreeSet<ScoreRangeLib> ();
        // tailSet is inclusive, so fromRange itself is checked first.
        final SortedSet<ScoreRangeLib> tailSet = orderedLibs.tailSet(fromRange);
        ScoreRangeLib resultNextRange = null;
        for(ScoreRangeLib range : tailSet)
        {
            // Ranges are taken while their upper bound reaches fromRange's lower bound: with
            // fromRange from 0.6, ranges with to 1.0 and 0.7 are taken, and one with to 0.5 stops
            // the walk and becomes the returned next range; second is null when the set runs out.
            if(!(range.to >= fromRange.from))
            {
                resultNextRange = range;
                break;
            }
            resultSet.add(range);
        }
        return new Pair<Collection<ScoreRangeLib>, ScoreRangeLib> (resultSet, resultNextRange);
    }

    private class SequentialMergeSortedSubResultWithBoost extends

    MergeSortedSubResultsByScore {
        ScoreRangeLib nextNotInRange;

        SequentialMergeSortedSubResultWithBoost()
        {
            super(MultiLibraryChildResultOrderedByScoreWithBoost.this.getOrderInstruction());
        }

        @Override
        void buildResultsQueue()
        {

            int totalResultSizeEstimation = 0;
            // first() throws NoSuchElementException on an empty set, so at least one range is
            // required.
            Pair<Collection<ScoreRangeLib>, ScoreRangeLib> pairResult = getNextSubResultsBasedOnScoreRange(orderedLibs.first());
            final Collection<ScoreRangeLib> subLibs = pairResult.first;
            nextNotInRange = pairResult.second;
            for (final ScoreRangeLib libRange : subLibs) {
                int subResultSize = -1;
                XQueryResult res = createIndexPlanResult(libRange);
                subResultSize = res.getQueryResultSizeEstimation();
                if (subResultSize == -1)
                    totalResultSizeEstimation = -1;
                else if (totalResultSizeEstimation != -1)
                    totalResultSizeEstimation += subResultSize;

                addSubResult(new SequentialOrderedSubResultWithBoost(res,
                        libRange.getFactor(), libRange.getShift()));
            }
            // Set unconditionally, so getNext takes the score-merge path of
            // MergeSortedSubResultsByScore.
            setAllSubResultsOrdered(true);
            setResultSizeEstimation(totalResultSizeEstimation);
        }

        private XQueryResult createIndexPlanResult(ScoreRangeLib libRange)
        {
            return pathExpr.createIndexPlanResult(context, libRange.indexPlan,
                    preds, ordered);
        }

        @Override
        boolean updatePriorityQueue(double arg)
        {
            if (nextNotInRange != null)
            {
                // A head scoring above the pending range's top, e.g. 0.8 against 0.7, cannot be
                // beaten by that range and is emitted; at 0.65 or exactly 0.7 the next group is
                // loaded and true makes getNextOrderedByScore re-examine the head. When the head
                // is exhausted, arg is 0, so a remaining range with a non-negative top is loaded.
                if (arg > nextNotInRange.to)
                    return false;
                final Pair<Collection<ScoreRangeLib>, ScoreRangeLib> pairResult = getNextSubResultsBasedOnScoreRange(nextNotInRange);
                for (final ScoreRangeLib libRange : pairResult.first)
                {
                    final XQueryResult res = createIndexPlanResult(libRange);
                    addSubResultToPriorityQueue(new SequentialOrderedSubResultWithBoost(
                            res, libRange.getFactor(), libRange.getShift()));
                }
                // The pending range becomes the one that ended this group, or null when none
                // remains, after which no more ranges are loaded.
                nextNotInRange = pairResult.second;
                return true;
            } else
                return false;
        }

        int getSubResultsInQueue()
        {
            return getPriorityQueueSize();
        }

        private final class SequentialOrderedSubResultWithBoost extends
                OrderedSubResult
        {
            private final XQueryResult result;
            private final double shift;
            private final double factor;

            private SequentialOrderedSubResultWithBoost(XQueryResult result,
                    double factor, double shift)
            {
                this.result = result;
                this.shift = shift;
                this.factor = factor;
                next ();
            }

            private double applyScoreAdjustment(double oldScore)
            {
                // Linear adjustment: factor 0.5 and shift 0.2 turn 0.8 into 0.6.
                return oldScore * factor + shift;
            }

            void next()
            {
                XQueryValueIf newValue = result.getNext();
                // A null value is passed on unchanged so the queue sees this sub-result as
                // exhausted.
                if(newValue != null)
                {
                    double newScore = applyScoreAdjustment ((double) newValue.getScore ());
                    newValue = newValue.setScore (newScore);
                }
                setTopValue(newValue);
            }
        }

    }

    /**
     * Debug helper printing each range to standard output between separator lines.
     */
    static void printOrderedLibs (Iterable<ScoreRangeLib> libs)
    {
        System.out.println ("===============================================");
        for (final ScoreRangeLib range : libs)
        {
            range.print ();
            System.out.println ();
        }
        System.out.println ("===============================================");
    }

    /**
     * Counts sub-results now in the merge queue, which grows as updatePriorityQueue loads further
     * groups.
     */
    public int getSubResultsInQueue()
    {
        return mergedResultsQueue.getSubResultsInQueue ();
    }
}
