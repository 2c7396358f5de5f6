package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_5_11.Collation;
import com.minetra.xquery.TypeConverter;

import java.util.List;

/**
 * This class contains information needed to sort the result of a 'order by' or a 'return' clause at FLWOR.
 */
public final class SortKeyComparator {

	/**
	 * Creates an instance without ordering instructions, using the default collation.
	 */
	public SortKeyComparator() {
		this(false, false, null, null, null);
	}

	/**
	 * 
	 * @param orderInfos
	 *            list of ordering instructions
	 */
	public SortKeyComparator(final List<OrderSpec> orderInfos) {
		this(false, false, null, orderInfos, null);
	}

	/**
	 * The copy gets the source's orderInfos list and collators array by reference. Key,
	 * newTupleRow, orderWidth and currentIndex start again at their defaults.
	 */
	public SortKeyComparator(final SortKeyComparator oi) {
		this(oi.ascending, oi.emptyGreatest, oi.collator, oi.orderInfos, oi.collators);
	}

	/**
	 * 
	 * @param orderInfos
	 *            list of ordering instructions
	 */
	public SortKeyComparator(final boolean ascending, final boolean emptyGreatest, final String collator,
			final List<OrderSpec> orderInfos, final Collation[] collators) {
		this.ascending = ascending;
		this.emptyGreatest = emptyGreatest;
		this.collator = collator;
		this.orderInfos = orderInfos;
		this.collators = collators;
	}

	private int orderWidth;
	
	private boolean newTupleRow = true;
	
	private Object key;

	public boolean isAscending() {
		return ascending;
	}

	public boolean isEmptyGreatest() {
		return emptyGreatest;
	}

	public String getCollator() {
		return collator;
	}

	private final boolean ascending;
	
	private final boolean emptyGreatest;
	
	private final String collator;

	private List<OrderSpec> orderInfos = null;

	private Collation[] collators = null;

	public boolean isNewTupleRow() {
		return newTupleRow;
	}

	public void setNewTupleRow(final boolean newTupleRow) {
		this.newTupleRow = newTupleRow;
	}

	public int getOrderWidth() {
		return orderWidth;
	}

	public void setOrderWidth(final int orderWidth) {
		this.orderWidth = orderWidth;
	}

	/**
	 * An index that specifies the place occupied by this instruction in the chain of the instructions.
	 */
	private int currentIndex = -1;

	public void setCurrentIndex(final int index) {
		this.currentIndex = index;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Returns the current sort key.
	 */
	Object getKey() {
		return key;
	}

	/**
	 * A new tuple row is flagged for the first key and for any key that differs from the stored
	 * one over the first orderWidth positions. An equal key leaves newTupleRow unchanged, so it
	 * stays false only if a caller cleared it.
	 */
	public void updateKey(final Object key) {
		if (this.key == null) {
			this.key = key;
			this.newTupleRow = true;
		} else if (compareKeys(this.key, key, this.orderWidth) != 0) {
			this.key = key;
			this.newTupleRow = true;
		}
	}

	void setOrderInfos(final List<OrderSpec> orderInfos){
		this.orderInfos = orderInfos;
        // Collators are resolved once, and only when none were supplied. Slot i belongs to
        // orderInfos entry i, and compareAtIndex looks them up by that index.
        if (orderInfos != null && collators == null) {
            this.collators = new Collation[orderInfos.size()];
            int index = 0;
            for(OrderSpec orderInfo : orderInfos){
            	collators[index++] = resolveCollator(orderInfo.getCollator());
            }
        }
	}

	private Collation resolveCollator(final String collUri) {
		// A spec with no collation URI uses the "default" collation.
		return TypeConverter.getCollationByName(null, collUri == null ? "default" : collUri, null);
	}

	@SuppressWarnings("unchecked")
	public int compareKeys(Object left, Object right, final int oWidth) {
		int res = 0;
		if (left instanceof List && right instanceof List) {
			for (int i = 0; i < oWidth; i++) {
				final Object leftValue = ((List) left).get(i);
				final Object rightValue = ((List) right).get(i);
				res = compareAtIndex(leftValue, rightValue, i);
				if (res != 0) {
					return res;
				}
			}
			return res;
		}

		if (left instanceof List) {
			left = ((List) left).get(0);
			res = compareKeys(left, right, 0);
		} else if (right instanceof List) {
			right = ((List) right).get(0);
			res = compareAtIndex(left, right, 0);
		} else {
			res = compareAtIndex(left, right, 0);
		}
		return res;
	}
	@SuppressWarnings("unchecked")
	private int compareAtIndex(final Object left, final Object right, final int index) {
		// Two empty keys are equal, whatever the direction.
		if (left == null && right == null) {
			return 0;
		}
		final OrderSpec orderInfo = orderInfos != null && orderInfos.size() > index ? orderInfos.get(index) : null;
		final boolean eGreatest = orderInfo == null ? this.isEmptyGreatest() : orderInfo.emptyGreatest;
		final boolean asc = orderInfo == null ? this.isAscending() : orderInfo.ascending;
		// A position beyond the collators resolved up front has its collation resolved on every
		// call, like every position when none were resolved.
		final Collation stringCollator = collators != null && index < collators.length ? collators[index] : resolveCollator(orderInfo == null ? this
				.getCollator()
				: orderInfo.collator);

		int res;
		// Empty placement is fixed before the direction is applied, so descending order also flips
		// where empties go. For example, emptyGreatest with ascending puts empties last, and with
		// descending puts them first.
		if (left == null) {
			res = eGreatest ? 1 : -1;
		} else if (right == null) {
			res = eGreatest ? -1 : 1;
		} else if (left instanceof String || right instanceof String) {
			res = stringCollator.compare(left.toString(),right.toString());
		} else {
			res = ((Comparable) left).compareTo(right);
		}

		if (!asc) {
			res = res * -1;
		}
		return res;
	}

	/**
	 * One ordering instruction: what to order by, or the score, plus direction, empty placement
	 * and collation.
	 */
	public static class OrderSpec {
		/**
		 * The expression that specifies the sub-element/fathom according to which we order.
		 */
		private final Pnode pathFragment;

		private final boolean ascending;

		private final boolean emptyGreatest;

		private final boolean byScore;

		/**
		 * An index that specifies the place occupied by this instruction in the chain of order instructions
		 */
		private final int orderIndex;

		/**
		 * The collation URI to be used for comparing, or null if the default collation is to be used
		 */
		private final String collator;

		public OrderSpec(final Pnode pathFragment, final int orderIndex, final boolean byscore, final boolean ascending, final boolean emptyGreatest, final String collator) {
			this.pathFragment = pathFragment;
			this.orderIndex = orderIndex;
			this.byScore = byscore;
			this.ascending = ascending;
			this.emptyGreatest = emptyGreatest;
			this.collator = collator;
		}

		public Pnode getPathFragment() {
			return pathFragment;
		}

		public boolean isAscending() {
			return this.ascending;
		}

		boolean isEmptyGreatest() {
			return this.emptyGreatest;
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
			sb.append("ascending ");
			sb.append('@');
			sb.append(orderIndex);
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
