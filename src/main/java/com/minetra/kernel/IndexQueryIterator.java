/*
 * Walks index query results one block at a time. The constructor takes the first block of values,
 * with matching scores, index path values and sorted field values. When that block is used up,
 * hasNextValue asks the remote session for the next one by iterator id. nextValue records the
 * position it returns, so the score, index path and sorted field getters read the entry for the
 * value just returned. A null block from the session ends iteration.
 */
package com.minetra.kernel;

import com.minetra.core.index.ClosableIterator;

import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterator over index query results. Further blocks of values are fetched
 * from the remote session using the integer id of the iterator; an id of -1
 * means there is no iterator to close on the remote side.
 */
public final class IndexQueryIterator implements ClosableIterator {

    private final RemoteSession session;
    private final SegmentBase segment;
    private final int id;
    private long[] values;
    private double[] scores;
    private List<List<Collection<String>>> indexPathsValues;
    private List<Object> sortedFieldsValues;
    /**
     * Position of the value last returned by nextValue. Every hasNextValue call resets it to -1,
     * so getScore must follow nextValue with no hasNextValue call in between.
     */
    private int lastScoreIndex = -1;
    private int index;
    /**
     * Fixed from the first block. It tells the session on every fetch whether scores should come
     * back with the next block.
     */
    private final boolean hasScores;
    private final int resultSizeEstimation;

    public IndexQueryIterator(final RemoteSession remoteSession, final SegmentBase segment, final int id,
            final IndexQueryResults valuesObject, final int resultSizeEstimation) {
        super();
        this.session = remoteSession;
        this.segment = segment;
        this.id = id;
        this.values = valuesObject.values;
        this.scores = valuesObject.scores;
        this.indexPathsValues = valuesObject.indexPathsValues;
        this.sortedFieldsValues = valuesObject.sortedFieldsValues;
        this.hasScores = (this.scores != null);
        this.resultSizeEstimation = resultSizeEstimation;
    }

    public boolean hasNextValue() {
        // reset scoreIndex
        lastScoreIndex = -1;
        if (values == null) {
            return false;
        }
        if (index < values.length) {
            return true;
        }

        // Fetch next block of values
        final IndexQueryResults v = session.getNextValueInIndexQueryIterator(segment, id, hasScores);
        // A null reply means the remote iterator has no more blocks. Clearing values makes every
        // later hasNextValue call return false without contacting the session again.
        if (v != null) {
            values = v.values;
            scores = v.scores;
            indexPathsValues = v.indexPathsValues;
            sortedFieldsValues = v.sortedFieldsValues;
            index = 0;
        } else {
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
            return scores[lastScoreIndex];
        }
        // When the query carries no scores, every result counts as score 1.
        return 1;
    }

    public List<Collection<String>> getIndexPathsValues() {
        // Initialized only if the call to next succeeded
        if (index == 0) {
            throw new IllegalStateException();
        }
        return indexPathsValues.get(index - 1);
    }

    public Object getSortedFieldsValues() {
        // Initialized only if the call to next succeeded
        if (index == 0) {
            throw new IllegalStateException();
        }
        return sortedFieldsValues.get(index - 1);
    }

    public long nextValue() {
        if (!hasNextValue()) {
            throw new NoSuchElementException();
        }
        // Example: with values {7, 9} and index 1, this returns 9, records 1 for getScore and
        // leaves index at 2, so the next hasNextValue fetches a new block.
        lastScoreIndex = index;
        return values[index++];
    }

    public int getQueryResultSizeEstimation() {
        return resultSizeEstimation;
    }

    static final class IndexQueryResults {
        private final long[] values;
        private final double[] scores;
        private final List<List<Collection<String>>> indexPathsValues;
        private final List<Object> sortedFieldsValues;

        IndexQueryResults(final long[] values, final double[] scores, final List<List<Collection<String>>> indexPathsValues,
                final List<Object> sortedFieldsValues) {
            this.values = values;
            this.scores = scores;
            this.indexPathsValues = indexPathsValues;
            this.sortedFieldsValues = sortedFieldsValues;
        }
    }

    /**
     * Close the iterator on the remote side, if it has a valid id.
     */
    public void close() {
        if (id != -1) {
            session.closeIterator(id, segment);
        }
    }
}
