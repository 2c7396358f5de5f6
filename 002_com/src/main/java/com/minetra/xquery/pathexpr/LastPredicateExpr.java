/*
 * Evaluates a last() predicate by running the wrapped sub-expression and yielding only its final
 * item, typed as exactly one item. Evaluation is lazy: createResult only builds a
 * LastPredicateResult, and the sub-expression runs when getValue is called. In expression-tree
 * dumps the node appears as a predicate element with the condition attribute last().
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SimpleResult;
import com.minetra.xquery.UnaryExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * Expression that represents a last() predicate, e.g. in /a[last()].
 */
public class LastPredicateExpr extends UnaryExpr {

	/**
	 * Create a new LastPredicateExpr which wraps a sub-expression that results
	 * in the sequence from which we should get the last token.
	 * 
	 * @param info
	 *            Expression information
	 * @param e1
	 *            Current expression
	 */
	public LastPredicateExpr(final ExprInfo info, final XQueryExpr e1) {
		super(info, e1);
	}

	@Override
	public XQueryResult createResult(final XQueryContext context, final boolean ordered) {
		// The ordered flag is not passed on, because getValue always asks the sub-expression for
		// an ordered result, and the last item depends on sequence order.
		return new LastPredicateResult(info, context);
	}

	@Override
	public SequenceType getType() {
		return SequenceType.ITEM_ONE;
	}

	private class LastPredicateResult extends SimpleResult {

		/**
		 * Create a new LastPredicateResult.
		 * 
		 * @param info
		 *            Expression information
		 * @param context
		 *            The xquery context to use
		 */
		public LastPredicateResult(final ExprInfo info, final XQueryContext context) {
			super(info, context);
		}

		@Override
		public XQueryValueIf getValue() {
			// A new sub-result is built on every call, so calling getValue twice evaluates the
			// wrapped operand, the expr inherited from UnaryExpr, twice.
			final XQueryResult result = expr.createResult(context, true);
			return result.getLastValue();
		}

	}

	@Override
	public void addAttributes(final ExpressionTreeVisitorIf.AttributeTarget visitor) {
		super.addAttributes(visitor);
		visitor.addAttribute("condition", "last()");

	}

	@Override
	public String getElementName() {
		return "predicate";
	}

}
