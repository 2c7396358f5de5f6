/*
 * Evaluates a comma-separated sequence by chaining its inner expressions in order. With a single
 * inner expression, that expression is evaluated directly. Otherwise SequenceResult creates one
 * inner result at a time and moves to the next only when the current one returns null. Counts are
 * summed over the inner expressions, and the static type is folded across their types.
 */
package com.minetra.xquery;

import com.google.common.collect.Lists;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.List;

/**
 * Class for the ',' operator.
 * 
 * It concatenates the results of its inner expressions.
 */
public class SequenceExpr extends XQueryExpr {

	private final XQueryExpr[] expressions;

	public SequenceExpr(ExprInfo info, XQueryExpr[] e) {
		super(info);
		expressions = e;
	}

	@Override
	public XQueryResult createResult(XQueryContext context, boolean ordered) {
		// With one inner expression its own result is returned unchanged, so no wrapper adds a
		// delegation step per value.
		if (expressions.length == 1) {
			// Easy. Only one expression.
			return expressions[0].createResult(context, ordered);
		}
		return new SequenceResult(info, context, expressions, ordered);
	}

	/**
	 * Returns the sum of the counts of the inner expressions.
	 */
	@Override
	public long getCount(XQueryContext context) {
		long total = 0;
		for (XQueryExpr expr : expressions) {
			total += expr.getCount(context);
		}
		return total;
	}

	@Override
	public SequenceType getType() {
		// Folds the inner types left to right, starting from the first expression's type, so types
		// A, B, C become A.inferrType(B's schema type).inferrType(C's schema type). Any later
		// expression whose cardinality is not 4 sets more-possible on the folded type; the first
		// expression's cardinality is not checked.
		int i = 0;
		SequenceType t = expressions[i++].getType();

		while (i < expressions.length) {
			XQueryExpr expr = expressions[i++];
			SequenceType nextType = expr.getType();
			t = t.inferrType(nextType.getSchemaType());
			if (nextType.getCardinality() != 4) {
				t = t.setMorePossible(true);
			}
		}
		return t;
	}

	@Override
	public void traverseSubtree(ExpressionTreeVisitorIf etvn) {
		for (int eCtr = 0; expressions != null && eCtr < expressions.length; ++eCtr) {
			etvn.accept(expressions[eCtr]);
		}
	}

	@Override
	public String getStringRepresentation() {
		StringBuilder sb = new StringBuilder("(");
		for (int eCtr = 0; eCtr < expressions.length; ++eCtr) {
			if (eCtr > 0)
				sb.append(", ");
			sb.append(expressions[eCtr].getStringRepresentation());
		}
		sb.append(")");
		return sb.toString();
	}

	@Override
	public String toString() {
		if (expressions == null)
			return super.toString();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < expressions.length; ++i) {
			XQueryExpr expr = expressions[i];
			if (expr != null) {
				sb.append(expr.toString() + " ");
			}
		}
		return sb.toString();
	}

	/**
	 * Result that concatenates the results of the inner expressions.
	 */
	public static class SequenceResult extends XQueryResult {

		private final XQueryExpr[] expr;

		private int current;

		/**
		 * Result of the current inner expression.
		 */
		private XQueryResult result;

		private final boolean ordered;

		public SequenceResult(ExprInfo info, XQueryContext context, XQueryExpr[] e, boolean ordered) {
			super(info, context);
			this.expr = e;
			this.ordered = ordered;
			current = 0;
			nextResult();
		}

		@Override
		public XQueryValueIf getNext() {
			XQueryValueIf value;
			while (true) {
				// On null from the current inner result, current is advanced and the next inner
				// result is created, so empty inner results are skipped and null is returned only
				// after the last one is exhausted.
				value = result.getNext();
				if (value != null) {
					return value;
				}
				if (++current >= expr.length) {
					return null;
				}
				nextResult();
			}
		}

		@Override
		public List<? extends XQueryValueIf> getLibraryValue() {
			List<XQueryValueIf> libraryResult = null;
			// Builds fresh results for every inner expression, independent of the iteration state,
			// and any null library value makes the whole answer null; for example [a] and [b, c]
			// give [a, b, c].
			for (XQueryExpr e : expr) {
				List<? extends XQueryValueIf> libraryValue = e.createResult(context, ordered).getLibraryValue();
				if (libraryValue == null) {
					return null;
				}
				if (libraryResult == null) {
					libraryResult = Lists.newArrayList(libraryValue);
				} else {
					libraryResult.addAll(libraryValue);
				}
			}
			return libraryResult;
		}

		private void nextResult() {
			result = expr[current].createResult(context, ordered);
		}

		@Override
		public int getProperties() {
			return 0;
		}

		/**
		 * Delegates to the current inner result, which is the one that produced the last value.
		 */
		@Override
		public boolean lastValueWasUnassigned() {
			return result.lastValueWasUnassigned();
		}
	}

	@Override
	public String getElementName() {
		return "sequence";
	}
}
