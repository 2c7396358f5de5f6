/*
 * Builds the position iterator for a window filter. createIterator wraps each query term in a
 * SingleWindow and folds them from the left into nested PairWindow nodes, so terms t1, t2, t3
 * become PairWindow(PairWindow(t1, t2), t3). Each node accepts a match only when the span it
 * covers fits in window, and it reports that span as its factor.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.IndexCursor;
import com.minetra.util.Pair;

import java.util.List;

import org.apache.lucene.search.similarities.Similarity;

/**
 * Positional scorer for a window filter: a match is accepted only when the length it spans is at
 * most the window.
 */
public class PositionalWindowScorer extends PositionalFilterScorer {

    /**
     * The largest span allowed, in positions; the comparisons use <=, so a span equal to it is
     * accepted.
     */
    private final int window;

    PositionalWindowScorer(IndexCursor[] tps, int[] offsets, int[] queryPositions, PositionalFilterQuery.FlatFilter[] filters, boolean isOwnPosFilter, int window, boolean needsScore, Similarity openSimilarity) {
        super(tps, offsets, queryPositions, filters, isOwnPosFilter, needsScore, openSimilarity);
        this.window = window;
    }

    private static final class SingleWindow extends SingleTermPositions {

        private final int window;

        SingleWindow(TermPosition pp, int window, PositionalFilterQuery.FlatFilter[] filters, boolean isOwnPosFilter) {
            super(pp, filters, isOwnPosFilter);
            this.window = window;
        }

        /**
         * A single term is accepted when its own match length fits within the window.
         */
        @Override
        boolean matchesCoverage() {
            return getMatchLength() <= window;
        }

        /**
         * The match length itself is the factor.
         */
        @Override
        public int getFactor() {
            return getMatchLength();
        }
    }

    /**
     * Chain shape and own-filter placement are the same as in PositionalDistanceScorer.
     */
    @Override
    PositionIterator createIterator() {
        PositionIterator scorer = null;
        for (TermPosition pp = headTerm; pp != null; pp = pp.nextTerm) {
            // The own filter is placed exactly once for the whole match. With one term it goes on
            // the single iterator, and otherwise on the pair built for the last term, which is the
            // outermost node. Every other node gets false.
            boolean isLast = pp.nextTerm == null;
            boolean firstAndLast = pp == headTerm && isLast;
            PositionIterator newIt = new SingleWindow(pp, window, getFilters(), firstAndLast ? isOwnFilter() : false);
            if (scorer == null) {
                scorer = newIt;
            } else {
                scorer = new PairWindow(scorer, newIt, window, getFilters(), isLast ? isOwnFilter() : false);
            }
        }
        // This is null when headTerm is null, that is, when there are no terms.
        return scorer;
    }

    static final class PairWindow extends PairPositionsIterator {

        private final int window;
        /**
         * length spanned by the last checked match
         */
        private int matchWindow;

        PairWindow(PositionIterator it1, PositionIterator it2, int window, PositionalFilterQuery.FlatFilter[] filters, boolean isOwnPosFilter) {
            super(it1, it2, filters, isOwnPosFilter);
            this.window = window;
        }

        /**
         * mergePositions fills the shared coverPositions and coverLengths from both sides before
         * check reads them. check uses the first and last entries, so the lists must be in
         * position order and hold at least one entry.
         */
        boolean matchesBoth(PositionsCursor left, PositionsCursor right) {
            mergePositions(left, right, coverPositions, coverLengths);
            Pair<Boolean, Integer> pair = check(coverPositions, coverLengths, window);
            // This is stored even when the match is rejected, so getFactor always reports the span
            // last checked.
            matchWindow = pair.second;
            return pair.first;
        }

        /**
         * The span of position-ordered units: from the first position to the end of the last unit.
         * Positions [2, 4, 6] with last length 1 span 6 - 2 + 1 = 5, which fits a window of 5.
         */
        static Pair<Boolean, Integer> check(List<Integer> poses, List<Integer> lens, int window) {
            int span = poses.get(poses.size() - 1) - poses.get(0) + lens.get(lens.size() - 1);
            return new Pair<Boolean, Integer>(span <= window, span);
        }

        @Override
        public int getFactor() {
            // This is 0 until matchesBoth has run once.
            return matchWindow;
        }
    }
}
