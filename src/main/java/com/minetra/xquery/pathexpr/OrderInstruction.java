/*
 * Holds the sort settings for an ordering step, compares sort keys with them, and flags when a key
 * changes so a new tuple row begins. The constructor sets the default direction, empty-key
 * placement and collator. Per-position OrderInfo entries and their StringCollator array override
 * these defaults at matching indexes. setNewIndexKey compares each incoming key with the last one
 * over orderWidth positions, so the width must be set before list keys arrive.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xquery.XQueryUtil;
import com.minetra.xquery.comparison.StringCollator;

import java.util.List;

public final class OrderInstruction {

	public OrderInstruction() {
		this(false, false, null, null, null);
	}

	public OrderInstruction(List<OrderInfo> orderInfos) {
		this(false, false, null, orderInfos, null);
	}

	/**
	 * Shares the other instance's orderInfos list and collators array rather than copying them.
	 * Key, width, row flag and score index start fresh from the initializer block.
	 */
	public OrderInstruction(final OrderInstruction oi) {
		this(oi.ascending, oi.emptyGreatest, oi.collator, oi.orderInfos, oi.collators);
	}

	public OrderInstruction(final boolean ascending, final boolean emptyGreatest, final String collator, final List<OrderInfo> orderInfos, final StringCollator[] collators) {
		this.ascending = ascending;
		this.emptyGreatest = emptyGreatest;
		this.collator = collator;
		this.orderInfos = orderInfos;
		this.collators = collators;
	}

	public final boolean isAscending() {
		return ascending;
	}

	/**
	 * If true, the user wants to order with empty greatest
	 * 
	 * @return whether empty keys sort as greatest
	 */
	public final boolean isEmptyGreatest() {
		return emptyGreatest;
	}

	public final String getCollator() {
		return collator;
	}

	public final boolean isNewTupleRow() {
		return newTupleRow;
	}

	public final void setNewTupleRow(final boolean newTupleRow) {
		this.newTupleRow = newTupleRow;
	}

	public final int getOrderWidth() {
		return orderWidth;
	}

	public final void setOrderWidth(final int orderWidth) {
		this.orderWidth = orderWidth;
	}

	/**
	 * Stored as given with no range check; it stays -1 until this is called.
	 */
	public final void setOrderedByScore(final int index) {
		preOrderedByScoreIndex = index;
	}

	public final int getOrderedByScoreIndex() {
		return preOrderedByScoreIndex;
	}

	final Object getIndexKey() {
		return key;
	}

	/**
	 * The first key always marks a new row, and later keys mark one only when they compare
	 * unequal. The flag is never cleared here, so the caller resets it through setNewTupleRow.
	 * With width 2, keys [1,"a"], [1,"a"], [2,"a"] set the flag on the first and third call only.
	 */
	public final void setNewIndexKey(final Object key) {
		if (this.key == null) {
			this.key = key;
			newTupleRow = true;
		} else {
			final int res = compareKeys(this.key, key, orderWidth);
			if (res != 0) {
				this.key = key;
				newTupleRow = true;
			}
		}
	}

	final void setOrderInfos(final List<OrderInfo> orderInfos) {
		this.orderInfos = orderInfos;
		// Collators are built only when none exist yet, so an array passed to the constructor or
		// to setCollators is kept.
		if ((orderInfos != null) && (collators == null)) {
			int index = 0;
			collators = new StringCollator[orderInfos.size()];
			for (final OrderInfo orderInfo : orderInfos) {
				collators[index++] = getCollator(orderInfo.getCollator());
			}
		}
	}

	private StringCollator getCollator(final String collUri) {
		// A null collation URI is looked up as "default".
		return XQueryUtil.getCollator(null, collUri == null ? "default" : collUri, null);
	}

	final List<OrderInfo> getOrderInfos() {
		return orderInfos;
	}

	final StringCollator[] getCollators() {
		return collators;
	}

	final void setCollators(final StringCollator[] collators) {
		this.collators = collators;
	}

	// Compares keys component-wise up to oWidth when both are lists, otherwise by their first component
	public int compareKeys(final Object a, final Object b, final int oWidth) {
		int res = 0;
		if (a instanceof List && b instanceof List) {
			// oWidth must not exceed either list's size, or get throws IndexOutOfBoundsException.
			// The loop returns at the first nonzero position.
			for (int i = 0; i < oWidth; i++) {
				final Object aa = ((List) a).get(i);
				final Object bb = ((List) b).get(i);
				res = compare(aa, bb, i);
				if (res != 0) {
					return res;
				}
			}
		} else {
			// When only one side is a list, its first element is compared with the scalar using
			// the settings at index 0.
			if (a instanceof List) {
				final Object aa = ((List) a).get(0);
				final Object bb = b;
				res = compareKeys(aa, bb, 0);
			} else if (b instanceof List) {
				final Object aa = a;
				final Object bb = ((List) b).get(0);
				res = compare(aa, bb, 0);
			} else {
				res = compare(a, b, 0);
			}
		}
		return res;
	}

	private int compare(final Object a, final Object b, final int index) {
		if ((a == null) && (b == null)) {
			return 0;
		} else {
			// When no OrderInfo exists at this index, the instance-wide direction, empty placement
			// and collator are used instead.
			final OrderInfo orderInfo = ((orderInfos != null) && (orderInfos.size() > index)) ? orderInfos.get(index) : null;

			final boolean eGreatest = orderInfo == null ? isEmptyGreatest() : orderInfo.emptyGreatest;
			final boolean asc = orderInfo == null ? isAscending() : orderInfo.ascending;

			// Uses the prebuilt collator when the array covers this index; otherwise it resolves
			// one on every call.
			final StringCollator stringCollator = collators != null && index < collators.length ? collators[index] : getCollator(orderInfo == null ? getCollator() : orderInfo.collator);
			int res;
			// A null key is placed by the empty rule before the direction is applied. For example,
			// null against 5 with emptyGreatest and descending gives 1, negated to -1, so the
			// empty key sorts first.
			if (a == null) {
				res = eGreatest ? 1 : -1;
			} else {
				if (b == null) {
					res = eGreatest ? -1 : 1;
				} else {
					// If either side is a String, both sides go through toString and the collator.
					// Otherwise a must be Comparable with b's type, or the cast throws
					// ClassCastException.
					if ((a instanceof String) || (b instanceof String)) {
						res = stringCollator.compare(a.toString(), b.toString());
					} else {
						res = ((Comparable) a).compareTo(b);
					}
				}
			}
			if (!asc) {
				res *= -1;
			}
			return res;
		}
	}

	/**
	 * One order-by specification, recording its position, score or path ordering, direction, empty
	 * placement and collation URI.
	 */
	public static class OrderInfo {

		public OrderInfo(final Pnode pathFragment, final int orderIndex, final boolean byscore, final boolean ascending, final boolean emptyGreatest, final String collator) {
			this.pathFragment = pathFragment;
			this.orderIndex = orderIndex;
			scoreOrder = byscore;
			this.ascending = ascending;
			this.emptyGreatest = emptyGreatest;
			this.collator = collator;
		}

		public Pnode getPathFragment() {
			return pathFragment;
		}

		public boolean isAscending() {
			return ascending;
		}

		boolean isEmptyGreatest() {
			return emptyGreatest;
		}

		public int getOrderIndex() {
			return orderIndex;
		}

		boolean isScoreOrder() {
			return scoreOrder;
		}

		String getCollator() {
			return collator;
		}

		@Override
		public String toString() {
			final StringBuffer sb = new StringBuffer();
			if (scoreOrder) {
				sb.append("score ");
			} else {
				sb.append("order ");
			}
			sb.append("ascending ");
			sb.append('@');
			sb.append(orderIndex);
			if (!scoreOrder) {
				sb.append(" [");
				sb.append(pathFragment);
				sb.append(" ] ");
				sb.append("collator ");
				sb.append(collator);
			}
			return sb.toString();
		}

		private final Pnode pathFragment;
		private final boolean ascending;
		private final boolean emptyGreatest;
		private final boolean scoreOrder;
		private final int orderIndex;
		private final String collator;
	}

	private int orderWidth;
	private boolean newTupleRow;

	private Object key;
	private int preOrderedByScoreIndex;
	private final boolean ascending;
	private final boolean emptyGreatest;
	private final String collator;
	private List<OrderInfo> orderInfos;
	private StringCollator[] collators;
	{
		newTupleRow = true;
		preOrderedByScoreIndex = -1;
		orderInfos = null;
		collators = null;
	}
}
