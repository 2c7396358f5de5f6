/*
 * Evaluates a path expression once per context item and returns the concatenated results. Tops are
 * taken in order: firstTop, then secondTop if given, then the remaining items from rootResult. For
 * each top, createSubResult builds an index-backed result when optimize returns a plan, or a plain
 * result otherwise, optionally sorted per top. topPosition lets a constant positional predicate on
 * the root end the loop early, and getProperties derives property bits from rootResult's.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.NodeSetResult;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * XQueryResult implementation that wraps another result to be able to execute a
 * path expression for each item in the other result.
 */
final class LoopingResult extends XQueryResult {
	private final PathExpr pathExpr;
	private final XQueryResult rootResult;
	private final Predicate[] preds;
	private final boolean orderLocally;
	private final boolean ordered;
	private final XQueryContext context;
	/**
	 * One-based count of tops whose sub-result has been created; it starts at 1 for firstTop.
	 */
	private int topPosition;
	/**
	 * Used once and then set to null; after that, tops come from rootResult.
	 */
	private XQueryValueIf secondTop;
	private XQueryResult result;

	/**
	 * Construct a new LoopingResult
	 * 
	 * @param pathExpr
	 *            The path expression to apply to each token in rootResult.
	 * @param context
	 *            The context to use
	 * @param firstTop
	 *            The first top to apply the path expression to.
	 * @param secondTop
	 *            The second top to apply the path expression to.
	 * @param rootResult
	 *            The result to get tops from
	 * @param preds
	 *            The predicate array to use.
	 * @param orderLocally
	 *            Whether the result has to be ordered locally (per top node)
	 * @param ordered
	 *            Whether the result has to be document ordered in general.
	 */
	LoopingResult(final PathExpr pathExpr, final XQueryContext context, final XQueryValueIf firstTop,
			final XQueryValueIf secondTop, final XQueryResult rootResult, final Predicate[] preds,
			final boolean orderLocally, final boolean ordered) {
		super(pathExpr.getInfo(), context);
		this.pathExpr = pathExpr;
		this.secondTop = secondTop;
		this.rootResult = rootResult;
		this.preds = preds;
		this.orderLocally = orderLocally;
		this.ordered = ordered;
		this.context = context;
		topPosition = 1;
		createSubResult(firstTop);
	}

	private void createSubResult(final XQueryValueIf top) {
		if (pathExpr.getRoot().hasChild()) {
			// Only a path with steps below the root needs a node; a bare root accepts any item.
			if (!top.isNode()) {
				throw new MinetraXQueryErrorException(getInfo(), "XPTY0020",
						"Context item in path expression is not a node but a " + top.getXQueryTypeName());
			}
		}
		final IndexPlan indexPlan = pathExpr.optimize(context, top, preds, null, true);
		if (indexPlan == null) {
			result = pathExpr.createResultWithoutIndex(context, preds, top, topPosition);
		} else {
			result = new PathExprResultWithIndex(context, pathExpr, preds, indexPlan, null);
		}
		if (orderLocally) {
			result = NodeSetResult.createResult(pathExpr.getInfo(), context,
					ordered && pathExpr.getRoot().hasChild(), result);
		}
	}

	@Override
	public XQueryValueIf getNext() {
		while (true) {
			final XQueryValueIf value = result.getNext();
			if (value != null) {
				return value;
			}

			// Checked before moving to the next top. Example: a predicate value of 3 lets tops 1,
			// 2 and 3 run, and when the third is exhausted 3 >= 3 ends the loop; a value of 0
			// still lets the first top run.
			if (topPositionTooLarge()) {
				return null;
			}

			topPosition++;

			XQueryValueIf top;
			if (secondTop == null) {
				top = rootResult.getNext();
				// An exhausted rootResult ends the whole result.
				if (top == null) {
					return null;
				}
			} else {
				top = secondTop;
				secondTop = null;
			}
			createSubResult(top);
		}
	}

	private boolean topPositionTooLarge() {
		final Pnode prednode = pathExpr.getRoot().getPred();
		if (prednode != null && prednode.isPredicateNode() && prednode.isExprIndependentOfContext()
				&& !prednode.isNegated()) {
			final Predicate pred = preds[prednode.getExprId()];
			if (pred.getPredicateValue() >= 0 && topPosition >= pred.getPredicateValue()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int getProperties() {
		final int rootProperties = rootResult.getProperties();
		if (!pathExpr.getRoot().hasChild()) {
			if (isConstantNumberPredicate()) {
				return 15;
			}
			return rootProperties;
		}
		int properties = 0;
		// Example: root properties 7 with orderLocally, ordered and only child steps give 1|2|4 =
		// 7; root properties 5 with orderLocally and only child steps give 1|4 = 5.
		if (orderLocally && ((rootProperties & 7) == 7)) {
			properties |= 1;
			if (ordered) {
				properties |= 2;
			}
		}
		if (pathExpr.onlyChildren()) {
			if (orderLocally && (rootProperties & 1) != 0) {
				properties |= 1;
			}
			if ((rootProperties & 4) != 0) {
				properties |= 4;
			}
		}
		return properties;
	}

	private boolean isConstantNumberPredicate() {
		final Pnode prednode = pathExpr.getRoot().getPred();
		if (prednode.isNegated() || !prednode.isPredicateNode() || !prednode.isExprIndependentOfContext()) {
			return false;
		}
		final Predicate pred = preds[prednode.getExprId()];
		// NORMAL predicates qualify with any non-negative value; other types qualify only with a
		// value of at most 1.
		if (((PnodePredicate) prednode).getPredicateType() == PredicateExpr.PredicateType.NORMAL) {
			return pred.getPredicateValue() >= 0;
		}
		return pred.getPredicateValue() <= 1;
	}
}
