/*
 * Iterates over oids that a RemoteSession delivers in batches. Each batch also brings optional
 * scores, index path values and sorted-field values, laid out parallel to the oids. hasNextValue
 * asks the session for the next batch when the current one is used up; a null reply clears every
 * array, so iteration stays ended. getScore, getIndexPathsValues and getSortedFieldsValues read
 * the entry most recently returned by nextValue.
 */
package com.minetra.kernel;

import com.minetra.core.index.OidWithScoreIterator;

import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

public final class RemoteIndexQueryIterator implements OidWithScoreIterator {

    private final RemoteSession session;
    private final SegmentBase segment;
    private final int id;
    private long[] values;
    private double[] scores;
    private List<List<Collection<String>>> indexPathsValues;
    private List<Object> sortedFieldsValues;
    /**
     * Position of the value nextValue last returned; hasNextValue resets it to -1.
     */
    private int currentScoreIndex = -1;
    /**
     * Next position to read in values. It also marks the last returned entry as index - 1.
     */
    private int index;
    private final boolean hasScore;
    private final int resultSizeEstimation;

    public RemoteIndexQueryIterator(RemoteSession remoteSession, SegmentBase segment, int id, Values valuesObject, int resultSizeEstimation) {
        session = remoteSession;
        this.segment = segment;
        this.id = id;
        values = valuesObject.values;
        scores = valuesObject.scores;
        indexPathsValues = valuesObject.indexPathsValues;
        sortedFieldsValues = valuesObject.sortedFieldsValues;
        // Fixed by the first batch; it tells the session whether later batches must carry scores.
        hasScore = scores != null;
        this.resultSizeEstimation = resultSizeEstimation;
    }

    public boolean hasNextValue() {
        currentScoreIndex = -1;
        if (values == null) {
            return false;
        }
        if (index < values.length) {
            return true;
        }
        // Only reached when the current batch is used up. Example: a batch of 3 gives index 3
        // after the third nextValue, and the next call fetches a new batch.
        Values v = session.getNextValueInIndexQueryIterator(segment, id, hasScore);
        if (v != null) {
            values = v.values;
            scores = v.scores;
            indexPathsValues = v.indexPathsValues;
            sortedFieldsValues = v.sortedFieldsValues;
            // Starting the new batch at 0 makes its first value the next one returned.
            index = 0;
        }
        else {
            values = null;
            scores = null;
            indexPathsValues = null;
            sortedFieldsValues = null;
        }
        if (values != null) {
            return true;
        }
        return false;
    }

    public double getScore() {
        if (scores != null) {
            return scores[currentScoreIndex];
        }
        // With no scores, every value counts as score 1.
        return 1d;
    }

    public List<Collection<String>> getIndexPathsValues() {
        // Before any nextValue, or right after a refill, index is 0 and there is no last entry, so
        // the method throws.
        if (index == 0) {
            throw new IllegalStateException();
        }
        return indexPathsValues.get(index - 1);
    }

    public Object getSortedFieldsValues() {
        if (index == 0) {
            throw new IllegalStateException();
        }
        return sortedFieldsValues.get(index - 1);
    }

    public long nextValue() {
        if (!hasNextValue()) {
            throw new NoSuchElementException();
        }
        // hasNextValue has already reset currentScoreIndex to -1, so it is set here to the
        // position being returned.
        currentScoreIndex = index;
        return values[index++];
    }

    public int getQueryResultSizeEstimation() {
        return resultSizeEstimation;
    }

    /**
     * One batch from the session; its four members are parallel by position.
     */
    static final class Values {

        private final long[] values;
        private final double[] scores;
        private final List<List<Collection<String>>> indexPathsValues;
        private final List<Object> sortedFieldsValues;

        Values(long[] values, double[] scores, List<List<Collection<String>>> indexPathsValues, List<Object> sortedFieldsValues) {
            this.values = values;
            this.scores = scores;
            this.indexPathsValues = indexPathsValues;
            this.sortedFieldsValues = sortedFieldsValues;
        }
    }
}
