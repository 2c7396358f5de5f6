package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_5_11.XQueryValue;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Abstract base class for merging the results of sub iterators.
 * 
 * <p>The sub results are collected as {@link QueuedResult}s. They are either
 * placed in the priority queue directly, or added to a pending list, which is
 * moved to the priority queue in {@link #finish()} when the results are
 * ordered.
 * 
 * <p>The initial filling of the queue and or pendingResults happens in the
 * abstract {@link #fillResults()} method. While filling the queue, subclasses
 * set whether the results are ordered using {@link #setOrdered(boolean)}; this
 * is read with {@link #isOrdered()}.
 */
abstract class ResultQueue {

	/**
	 * The priority queue of the sub results, used when the results are
	 * ordered.
	 */
	protected final com.minetra.core.util.PriorityQueue<QueuedResult> priorityQueue;

	/**
	 * Sub results in the order they were added; moved to the priority queue in
	 * {@link #finish()} when the results are ordered.
	 */
	protected Queue<QueuedResult> pendingResults = new LinkedList<QueuedResult>();

	/** Should the underlying results be ordered?. */
	private boolean ordered;

	/** The query result size estimation, -1 if unknown. */
	private int estimation = -1;

	// -- Constructors

	/**
	 * Constructor for subclasses.
	 * 
	 * @param priorityResultsQueue
	 *            the queue to collect the partial results.
	 */
	public ResultQueue(com.minetra.core.util.PriorityQueue<QueuedResult> priorityResultsQueue) {
		// The supplied queue's lessThan decides the merge order when the results are ordered.
		priorityQueue = priorityResultsQueue;
	}

	/**
	 * Fills the results and, if they are ordered, moves the pending results to
	 * the priority queue.
	 */
	void finish() {
		// fillResults runs first, because the setOrdered call made while filling decides whether
		// the pending list is moved.
		fillResults();
		if (ordered) {
			// now, put the pendingResults in the queue
			for (QueuedResult result : pendingResults) {
				priorityQueue.add(result);
			}
			// After the move the pending list is gone. From here on, new sub results must go
			// through addToQueue, not addPending. When the results are unordered, the priority
			// queue stays unused.
			pendingResults = null;
		}
	}

	/**
	 * Abstract method for subclasses, intended for creating the sub results
	 * and setting the orderedness and estimation.
	 */
	abstract void fillResults();

	/**
	 * Sets whether the underlying data is ordered (and placed in the priority
	 * queue or not).
	 * 
	 * @param ordered
	 *            whether the results are ordered
	 */
	void setOrdered(boolean ordered) {
		this.ordered = ordered;
	}

	/**
	 * Reports whether this result should be ordered.
	 * 
	 * @return Whether the corresponding pending sub results should be ordered.
	 */
	boolean isOrdered() {
		return ordered;
	}

	void setEstimation(int estimation) {
		this.estimation = estimation;
	}

	int getEstimation() {
		return estimation;
	}

	/**
	 * Add the result, still pending for ordering, it is placed at an end of the
	 * {@link #pendingResults pending list}).
	 * 
	 * @param subRes
	 *            the sub result to add
	 */
	void addPending(QueuedResult subRes) {
		pendingResults.add(subRes);
	}

	/**
	 * Add the result directly in the priority queue.
	 * 
	 * @param subRes
	 *            the sub result to add
	 */
	void addToQueue(QueuedResult subRes) {
		priorityQueue.add(subRes);
	}

	/**
	 * Returns the next value from the pending results.
	 * 
	 * @return the next value, or {@code null} if there are no more values.
	 */
	XQueryValue nextItem() {
		// The base version reads only the pending list. It relies on finish having run with
		// unordered results, which is why the ordered subclasses override it.
		return nextFromPending();
	}

	/**
	 * Take the next value from the {@link #pendingResults} list in straight
	 * order, by taking the value of the first sub result and calling its
	 * {@link QueuedResult#next} method. If the value of this sub result is
	 * {@code null}, remove it and take the next. If the list becomes empty,
	 * return {@code null}.
	 * 
	 * @return the next value, or {@code null}
	 * @see #nextItem()
	 */
	private XQueryValue nextFromPending() {
		// Sub results are drained one after another, in the order they were added. A sub result
		// whose value is null is exhausted and is removed for good.
		QueuedResult sr = pendingResults.peek();
		if (sr == null) {
			return null;
		}
		XQueryValue res = sr.value;
		while (res == null) {
			pendingResults.poll();
			sr = pendingResults.peek();
			if (sr == null) {
				return null;
			}
			res = sr.value;
		}
		// The value is taken before next() because next() overwrites it.
		sr.next();
		return res;
	}

	/*
	 * Note: updating the queue is done in the subclasses, with 'knowledge'
	 * about how, when and what to update.
	 */

	// -- Inner classes

	/**
	 * Simple result structure definition. A queued result has a current value
	 * and can fetch the next one.
	 */
	abstract static class QueuedResult {
		/**
		 * The current value of this sub result.
		 */
		protected XQueryValue value;

		/**
		 * Fetch the next value from the underlying result and set it as the
		 * current value.
		 */
		abstract void next();

		/**
		 * Set the current value of this sub result.
		 * 
		 * @param tv
		 *            the value to set
		 */
		void setValue(XQueryValue tv) {
			// Subclasses may override this to transform the value before storing it, for example
			// rescoring it.
			this.value = tv;
		}
	}
}
