/*
 * Wraps an index value iterator and adds per-value scoring data: frequency counted from positions,
 * text length, idf and a cached score. nextValue resets the count, length and score and opens
 * position access; hasNextValue and getSize close it, after which nextPosition throws
 * IllegalStateException. getFrequency reads the remaining positions to finish the count, so
 * positions a caller read first still count. A similarity must be set before getScore or
 * sumOfSquaredWeights, and getIdf casts it to DefaultSimilarity.
 */
package com.minetra.core.index;

import com.minetra.core.index.fts.SimilarityScorer;

import java.util.Collection;
import java.util.List;

import org.apache.lucene.search.similarities.DefaultSimilarity;
import org.apache.lucene.search.similarities.Similarity;

public class FullTextIndexValueIterator implements IndexValueWithMetricsIterator {
    private final IndexValueIterator indexValueIterator;
    private final long numberOfIndexedValues;
    private int freq;
    private Similarity similarity;
    private boolean mayCallNextPosition;
    private Integer textLength;
    private boolean normalize = true;
    private int lastPosition;
    private double score; //score cache

    public FullTextIndexValueIterator(IndexValueIterator indexValueIterator, long numberOfIndexedValues) {
        if(indexValueIterator!=null) {
            this.indexValueIterator = indexValueIterator;
        } else {
            // A null source is replaced by an empty iterator so later calls never meet null.
            this.indexValueIterator = EmptyIterators.EMPTY_INDEX_VALUE_ITERATOR;
        }
        this.numberOfIndexedValues = numberOfIndexedValues;
    }

    @Override
    public int getFrequency() {
        getTextLength();
        try{
            // A source without positions throws UnsupportedOperationException on this probe, and
            // the frequency is then taken as 1.
            indexValueIterator.hasNextPosition();
        }catch (UnsupportedOperationException e) {
            return 1;
        }
        // Each nextPosition call adds one to freq, so draining here yields the total number of
        // positions for the current value.
        while(indexValueIterator.hasNextPosition())
            nextPosition();
        return freq;
    }

    @Override
    public float sumOfSquaredWeights() {
        float idf = getIdf();
        return idf*idf;
    }

    private float getIdf() {
        // The idf is taken from the number of values for the term and the total number of indexed
        // values.
        return ((DefaultSimilarity) similarity).idf(getSize(), (int)getNumberOfIndexedValues());
    }

    @Override
    public int getTextLength() {
        if(textLength == null) {
            textLength = indexValueIterator.getTextLength();
        }
        int len = textLength;
        // A stored length of 0 is reported as 1.
        return len != 0 ? len : 1;
    }

    @Override
    public boolean hasNextPosition() {
        return indexValueIterator.hasNextPosition();
    }

    @Override
    public int nextPosition() {
        if(mayCallNextPosition) {
            freq++;
            return lastPosition = indexValueIterator.nextPosition();
        } else {
            throw new IllegalStateException("cannot get position at current state");
        }
    }

    @Override
    public boolean hasNextValue() {
        mayCallNextPosition=false;
        return indexValueIterator.hasNextValue();
    }

    @Override
    public long nextValue() {
        freq=0;
        textLength = null;
        mayCallNextPosition = true;
        // A negative score marks the cache empty, so getScore recomputes it once per value.
        score=-1;
        long value = indexValueIterator.nextValue();
        getTextLength();
        return value;
    }

    @Override
    public double getScore() {
        if (score<0){
            final int len = getTextLength();
            final int frequency = getFrequency();
            // getFrequency runs after getTextLength so the length is cached before positions are
            // drained.
            score = SimilarityScorer.scoreWithIdf(len, frequency, similarity, normalize, getIdf());
        }
        return score;
    }

    @Override
    public List<Collection<String>> getIndexPathsValues() {
        return null;
    }

    @Override
    public int getSize() {
        mayCallNextPosition = false; //after getSize no access to positions allowed
        return indexValueIterator.getSize();
    }

    @Override
    public long getNumberOfIndexedValues() {
        return numberOfIndexedValues;
    }

    @Override
    public void setNormalize(boolean normalize) {
        this.normalize = normalize;
    }

    @Override
    public void getMatchPositions(List<Integer> matchPoses) {
        matchPoses.clear();
        // Only the last position read via nextPosition is reported, with a unit length of 1 below.
        matchPoses.add(lastPosition);
    }

    @Override
    public void getMatchUnitsLengths(List<Integer> lens) {
        lens.clear();
        lens.add(1);
    }

    public int getMatchPositionsNum() {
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
    public int coversLastPosition() {
        return indexValueIterator.coversLastPosition();
    }

    @Override
    public int coversStartPosition() {
        return indexValueIterator.coversStartPosition();
    }

}
