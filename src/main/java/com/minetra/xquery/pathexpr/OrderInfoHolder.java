/*
 * Holds the ordering state shared between a path evaluation and the merger that reads its results.
 * That state is the order width (how many leading key columns are compared), the current key with
 * a flag marking key changes, an index, default direction, empty ordering and collation, and
 * optional per-column OrderInfo specs with matching collations. compareKeys compares scalar values
 * or lists of values column by column, using a column's spec where there is one and the holder
 * defaults otherwise. Copies share the spec list and collation array but start with fresh width,
 * key, index and flag.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_5_11.Collation;
import com.minetra.xquery.TypeConverter;

import java.util.List;

public final class OrderInfoHolder {
	private int orderWidth;
	/**
	 * true until something clears it; updateKey sets it again when the key changes.
	 */
	private boolean newTupleRow = true;
	private Object key;
	/**
	 * -1 until setIndex is called; LatchManager treats any index other than 0 as unordered.
	 */
	private int index = -1;
	private final boolean ascending, emptyGreatest;
	private final String collator;
	private List<OrderInfo> orderInfos = null;
	private Collation[] collators = null;

	public OrderInfoHolder() {
		this(false, false, null, null, null);
	}
	
	public OrderInfoHolder(final List<OrderInfo> orderInfos) {
		this(false, false, null, orderInfos, null);
	}
	
	public OrderInfoHolder(final OrderInfoHolder other) {
		// Copies configuration only: the new holder has width 0, a null key, index -1 and the row
		// flag set, and shares the list and array references.
		this(other.ascending, other.emptyGreatest, other.collator, other.orderInfos, other.collators);
	}
	
	public OrderInfoHolder(final boolean ascending, final boolean emptyGreatest, final String collator, final List<OrderInfo> orderInfos, final Collation[] collators) {
		this.ascending = ascending;
		this.emptyGreatest = emptyGreatest;
		this.collator = collator;
		this.orderInfos = orderInfos;
		this.collators = collators;
	}

	public boolean isAscending() {
		return ascending;
	}

	public boolean isEmptyGreatest() {
		return emptyGreatest;
	}

	public String getCollator() {
		return collator;
	}

	public boolean isNewTupleRow() {
		return newTupleRow;
	}

	public void setNewTupleRow(boolean newTupleRow) {
		this.newTupleRow = newTupleRow;
	}

	public int getOrderWidth() {
		return orderWidth;
	}

	public void setOrderWidth(final int orderWidth) {
		this.orderWidth = orderWidth;
	}

	public void setIndex(final int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	Object getKey() {
		return key;
	}

	public void updateKey(final Object newKey) {
		// The first key always starts a new row. Later keys do so only if they differ within the
		// first orderWidth columns. With width 1, keys [a, x] and then [a, y] compare equal, so
		// the flag is not set; with width 2 it would be.
		if (key == null) {
			key = newKey;
			newTupleRow = true;
		} else if (compareKeys(key, newKey, orderWidth) != 0) {
			key = newKey;
			newTupleRow = true;
		}
	}
	
	void setOrderInfos(final List<OrderInfo> orderInfos) {
		this.orderInfos = orderInfos;
		// Collations are built only when none are set yet, one per spec, so that position i lines
		// up with spec i.
		if (orderInfos != null && collators == null) {
			collators = new Collation[orderInfos.size()];
			int i = 0;
			for (final OrderInfo orderInfo : orderInfos) {
				collators[i++] = createCollator(orderInfo.getCollator());
			}
		}
	}
	
	private Collation createCollator(final String collUri) {
		// A null collation URI falls back to the name "default".
		return TypeConverter.getCollationByName(null, (collUri == null ? "default" : collUri), null);
	}
	
	List<OrderInfo> getOrderInfos() {
		return orderInfos;
	}
	
	Collation[] getCollators() {
		return collators;
	}
	
	void setCollators(final Collation[] collators) {
		this.collators = collators;
	}

	public int compareKeys(final Object left, final Object right, final int orderWidth) {
		int res = 0;
		if (left instanceof List && right instanceof List) {
			// Only the first orderWidth columns are compared, so width 0 makes any two lists
			// equal. Each list needs at least orderWidth elements, or get throws
			// IndexOutOfBoundsException.
			for (int i = 0; i < orderWidth; i++) {
				final Object leftValue = ((List)left).get(i);
				final Object rightValue = ((List)right).get(i);
				res = compareAt(leftValue, rightValue, i);
				if (res != 0) {
					break;
				}
			}
			return res;
		}
	
		if (left instanceof List) { // right is not a list
			final Object leftValue = ((List)left).get(0);
			final Object rightValue = right;
			// When the first element is not itself a list, the recursion ends in compareAt with
			// index 0, matching the mirror branch below.
			res = compareKeys(leftValue, rightValue, 0);
		} else if (right instanceof List) { // left is not a list
			final Object leftValue = left;
			final Object rightValue = ((List)right).get(0);
			res = compareAt(leftValue, rightValue, 0);
		} else { // neither is a list
			res = compareAt(left, right, 0);
		}

		return res;
	}

	private int compareAt(final Object leftValue, final Object rightValue, final int index) {
		// Two nulls are equal before any column settings are looked up.
		if (leftValue == null && rightValue == null) {
			return 0;
		}

		// A column without its own spec uses the holder-wide direction, empty ordering and
		// collation.
		final OrderInfo orderInfo = (orderInfos == null || orderInfos.size() <= index ? null : orderInfos.get(index));
		final boolean eGreatest = (orderInfo == null ? isEmptyGreatest() : orderInfo.emptyGreatest);
		final boolean asc = (orderInfo == null ? isAscending() : orderInfo.ascending);
		final Collation stringCollator;
		// A prebuilt collation is used when the array covers this column; otherwise one is created
		// on every call.
		if (collators != null && index < collators.length) {
			stringCollator = collators[index];
		} else {
			stringCollator = createCollator(orderInfo == null ? getCollator() : orderInfo.collator);
		}
		
		int res;
		// Null is the empty value. In ascending order with emptyGreatest false, null against "b"
		// gives -1, so null sorts first; descending then flips it to 1.
		if (leftValue == null) {
			res = eGreatest ? 1 : -1;
		} else if (rightValue == null) {
			res = eGreatest ? -1 : 1;
		} else {
			// If either side is a String, both sides are compared as text through the collation,
			// so 10 against "9" is a string comparison.
			if (leftValue instanceof String || rightValue instanceof String) {
				res = stringCollator.compare(leftValue.toString(), rightValue.toString());
			} else {
				res = ((Comparable)leftValue).compareTo(rightValue);
			}
		}
		// The flip for descending order also applies to the null cases above.
		if (!asc) { // descending
			res *= -1;
		}
		return res;
	}

	/**
	 * Describes one sort column: its path fragment, its position, whether it sorts by score, its
	 * direction, its empty ordering and its collation.
	 */
	public static class OrderInfo {
		private final Pnode pathFragment;
		private final boolean ascending;
		private final boolean emptyGreatest;
		private final boolean byScore;
		private final int orderIndex;
		private final String collator;

		public OrderInfo(final Pnode pathFragment, final int orderIndex, final boolean byScore, final boolean ascending, final boolean emptyGreatest, final String collator) {
			this.pathFragment = pathFragment;
			this.orderIndex = orderIndex;
			this.byScore = byScore;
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

		boolean isByScore() {
			return byScore;
		}

		String getCollator() {
			return collator;
		}

		@Override
		public String toString() {
			final StringBuffer sb = new StringBuffer();
			if (byScore) {
				sb.append("score ");
			} else {
				sb.append("order ");
			}
			if (ascending) {
				sb.append("ascending ");
			} else {
				sb.append("descending ");
			}
			sb.append('@');
			sb.append(orderIndex);
			// Score columns print no path fragment and no collation.
			if (!byScore) {
				sb.append(" [");
				sb.append(pathFragment);
				sb.append(" ] ");
				sb.append("collator ");
				sb.append(collator);
			}

			return sb.toString();
		}
	}
}
