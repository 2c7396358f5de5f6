/*
 * Returns each atomized item of the first argument the first time an equal item appears, keeping
 * input order and dropping later duplicates. Equality comes from a collation, taken from the
 * optional second argument or else from the static context's default. The evaluate method builds a
 * SortedDistinctIterator, which pulls from the input and records returned items in a TreeSet
 * ordered by CollatingComparator.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;

import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

public class DistinctValuesFunction extends BaseFunction {

	private static final class SortedDistinctIterator extends ResultSequence {
		private SortedDistinctIterator(ExprInfo info, XQueryContext context, boolean ordered, XQueryExpr[] args) {
			super(info, context);
			Collation collator;
			// With one argument the static default collation is used; otherwise the second
			// argument's single item is converted to a collation through TypeConverter.
			if (args.length == 1) {
				collator = context.getStaticContext().getDefaultCollation();
			} else {
				final ResultSequence collResult = args[1].evaluate(context, true);
				final Item collValue = collResult.getSingleItem();
				collator = com.minetra.xquery.TypeConverter.getCollation(info, collValue, context);
			}
			Comparator<Item> tCmp = new CollatingComparator(collator);
			// A TreeSet judges duplicates by its comparator rather than by equals or hashCode, so
			// two strings that the collation ranks as equal count as one value.
			sortedSet = new TreeSet<Item>(tCmp);
			inputSeq = args[0].evaluate(context, ordered).atomize();
		}

		@Override
		public Item nextItem() {
			// The set's add returns false for an item equal to one already returned, so the loop
			// skips it and pulls the next; only first occurrences come out, in input order.
			while (true) {
				Item value = inputSeq.nextItem();
				if (value == null) {
					// Once the input is exhausted the set is no longer needed and is released;
					// later calls return null without touching it.
					sortedSet = null;
					return null;
				}

				if (sortedSet.add(value)) {
					return value;
				}
			}
		}

		@Override
		public int getFlags() {
			return inputSeq.getFlags() | 1;
		}

		private Set<Item> sortedSet;
		private final ResultSequence inputSeq;
	}

	public static class CollatingComparator implements Comparator<Item> {
		private final Collation collator;

		public CollatingComparator(Collation collation) {
			collator = collation;
		}

		@Override
		public int compare(Item n1, Item n2) {
			if (n1 == n2) {
				return 0;
			}

			// Any two numeric zeros compare equal, so 0.0 and -0.0 yield one value, and NaN
			// matches NaN even though NaN is normally unequal to itself; all other pairs go to the
			// collation-aware compareTo.
			if (n1.isNumber() && n2.isNumber()) {
				NumericValue number1 = n1.getNumericValue();
				NumericValue number2 = n2.getNumericValue();
				if ((number1.isZero() && number2.isZero())
						|| (number1.isNaN() && number2.isNaN())) {
					return 0;
				}
			}

			return n1.compareTo(n2, collator);
		}
	}

	@Override
	public boolean acceptsArity(int argc) {
		return argc == 1 || argc == 2;
	}

	@Override
	public SequenceType getResultType() {
		return SequenceType.atomicType((short) 348, (short) 1);
	}

	@Override
	public ResultSequence evaluate(ExprInfo info, XQueryContext context, boolean ordered, XQueryExpr[] args) {
		ResultSequence res = new SortedDistinctIterator(info, context, ordered, args);
		return res;
	}

	@Override
	public boolean isUpdating() {
		return false;
	}

}
