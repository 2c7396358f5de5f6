/*
 * Extends the merge so that, when every sub-result is ordered, values come out in key order. Each
 * sub-result carries a sort key, and a priority queue compares those keys through the shared
 * OrderInstruction. getNext takes that path when the ordered flag is set and otherwise falls back
 * to the base class's plain queue. Sub-results are advanced in place, and the queue is told its
 * head changed instead of having the head removed and re-added.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.core.util.PriorityQueue;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * A class representing the merge of sorted results, ordered by their keys when
 * all sub-results are ordered.
 * 
 */
abstract class MergeSortedSubResultsByKeys extends MergeSortedSubResults {

	private final OrderInstruction oi;
	private int minOrderWidth; // the minimal width found among the input
								// results

	/**
	 * @param oi
	 *            an OrderInstruction
	 */
	public MergeSortedSubResultsByKeys(final OrderInstruction oi) {
		super(new MergedResultsQueueByKeys(oi));
		this.oi = oi;
		minOrderWidth = -1; // invalid
	}

	int getMinOrderWidth() {
		return minOrderWidth;
	}

	void setMinOrderWidth(final int minOrderWidth) {
		this.minOrderWidth = minOrderWidth;
	}

	@Override
	XQueryValueIf getNext() {
		if (getAllSubResultsOrdered()) {
			return getNextOrderedByKeys();
		} else {
			return super.getNext();
		}
	}

	/**
	 * Get the next ordered XQueryValueIf
	 * 
	 * @return the next ordered XQueryValueIf
	 */
	private XQueryValueIf getNextOrderedByKeys() {
		// An empty queue means every sub-result has been drained.
		OrderedByKeysSubResult orderedSR = (OrderedByKeysSubResult) priorityResultsQueue.peek();
		if (orderedSR == null) {
			return null;
		}

		XQueryValueIf res = orderedSR.topValue;

		// loop until we find a non-removed value
		while (res == null) {
			// Exhausted sub-results leave the queue only when they reach the head.
			priorityResultsQueue.poll();
			orderedSR = (OrderedByKeysSubResult) priorityResultsQueue.peek();
			if (orderedSR == null) {
				return null;
			}
			res = orderedSR.topValue;
		}

		// set the order instruction's index key before advancing the sub result
		oi.setNewIndexKey(orderedSR.key);

		// get next value from (sub) results.
		orderedSR.next();

		// We've consumed one element from orderedSR due to next() above,
		// headChanged() will maintain the ordering in the backed heap data
		// structure once the underlying element is changed.
		priorityResultsQueue.headChanged();

		// res is the value read before next() advanced the sub-result, and it pairs with the key
		// that was passed to oi.
		return res;
	}

	/**
	 * A subclass of PriorityQueue which uses a OrderInstruction to compare the
	 * elements.
	 * 
	 */
	static final class MergedResultsQueueByKeys extends PriorityQueue<OrderedSubResult> {

		private final OrderInstruction oi;

		public MergedResultsQueueByKeys(final OrderInstruction oi) {
			this.oi = oi;
		}

		@Override
		public boolean lessThan(final OrderedSubResult v1, final OrderedSubResult v2) {
			final OrderedByKeysSubResult lResult = (OrderedByKeysSubResult) v1;
			final OrderedByKeysSubResult rResult = (OrderedByKeysSubResult) v2;
			final Object lKey = lResult.key;
			final Object rKey = rResult.key;
			// Uses the full order width from oi rather than minOrderWidth; lessThan is true only
			// for a negative compareKeys result, so equal keys give false.
			final int res = oi.compareKeys(lKey, rKey, oi.getOrderWidth());
			return res < 0;
		}
	}

	/**
	 * A subclass of OrderedSubResult which uses a key to maintain ordered
	 * property.
	 * 
	 */
	static abstract class OrderedByKeysSubResult extends OrderedSubResult {

		/**
		 * Used to order the ordered results when all of them are ordered by the
		 * same sort key.
		 */
		protected Object key;

		/**
		 * Create an ordered result by key.
		 * 
		 */
		public OrderedByKeysSubResult(final Object key) {
			// The key can be replaced through setKey as the sub-result advances, which is why the
			// queue's head must be re-sorted after each next().
			this.key = key;
		}

		void setKey(final Object key) {
			this.key = key;
		}
	}

}
