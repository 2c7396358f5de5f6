/*
 * Holds the sub-results to be merged and hands out their values. A subclass fills resultsQueue in
 * buildResultsQueue. When all sub-results are marked ordered, buildMergedResultsQueue then moves
 * them into the priority queue and drops the plain queue. Without that flag, getNext returns
 * values one sub-result after another in queue order, skipping exhausted ones.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.core.util.PriorityQueue;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Result for merging sorted sub-results.
 */
abstract class MergeSortedSubResults {

	protected final PriorityQueue<OrderedSubResult> priorityResultsQueue;
	/**
	 * Set to null once its entries move to the priority queue, so addSubResult and the plain
	 * getNext work only before that, or when the ordered flag is off.
	 */
	protected Queue<OrderedSubResult> resultsQueue = new LinkedList<OrderedSubResult>();
	private boolean totalOrdered;
	private int resultSizeEstimation = -1;

	/**
	 * @param priorityResultsQueue
	 *            the priority results queue
	 */
	public MergeSortedSubResults(final PriorityQueue<OrderedSubResult> priorityResultsQueue) {
		this.priorityResultsQueue = priorityResultsQueue;
	}

	void buildMergedResultsQueue() {
		buildResultsQueue();
		if (totalOrdered) {
			for (final OrderedSubResult osr : resultsQueue) {
				priorityResultsQueue.add(osr);
			}
			resultsQueue = null;
		}
	}

	abstract void buildResultsQueue();

	void setAllSubResultsOrdered(final boolean ordered) {
		totalOrdered = ordered;
	}

	boolean getAllSubResultsOrdered() {
		return totalOrdered;
	}

	void setResultSizeEstimation(final int estimation) {
		resultSizeEstimation = estimation;
	}

	int getResultSizeEstimation() {
		return resultSizeEstimation;
	}

	/**
	 * @param subRes
	 *            an ordered sub result
	 */
	void addSubResult(final OrderedSubResult subRes) {
		resultsQueue.add(subRes);
	}

	/**
	 * @param subRes
	 *            an ordered sub result
	 */
	void addSubResultToPriorityQueue(final OrderedSubResult subRes) {
		priorityResultsQueue.add(subRes);
	}

	XQueryValueIf getNext() {
		return getNextInDocOrder();
	}

	/**
	 * @return the priority result queue size.
	 */
	int getPriorityQueueSize() {
		return priorityResultsQueue.size();
	}

	/**
	 * Get the next ordered XQueryValueIf
	 * 
	 * @return the next ordered XQueryValueIf
	 */
	private XQueryValueIf getNextInDocOrder() {
		OrderedSubResult sr = resultsQueue.peek();
		if (sr == null) {
			return null;
		}

		// The head value is read before next() advances the sub-result, so the value returned is
		// the one that was current on entry.
		XQueryValueIf res = sr.topValue;

		// drop exhausted sub results
		while (res == null) {
			// A sub-result whose topValue is null is exhausted and is removed for good.
			resultsQueue.poll();
			sr = resultsQueue.peek();
			if (sr == null) {
				return null;
			}
			res = sr.topValue;
		}

		// get next value from (sub) results.
		sr.next();

		return res;
	}

	abstract static class OrderedSubResult {

		/**
		 * Current head value of the sub-result; null marks it as exhausted, and next() replaces
		 * it.
		 */
		protected XQueryValueIf topValue;

		abstract void next();

		/**
		 * @return the topValue
		 */
		XQueryValueIf getTopValue() {
			return topValue;
		}

		void setTopValue(final XQueryValueIf tv) {
			this.topValue = tv;
		}
	}

}
