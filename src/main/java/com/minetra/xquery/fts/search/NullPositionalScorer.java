/*
 * Implements IndexCursor with no positions, offsets or score, so its only behaviour is whether it
 * yields one value. hasNextValue checks the occurrence bounds and that nothing has been consumed
 * yet; nextValue then records the consumption in pendingValue, so a true hasNextValue followed by
 * nextValue yields the value once. The position and score accessors return 0 or do nothing, while
 * the size, text length, last-modified and count accessors throw.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.IndexCursor;
import com.minetra.error.MinetraException;
import com.minetra.util.ComparableRange;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.lucene.search.similarities.Similarity;

/**
 * Positional cursor without positions; it yields a single value only
 * if zero occurrences are allowed.
 */
public class NullPositionalScorer implements IndexCursor {

    /**
     * Yields exactly one value, and only when minOccur <= 0 and maxOccur > 0; otherwise it yields
     * nothing.
     */
    private final int minOccur;
    private final int maxOccur;
    /**
     * 0 until nextValue is first called; afterwards Long.MIN_VALUE, which keeps hasNextValue
     * false.
     */
    private long pendingValue;

    /**
     * The bounds are stored as given; for example, min 0 and max 1 yield one value, while min 1 or
     * max 0 yield none.
     */
    public NullPositionalScorer(int min, int max) {
        this.minOccur = min;
        this.maxOccur = max;
    }

    public boolean hasNextValue() {
        // Once pendingValue is set, this returns false whatever the bounds are.
        if (pendingValue == 0 && minOccur <= 0 && maxOccur > 0) {
            return true;
        }
        return false;
    }

    /**
     * The bounds are not checked here, so a call without a true hasNextValue still returns
     * Long.MIN_VALUE.
     */
    public long nextValue() {
        if (pendingValue == 0) {
            // Long.MIN_VALUE is both the single value and the consumed marker; later calls return
            // it again.
            pendingValue = Long.MIN_VALUE;
        }
        return pendingValue;
    }

    /**
     * -1: no size estimate is available.
     */
    public int getQueryResultSizeEstimation() {
        return -1;
    }

    // stubbed methods

    public void setNormalize(boolean bln) {

    }

    public float sumOfSquaredWeights() {
        return 0;
    }

    public void setSimilarity(Similarity slrt) {

    }

    public int getSize() {
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "should not be called if class is instance of PositionalPhraseScorer");
    }

    public double getScore() {
        return 0;
    }

    public List<Collection<String>> getIndexPathsValues() {
        return null;
    }

    public int getMatchLength() {
        return 0;
    }

    public void addPositions(List<Integer> poses) {

    }

    public void collectMatchLengths(List<Integer> poses) {

    }

    /**
     * No positions exist, so iteration ends at once and the position and offset accessors return
     * 0.
     */
    public boolean hasNextPosition() {
        return false;
    }

    public int nextPosition() {
        return 0;
    }

    public int getStartOffset() {
        return 0;
    }

    public int getEndOffset() {
        return 0;
    }

    public int getTextLength() {
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "should not be called if class is instance of PositionalPhraseScorer");
    }

    public ComparableRange<Date> getLastModified() {
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "should not be called if class is instance of PositionalPhraseScorer");
    }

    public long getCount() {
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "should never be called. Need to factor this method out");
    }
}
