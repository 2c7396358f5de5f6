/*
 * Walks an index query result held by a remote session one value at a time, reading from a batch
 * of values with optional scores, index paths and sorted-field values. hasMore asks the session
 * for the next batch only after the current one is used up, and a null batch ends the results.
 * getScore must follow nextValue with no hasMore call in between, because hasMore clears the
 * current position. The path and sorted-field accessors read the entry just before index.
 */
package com.minetra.kernel;

import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Results of an index query of a RemoteSession. The values arrive in batches; when the current batch
 * is exhausted the next one is requested from the session.
 */
public final class QueryResults implements com.minetra.core.index.FullTextResults {

	private final RemoteSession session;
	private final SegmentBase segment;
	private final int id;
	private final boolean hasScores;
	private final int resultSizeEstimation;

	private long[] values;
	private double[] scores;
	private List<List<Collection<String>>> indexPathsValues;
	private List<Object> sortedFieldsValues;
	private int index;
	/**
	 * Set by nextValue and reset to -1 by every hasMore call, so it marks a current value only
	 * right after nextValue.
	 */
	private int currentPosition = -1;

	public QueryResults(RemoteSession remoteSession, SegmentBase segment, int id, Values valuesObject, int resultSizeEstimation) {
		this.session = remoteSession;
		this.segment = segment;
		this.id = id;
		values = valuesObject.values;
		scores = valuesObject.scores;
		indexPathsValues = valuesObject.indexPathsValues;
		sortedFieldsValues = valuesObject.sortedFieldsValues;
		hasScores = scores != null;
		this.resultSizeEstimation = resultSizeEstimation;
	}

	@Override
    public boolean hasMore() {
		// no current position
		currentPosition = -1;
		// Once a batch has come back null, values stays null, and later calls return false without
		// asking the session again.
		if (values == null) return false;
		if (index < values.length) return true;
		// get next from server
		Values v = session.getNextValueInIndexQueryIterator(segment, id, hasScores);
		if (v != null) {
			values = v.values;
			scores = v.scores;
			indexPathsValues = v.indexPathsValues;
			sortedFieldsValues = v.sortedFieldsValues;
			index = 0;
		}
		else {
			values = null;
			scores = null;
			indexPathsValues = null;
			sortedFieldsValues = null;
		}
		return values != null;
	}

	@Override
    public double getScore() {
		if (scores != null) {
			return scores[currentPosition];
		}
		return 1;
	}

	@Override
    public List<Collection<String>> getIndexPathsValues() {
		// index - 1 is the position of the value nextValue last returned. index is 0 before the
		// first nextValue and right after a new batch is loaded, and in those cases this throws.
		if (index == 0) throw new IllegalStateException();
		return indexPathsValues.get(index - 1);
	}

	public Object getSortedFieldsValues() {
		if (index == 0) throw new IllegalStateException();
		return sortedFieldsValues.get(index - 1);
	}

	@Override
    public long nextValue() {
		if (!hasMore()) throw new NoSuchElementException();
		currentPosition = index;
		return values[index++];
	}

	@Override
    public int getQueryResultSizeEstimation() {
		return resultSizeEstimation;
	}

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
