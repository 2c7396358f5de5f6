/*
 * Positional filter scorer that enforces an inclusive range, from distance.first to
 * distance.second, on the gap between consecutive matched tokens. createIterator chains one
 * SingleDistance per term under left-deep PairDistance nodes, and only the outermost node gets the
 * own-filter flag. Each pair merges both sides' positions into coverPositions and coverLengths,
 * checks every gap, and keeps the average gap as its factor.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.IndexCursor;
import com.minetra.util.Pair;

import java.util.List;

import org.apache.lucene.search.similarities.Similarity;

public class PositionalDistanceScorer extends PositionalFilterScorer {

    private final Pair<Integer, Integer> distance;

    PositionalDistanceScorer(IndexCursor[] tps, int[] offsets, int queryPositions[], PositionalFilterQuery.FlatFilter[] filters, boolean isOwnPosFilter, Pair<Integer, Integer> distance, boolean needsScore, Similarity openSimilarity) {
        super(tps, offsets, queryPositions, filters, isOwnPosFilter, needsScore, openSimilarity);
        this.distance = distance;
    }

    private static final class SingleDistance extends SingleTermPositions {

        private final Pair<Integer, Integer> distance;
        private int matchedDistance;

        SingleDistance(TermPosition pp, Pair<Integer, Integer> distance, PositionalFilterQuery.FlatFilter[] filters, boolean isOwnPosFilter) {
            super(pp, filters, isOwnPosFilter);
            this.distance = distance;
        }

        boolean matchesCoverage() {
            // A single term is checked against its own positions, and the average gap is
            // discarded.
            Pair<Boolean, Integer> pair = PairDistance.checkDistance(getPositions(), getLengths(), isOwnFilter(), distance);
            return  pair.first;
        }

        @Override
        public int getFactor() {
            return matchedDistance;
        }
    }

    @Override
    PositionIterator createIterator() {
        PositionIterator scorer = null;
        for (TermPosition pp = headTerm; pp != null; pp = pp.nextTerm) {
            boolean isLast = pp.nextTerm == null;
            boolean firstAndLast = pp == headTerm && isLast; // helper flag
            // As with coverage, the flag goes to the single iterator only when there is one term,
            // and otherwise only to the last pair.
            PositionIterator newIt = new SingleDistance(pp, distance, getFilters(), firstAndLast ? isOwnFilter() : false);
            if (scorer == null) {
                scorer = newIt;
            } else {
                scorer = new PairDistance(scorer, newIt, distance, getFilters(), isLast ? isOwnFilter() : false);
            }
        }
        return scorer;

    }

    final static class PairDistance extends PairPositionsIterator {

        private final Pair<Integer, Integer> distance;
        /**
         * average distance of the last checked match
         */
        private int matchedDistance;

        PairDistance(PositionIterator it1, PositionIterator it2, Pair<Integer, Integer> dist, PositionalFilterQuery.FlatFilter[] filters, boolean isOwnPosFilter ) {
            super(it1, it2, filters, isOwnPosFilter);
            distance = dist;
        }

        boolean matchesBoth(PositionsCursor left, PositionsCursor right) {
            // The stored distance becomes 0 when the check fails.
            Pair<Boolean, Integer> pair = checkPairDistance(left, right, distance, isOwnFilter(), coverPositions, coverLengths);
            matchedDistance = pair.second;
            return pair.first;
        }

        static Pair<Boolean, Integer> checkPairDistance(PositionsCursor left, PositionsCursor right, Pair<Integer, Integer> distance, boolean isOwnPosFilter, List<Integer> poses, List<Integer> lens) {
            // Fills poses and lens from both cursors, then runs the gap check on the merged lists.
            mergePositions(left, right, poses, lens);
            return checkDistance(poses, lens, isOwnPosFilter, distance);
        }

        static Pair<Boolean, Integer> checkDistance(List<Integer> poses, List<Integer> lens, boolean isOwnPosFilter, Pair<Integer, Integer> distance) {
            if (isOwnPosFilter) {
                //
                // Algorithm: every gap between two consecutive
                //            tokens must lie within the distance
                //            range, else there is no match.
                //            On a match, return the average gap.
                //            The sum of gaps could also be zero
                //            if all tokens overlap.
                //

                int sumD = 0;
                int posesSize = poses.size();
                for (int i = 0; i < posesSize - 1; i++) {

                    int startPosM2 = poses.get(i + 1);
                    // Example: a token at 3 of length 1 followed by one at 6 gives end 3 and gap 6
                    // - 3 - 1 = 2, two tokens in between. A token at 3 of length 2 followed by one
                    // at 5 gives gap 0.
                    int endPosM1 = poses.get(i) + lens.get(i) - 1;
                    int gap = (startPosM2 - endPosM1) - 1;
                    sumD += gap;
                    boolean match = gap >= distance.first && gap <= distance.second;
                    // The first gap outside the range ends the check.
                    if (!match) return new Pair<Boolean, Integer>(false, 0);
                }
                // Truncated average; gaps 2 and 3 give 2. With a single position the loop never
                // runs, and 0 / 0.0 is NaN, which the int cast turns into 0.
                int gap = (int) (Math.abs(sumD) / (poses.size() - 1.0));
                return new Pair<Boolean, Integer>(true, gap);
            } else {
                // Without the own-filter flag every pair matches, with factor 0.
                return new Pair<Boolean, Integer>(true, 0);
            }            
        }

        @Override
        public int getFactor() {
            return matchedDistance;
        }
    }
}
