/*
 * Wraps an IndexCursor and, as a top-level scorer, keeps only nodes whose number of match
 * positions lies between minOccur and maxOccur. For each accepted node it reads all inner matches
 * into cachedPositions, then reports combined matches as its own positions. Each cached match in
 * turn is a starting match, joined with every subset of the matches cached after it, with subset
 * sizes from minOccur-1 up to maxOccur-1, enumerated as BigInteger bitmasks. The current
 * combination sits in matchInfo for the accessors. Calls go hasNextValue, nextValue, then
 * hasNextPosition and nextPosition for each node.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.IndexCursor;
import com.minetra.error.MinetraException;
import com.minetra.util.ComparableRange;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.lucene.search.similarities.Similarity;

public class TimesFilterScorer implements IndexCursor {
    private final IndexCursor ivIter;
    private final int minOccur;
    private final int maxOccur;

    /**
     * Lookahead node id; 0 means none is pending.
     */
    private long nextHit;
    /**
     * Lookahead position, the first position of matchInfo; -1 means none is pending.
     */
    private int nextHitPos = -1;
    /**
     * Match count of the last node examined, -1 before any; TimesBooleanScorer reads it through
     * getNumHits.
     */
    private int numHits = -1;
    /**
     * When false, every node passes the count check and the parent applies the range instead.
     */
    private boolean topLevelTimesScorer = true;

    /**
     * Matches of the current node in the order the inner cursor gave them; the head is removed
     * each time it becomes the starting match, so the list holds only later matches.
     */
    private final List<MatchInfo> cachedPositions = new ArrayList<MatchInfo>();

    /**
     * Enumeration state: the starting match, the number k of extra matches to pick, the bitmask
     * over cachedPositions selecting them, and the list size when the starting match was taken.
     */
    private MatchInfo currentStartingPosition;
    private int currentPermutationLength;
    private BigInteger currentPermutation = BigInteger.valueOf(0L);

    private int currentSourceLength;

    /**
     * Combination behind the current position; null between nodes and after a failed
     * hasNextPosition, so the accessors need a preceding successful hasNextPosition.
     */
    private MatchInfo matchInfo;

    private int freq;

    public TimesFilterScorer(IndexCursor ivIter, int minOccur, int maxOccur) {
        this.ivIter = ivIter;
        this.ivIter.setNormalize(true);
        this.minOccur = minOccur;
        this.maxOccur = maxOccur;
    }

    public long getCount() {
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "should never be called. Need to factor this method out");
    }

    public List<Collection<String>> getIndexPathsValues() {
        return null;
    }

    public int getSize()
    {
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "should not be called if class is instance of PositionalPhraseScorer");
    }

    public int getTextLength()
    {
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "should not be called if class is instance of PositionalPhraseScorer");
    }


    public int getEndOffset() {
        return this.matchInfo.coversLastPos;
    }

    public int getStartOffset() {
        return this.matchInfo.coversFirstPos;
    }

    /**
     * Fetches the next combination lazily and caches both the combination and its first position;
     * on exhaustion nextHitPos stays -1 and matchInfo is null.
     */
    public boolean hasNextPosition() {
        if (nextHitPos == -1) {
            this.matchInfo = null;
            MatchInfo mi = nextMatch();
            nextHitPos = mi != null ? mi.matchPositions.get(0) : -1;
            this.matchInfo = mi;
        }
        return nextHitPos != -1;
    }

    public int nextPosition() {
        final int result = nextHitPos;
        nextHitPos = -1;
        freq++;
        return result;
    }

    public boolean hasNextValue() {
        // Runs only once the previous node was consumed, and clears every per-node field so no
        // combination of the old node survives.
        if (nextHit == 0) {

            this.nextHitPos = -1;
            this.cachedPositions.clear();
            this.matchInfo = null;
            this.freq = 0;

            nextHit = next();
        }

        return nextHit != 0;
    }

    /**
     * Skips inner nodes that fail isSatisfyTimesFilter. For an accepted node it takes the first
     * cached match as the starting match and precomputes the first combination, so the assertion
     * expects a top-level node to come with a position. Returns 0 when the inner cursor runs out.
     */
    private long next() {
        while (ivIter.hasNextValue()) {
            final long node = ivIter.nextValue();
            cachedPositions.clear();
            if (isSatisfyTimesFilter()) {
                currentStartingPosition = cachedPositions.remove(0);
                // The combination size counts the starting match, so k begins at minOccur-1; with
                // minOccur 0 or 1 the lone starting match is the first combination.
                currentPermutationLength = minOccur <= 1 ? 0 : minOccur - 1;
                currentPermutation = BigInteger.valueOf(0L);
                currentSourceLength = cachedPositions.size();
                this.matchInfo = null;
                boolean existsNextPos = hasNextPosition();
                assert !topLevelTimesScorer || existsNextPos;
                return node;
            }
        }
        return 0;
    }

    public long nextValue() {
        final long result = nextHit;
        nextHit = 0;
        freq++;
        return result;
    }


    /**
     * Reads every position of the inner cursor for the current node, which leaves the cache as the
     * only copy for building combinations. Example: with range 2..3 at top level, a node with 4
     * matches fails and one with 3 passes.
     */
    private boolean isSatisfyTimesFilter() {
        int count = 0;
        // check is enough positions
        while (ivIter.hasNextPosition()) {
            ivIter.nextPosition();
            cachedPositions.add(getMatchInfoFromIterator());
            count++;
        }
        numHits = count;
        return !topLevelTimesScorer || (count >= minOccur && count <= maxOccur);
    }

    /**
     * Copies the inner cursor's match at its current position: positions, unit lengths, and start
     * and end offsets as coverage values.
     */
    private MatchInfo getMatchInfoFromIterator() {
        final List<Integer> matchPoses = new ArrayList<Integer>();
        final List<Integer> matchUnitsLens = new ArrayList<Integer>();
        ivIter.addPositions(matchPoses);
        ivIter.collectMatchLengths(matchUnitsLens);
        return new MatchInfo(matchPoses, matchUnitsLens, ivIter.getStartOffset(), ivIter.getEndOffset());
    }


    public void setNormalize(boolean normalize) {
        ivIter.setNormalize(normalize);
    }

    public void setSimilarity(Similarity similarity) {
        ivIter.setSimilarity(similarity);
    }

    public float sumOfSquaredWeights() {
        return ivIter.sumOfSquaredWeights();
    }

    public int getQueryResultSizeEstimation() {

        return -1;

    }

    public double getScore() {
        return ivIter.getScore();
    }

    public ComparableRange<Date> getLastModified() {
        return ivIter.getLastModified();
    }

    public int getMatchLength() {
        return this.matchInfo.getLength();
    }

    public void addPositions(List<Integer> positions) {
        positions.clear();
        positions.addAll(this.matchInfo.matchPositions);
    }

    public void collectMatchLengths(List<Integer> lengths) {
        lengths.clear();
        lengths.addAll(this.matchInfo.matchUnitsLengthes);
    }

    int getNumHits() {

        return numHits;

    }

    void setTopLevelScorer(boolean value) {
        topLevelTimesScorer = value;
    }


    /**
     * Moves to the next starting match whenever the current one has no combinations left,
     * resetting k and the mask; each later start sees only matches cached after it, so no set is
     * produced twice.
     */
    private MatchInfo nextMatch() {
        // try to get new match with current starting position and current permutation 
        MatchInfo result;
        while ((result = nextPermutationWithCurrentStartingPosition()) == null) {
            // there is no more match with current starting position
            // get the next starting position if any
            if (cachedPositions.size() > 0) {
                currentStartingPosition = cachedPositions.remove(0);
                currentPermutationLength = minOccur <= 1 ? 0 : minOccur - 1;
                currentPermutation = BigInteger.valueOf(0L);
                currentSourceLength = cachedPositions.size();
            } else {
                // there is no more starting position
                return null;
            }
        }
        return result;
    }

    /**
     * Tries sizes k, k+1 and so on for the current start, stopping once k reaches maxOccur or
     * exceeds the matches available. Example with cached A, B, C and range 2..3: start A gives
     * A+B, A+C, A+B+C; start B gives B+C; start C gives none.
     */
    private MatchInfo nextPermutationWithCurrentStartingPosition() {
        // try to get new match with current starting position and current permutation;
        MatchInfo result;
        while ((result = nextPermutationWithCurrentStartingPositionAndCurrenPermutationLength()) == null) {
            // do not have any more permutation with current permutation length
            // get the next permutation length if exists
            currentPermutationLength++;
            if (currentPermutationLength >= maxOccur || currentPermutationLength > currentSourceLength) {
                // maximum permutation length is achieved
                return null;
            } else {
                currentPermutation = BigInteger.valueOf(0L);
            }
        }
        return result;
    }

    /**
     * Scans the mask upward to the next value with exactly k bits set, giving null once it needs
     * more than currentSourceLength bits; the increment after building lets the next call resume
     * past it. Example: 3 source matches and k 2 yield masks 3, 5, 6, then 8 ends.
     */
    private MatchInfo nextPermutationWithCurrentStartingPositionAndCurrenPermutationLength() {
        if (!currentPermutation.shiftRight(currentSourceLength).equals(BigInteger.ZERO)) {
            // it mean here increment give the value longer than WordsNum so the next permutation can not exist
            return null;
        }

        while (!containsNumberOfBits(currentPermutation, currentPermutationLength)) {
            // this permutation does not contain this number of bits
            currentPermutation = currentPermutation.add(BigInteger.valueOf(1L));
            if (!currentPermutation.shiftRight(currentSourceLength).equals(BigInteger.ZERO)) {
                // it mean here increment give the value longer than WordsNum so the next permutation can not exist
                return null;
            }
        }
        // the next permutation can exist. check it
        final MatchInfo mi = getMatchByCurrentPermutation();
        // calculate next permutation
        currentPermutation = currentPermutation.add(BigInteger.valueOf(1L));
        return mi;
    }

    /**
     * Builds a combined match from the starting match and then each cached match whose bit is set,
     * in ascending index order; each member contributes its first position and, as its unit
     * length, the span of its whole match.
     */
    private MatchInfo getMatchByCurrentPermutation() {
        MatchInfo mi = new MatchInfo();//return type
        mi.matchPositions.add(currentStartingPosition.matchPositions.get(0));
        // Like the selected matches, the starting match contributes its whole span as one unit.
        mi.matchUnitsLengthes.add(calculateMatchUnitLength(currentStartingPosition.matchPositions, currentStartingPosition.matchUnitsLengthes));
        // generated match may cover the original match
        mi.coversFirstPos = mergeCoverage(mi.coversFirstPos, currentStartingPosition.coversFirstPos);
        mi.coversLastPos = mergeCoverage(mi.coversLastPos, currentStartingPosition.coversLastPos);

        // test walks the mask bit by bit while index tracks the matching cachedPositions slot; the
        // inner loop skips unset bits and the final shift moves past the bit just used.
        BigInteger test = BigInteger.valueOf(1L);
        MatchInfo mi0;
        int index = 0;
        for (int i = 0; i < currentPermutationLength; i++) {
            while (currentPermutation.and(test).equals(BigInteger.ZERO)) {
                test = test.shiftLeft(1);
                index++;
            }
            mi0 = cachedPositions.get(index);
            mi.matchPositions.add(mi0.matchPositions.get(0));
            mi.matchUnitsLengthes.add(calculateMatchUnitLength(mi0.matchPositions, mi0.matchUnitsLengthes));
            // generated match may cover the original match
            mi.coversFirstPos = mergeCoverage(mi.coversFirstPos, mi0.coversFirstPos);
            mi.coversLastPos = mergeCoverage(mi.coversLastPos, mi0.coversLastPos);

            test = test.shiftLeft(1);
            index++;
        }
        return mi;
    }

    /**
     * Counts the set bits, which selects masks that pick exactly k cached matches.
     */
    public static boolean containsNumberOfBits(BigInteger n, int bitsNum) {
        return bitsNum == n.bitCount();
    }


    /**
     * Span of one match from its first position to the end of its last unit. Example: positions 5
     * and 6 with unit lengths 1 and 2 give 6 + 2 - 5 = 3.
     */
    private static int calculateMatchUnitLength(final List<Integer> poses, final List<Integer> unitsLens) {
        return poses.get(poses.size() - 1) + unitsLens.get(unitsLens.size() - 1) - poses.get(0);
    }

    /**
     * Keeps the running value when it is -1 or 1 and otherwise takes the member's value; a fresh
     * MatchInfo starts at 0, so the starting match's value is always taken first.
     */
    private static int mergeCoverage(int currVal, int newVal) {
        if (currVal == -1) {
            return currVal;
        } else {
            return currVal == 1 ? currVal : newVal;
        }
    }


    /**
     * One match or combination: a list of positions, a list of unit lengths, and coverage values
     * for the first and last position.
     */
    private final static class MatchInfo {
        private final List<Integer> matchPositions;
        private final List<Integer> matchUnitsLengthes;
        private int coversFirstPos;
        private int coversLastPos;

        MatchInfo(List<Integer> matchPositions, List<Integer> matchUnitsLengthes, int coversFirstPos, int coversLastPos) {
            this.matchPositions = matchPositions;
            this.matchUnitsLengthes = matchUnitsLengthes;
            this.coversFirstPos = coversFirstPos;
            this.coversLastPos = coversLastPos;
        }

        public MatchInfo() {
            matchPositions = new ArrayList<Integer>();
            matchUnitsLengthes = new ArrayList<Integer>();
        }

        /**
         * Example: positions 2 and 7 with unit lengths 3 and 1 give 7 + 1 - 2 = 6.
         */
        int getLength() {
            final int lastPos = matchPositions.get(matchPositions.size() - 1);
            final int lastUnitLen = matchUnitsLengthes.get(matchUnitsLengthes.size() - 1);
            final int firstPos = matchPositions.get(0);
            return lastPos + lastUnitLen - firstPos;
        }

    }
}
