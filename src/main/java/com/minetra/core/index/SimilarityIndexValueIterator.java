/*
 * Wraps an index value iterator so each returned value can be scored for full-text ranking. It
 * counts the positions of the current value and caches its text length. It combines these with an
 * inverse document frequency from a Lucene DefaultSimilarity. setSimilarity must be given a
 * DefaultSimilarity before getScore or sumOfSquaredWeights, since getIdf casts it. Per-value state
 * resets in nextValue, and positions can be read only until the next hasNextValue or getSize.
 */
package com.minetra.core.index;

import com.minetra.core.index.fts.SimilarityScorer;
import com.minetra.util.ComparableRange;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.lucene.search.similarities.DefaultSimilarity;
import org.apache.lucene.search.similarities.Similarity;

/**
 * A wrapper class for IndexIterator2 for the use of scoring. 
 *
 */
public class SimilarityIndexValueIterator implements CountedIndex {
    private final IndexIterator2 delegate;
    private int freq;
    private final long numberOfIndexedValues;
    private Similarity similarity;
    private boolean valueAdvanced;
    private Integer cachedTextLength;
    private boolean normalize = true;
    private int lastMatchPosition;
    private double score;

    public SimilarityIndexValueIterator(IndexIterator2 indexValueIterator, final long numberOfIndexedValues) {
        // A null delegate is replaced by an empty position iterator.
        if (indexValueIterator != null)
            this.delegate = indexValueIterator;
        else {
            this.delegate = EmptyIterators.emptyPositionIterator;
        }
        this.numberOfIndexedValues = numberOfIndexedValues;
    }

    @Override
    public int getDistinctCount() {
        getTextLength();//store textLength
        // A delegate without position support throws on the probe, and the count is 1. Otherwise
        // every remaining position is consumed through nextPosition, which counts them into freq.
        // A second call finds none left and returns the same freq.
        try {
            delegate.hasNextPosition();
        } catch (UnsupportedOperationException e) {
            //returning 1 by default (same token cannot match twice anyhow)
            return 1;
        }
        while (delegate.hasNextPosition())
            nextPosition();
        return freq;
    }

    @Override
    public float sumOfSquaredWeights() {
        float idf = getIdf();
        // The squared weight is idf squared.
        return idf * idf;
    }

    private float getIdf() {
        // Document frequency is the delegate's size estimate, which for AbstractIndexValueIterator
        // stops at 200. The total is the constructor's count, narrowed to int.
        return ((DefaultSimilarity) similarity).idf(getSize(), (int) getCount());
    }

    @Override
    public int getTextLength() {
        if (cachedTextLength == null) {
            cachedTextLength = delegate.getTextLength();
        }
        int len = cachedTextLength;
        // A zero length is reported as 1.
        return len != 0 ? len : 1;
    }

    @Override
    public ComparableRange<Date> getLastModified() {
        return delegate.getLastModified();
    }

    @Override
    public boolean hasNextPosition() {
        return delegate.hasNextPosition();
    }

    @Override
    public int nextPosition() {
        // Valid only after nextValue and before the next hasNextValue or getSize. It counts the
        // position and keeps it for addPositions.
        if (valueAdvanced) {
            freq += 1;
            lastMatchPosition = delegate.nextPosition();
            return lastMatchPosition;
        } else {
            throw new IllegalStateException("cannot get position at current state");
        }

    }

    @Override
    public boolean hasNextValue() {
        valueAdvanced = false;
        return delegate.hasNextValue();
    }

    @Override
    public long nextValue() {
        freq = 0;
        cachedTextLength = null;
        valueAdvanced = true;
        // -1 marks the score as not yet computed for this value. The text length is cached right
        // after reading, so later position reads that move the delegate on cannot change it.
        score = -1;
        long value = delegate.nextValue();
        getTextLength();
        return value;
    }

    @Override
    public double getScore() {
        // getDistinctCount must run before getIdf. getIdf goes through getSize, which clears
        // valueAdvanced, and nextPosition would then throw.
        if (score < 0) {
            int len = getTextLength();
            int freq0 = getDistinctCount();
            score = SimilarityScorer.scoreWithIdf(len, freq0, similarity, normalize, getIdf());
        }
        return score;
    }

   

    @Override
    public List<Collection<String>> getIndexPathsValues() {

        return null;
    }

    @Override
    public int getSize() {
        valueAdvanced = false;
        return delegate.getSize();
    }

    @Override
    public long getCount() {
        return numberOfIndexedValues;
    }

    @Override
    public void setNormalize(final boolean normalize) {
        this.normalize = normalize;
    }

    @Override
    public void addPositions(final List<Integer> matchPoses) {
        // Replaces the list's contents with the last position read.
        matchPoses.clear();
        matchPoses.add(lastMatchPosition);
    }

    @Override
    public void collectMatchLengths(final List<Integer> lens) {
        lens.clear();
        lens.add(1);
    }

    public int getUnitLength() {
        return 1;
    }

    @Override
    public int getMatchLength() {
        return 1;
    }

    @Override
    public void setSimilarity(Similarity similarity) {
        this.similarity = similarity;
    }

    @Override
    public int getQueryResultSizeEstimation() {
        return -1;
    }

    @Override
    public int getEndOffset() {
        return delegate.getEndOffset();
    }

    @Override
    public int getStartOffset() {
        return delegate.getStartOffset();
    }

}
