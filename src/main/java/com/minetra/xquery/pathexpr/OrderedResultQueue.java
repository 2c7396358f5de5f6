package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_5_11.XQueryValue;

/**
 * {@code ResultQueue} that merges its sub results in the order of their sort
 * keys.
 */
abstract class OrderedResultQueue extends ResultQueue {

	/**
	 * Order instruction used to compare the sort keys of the
	 * {@link OrderedResult ordered results}.
	 */
	private final SortKeyComparator orderInstr;

	/**
	 * Minimal order width of the sub results, -1 if not set.
	 */
	private int minOrderWidth;

	// -- Constructors

	/**
	 * Create a resultQueue that orders the sub results by their sort keys.
	 * 
	 * @param orderInstr
	 *            the {@link SortKeyComparator} object, responsible for sorting
	 *            the {@link OrderedResult ordered results}.
	 */
	public OrderedResultQueue(SortKeyComparator orderInstr) {
		// The comparator shares orderInstr and reads its order width on every comparison, so
		// setOrderWidth changes how later comparisons are made.
		super(new ResultOrderComparator(orderInstr));
		this.orderInstr = orderInstr;
		// Stays -1 until setMinOrderWidth is called.
		this.minOrderWidth = -1;
	}

	/**
	 * Gets the minimum order width of the sub results.
	 * 
	 * @return the minimum orderWidth according to the partial sub orders; the
	 *         lowest common denominator.
	 */
	int getMinOrderWidth() {
		return minOrderWidth;
	}

	/**
	 * Sets the minimum order width of the sub results.
	 * 
	 * @param minOrderWidth
	 *            the minimum order width
	 */
	void setMinOrderWidth(int minOrderWidth) {
		this.minOrderWidth = minOrderWidth;
	}

	/**
	 * If this result {@link #isOrdered()}, call {@link #nextOrderedValue()};
	 */
	@Override
	XQueryValue nextItem() {
		if (isOrdered()) {
			return nextOrderedValue();
		}
		return super.nextItem();
	}

	/**
	 * Fetch and return the next value from the merged sub results, and update
	 * the order instruction with the sort key of the sub result it came from.
	 * 
	 * @return the value of the {@link OrderedResult} on top of the queue, or
	 *         {@code null} if there are no more values.
	 */
	private XQueryValue nextOrderedValue() {
		OrderedResult orderedSR = (OrderedResult) priorityQueue.peek();
		if (orderedSR == null) {
			return null;
		} // else
		XQueryValue res = orderedSR.value;
		// A top sub result with a null value is exhausted. It is dropped, and the next top is
		// examined.
		while (res == null) {
			priorityQueue.poll();
			orderedSR = (OrderedResult) priorityQueue.peek();
			if (orderedSR == null) {
				return null;
			}
			res = orderedSR.value;
		}
		// set the order on the queue as far as orderInstr supports
		orderInstr.updateKey(orderedSR.key);
		orderedSR.next();
		// restore the queue order after the top result changed
		priorityQueue.headChanged();
		return res;
	}

	// -- Inner classes

	/** 
	 * Sub result with the sort key of its current value.
	 */
	static abstract class OrderedResult extends QueuedResult {

		/** The sort key of the current value. */
		protected Object key;

		/**
		 * @param key
		 *            the initial sort key
		 */
		public OrderedResult(Object key) {
			this.key = key;
		}

		/**
		 * Sets the sort key of the current value.
		 * 
		 * @param key
		 *            the sort key
		 */
		void setKey(Object key) {
			this.key = key;
		}

	}

	/**
	 * Comparator based on the {@link SortKeyComparator} property.
	 * 
	 */
	static final class ResultOrderComparator extends com.minetra.core.util.PriorityQueue<QueuedResult> {

		/** The underlying {@code SortKeyComparator} this class pivots on. */
		private final SortKeyComparator orderInstr;

		/**
		 * Create a comparator for {@link OrderedResult}s that compares on the
		 * sort keys.
		 * 
		 * @param orderInstr
		 *            Order instruction
		 */
		public ResultOrderComparator(SortKeyComparator orderInstr) {
			this.orderInstr = orderInstr;
		}

		@Override
		public boolean lessThan(QueuedResult v1, QueuedResult v2) {
			OrderedResult lResult = (OrderedResult) v1;
			OrderedResult rResult = (OrderedResult) v2;
			Object lKey = lResult.key;
			Object rKey = rResult.key;
			// Only a strictly smaller key ranks first, compared over the comparator's current
			// order width.
			int res = orderInstr.compareKeys(lKey, rKey, orderInstr.getOrderWidth());
			return res < 0;
		}
	}
}
