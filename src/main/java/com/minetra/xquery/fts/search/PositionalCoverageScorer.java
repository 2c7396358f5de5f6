/*
 * Positional filter scorer for the 'at start' and 'at end' conditions. createIterator folds the
 * term chain into a left-deep tree: the first term's SingleCoverage, then one PairCoverage for
 * each further term. Only the outermost iterator carries the own-filter flag, so the boundary test
 * is applied once, to the whole match. Coverage values are ints: 1 means covered, -1 means unknown
 * and raises UnsupportedOperationException, and any other value counts as not covered.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.IndexCursor;

import org.apache.lucene.search.similarities.Similarity;

/**
 * Positional scorer that checks the 'at start' and 'at end' coverage of matches.
 */
public class PositionalCoverageScorer extends PositionalFilterScorer {

    private boolean coversStart2;
    private boolean coversEnd2;

    PositionalCoverageScorer(IndexCursor[] tps, int[] offsets, int[] queryPositions, PositionalFilterQuery.FlatFilter[] filters, boolean isOwnPosFilter, boolean atStart, boolean atEnd, boolean needsScore, Similarity openSimilarity) {
        super(tps, offsets, queryPositions, filters, isOwnPosFilter, needsScore, openSimilarity);
        this.coversStart2 = atStart;
        this.coversEnd2 = atEnd;
    }

    @Override
    PositionIterator createIterator() {
        PositionIterator scorer = null;
        for (TermPosition pp = headTerm; pp != null; pp = pp.nextTerm) {
            boolean isLast = pp.nextTerm == null;
            // Example: terms A, B, C give Pair(Pair(A, B), C), and only the outer Pair gets
            // isOwnFilter; a lone term's SingleCoverage gets it instead.
            boolean firstAndLast = pp == headTerm && isLast; // helper flag
            PositionIterator newIt = new SingleCoverage(pp, coversStart2, coversEnd2, getFilters(), firstAndLast?isOwnFilter():false);
            if (scorer == null) {
                scorer = newIt;
            } else {
                scorer = new PairCoverage(scorer, newIt, coversStart2, coversEnd2, getFilters(), isLast?isOwnFilter():false);
            }
        }
        return scorer;
    }

    private static final class SingleCoverage extends SingleTermPositions {

        private boolean atStart;
        private boolean atEnd;

        SingleCoverage(TermPosition pp, boolean atStart, boolean atEnd, PositionalFilterQuery.FlatFilter[] flatFilters, boolean isOwnPosFilter) {
            super(pp, flatFilters, isOwnPosFilter);
            this.atStart = atStart;
            this.atEnd = atEnd;
        }

        @Override
        boolean matchesCoverage() {
            return PairCoverage.checkBoundaries(isOwnFilter(), getCoversStart(), getCoversEnd(), atStart, atEnd);
        }

        @Override
        public int getFactor() {
            return 0;
        }
    }

    static final class PairCoverage extends PairPositionsIterator {

        private boolean mustCoverStart;
        private boolean mustCoverEnd;

        PairCoverage(PositionIterator it1, PositionIterator it2, boolean coversStartPosition, boolean coversLastPosition, PositionalFilterQuery.FlatFilter[] flatFilters, boolean isOwnPosFilter) {
            super(it1, it2, flatFilters, isOwnPosFilter);
            mustCoverStart = coversStartPosition;
            mustCoverEnd = coversLastPosition;
        }

        /**
         * All four values are checked before they are combined, so -1 on either side throws even
         * if the other side covers. A boundary counts as covered when either side reports 1.
         */
        boolean matchesBoth(PositionsCursor left, PositionsCursor right) {
            int leftCoversFirstPos = left.coversStart();
            int leftCoversLastPos = left.coversEnd();
            int rightCoversFirstPos = right.coversStart();
            int rightCoversLastPos = right.coversEnd();
            checkCoverage(leftCoversFirstPos);
            checkCoverage(leftCoversLastPos);
            checkCoverage(rightCoversFirstPos);
            checkCoverage(rightCoversLastPos);
            return checkBoundaries(isOwnFilter(), leftCoversFirstPos == 1 || rightCoversFirstPos == 1 ? 1 : 0, leftCoversLastPos == 1 || rightCoversLastPos == 1 ? 1 : 0, mustCoverStart, mustCoverEnd);
        }

        /**
         * An iterator without the own-filter flag accepts every candidate unchecked. Otherwise a
         * required boundary must report 1; for example, mustCoverStart true with coversStart 0
         * gives false.
         */
        static boolean checkBoundaries(boolean isOwnPosFilter, int coversStart, int coversLast, boolean mustCoverStart, boolean mustCoverLast) {
            if (isOwnPosFilter) {
                checkCoverage(coversStart);
                checkCoverage(coversLast);
                return (!mustCoverStart || coversStart == 1) && (!mustCoverLast || coversLast == 1);                
            } else {
                return true;
            }
        }

        private static void checkCoverage(int covers) {
            if (covers == -1) { // -1: coverage is unknown for this index
                throw new UnsupportedOperationException("'at start/at end' features of XQFT for full text indexes without FTI_INCLUDE_START_END_TOKEN_FLAGS option not supported");
            }
        }

        @Override
        public int getFactor() {
            return 0;
        }
    }
}
