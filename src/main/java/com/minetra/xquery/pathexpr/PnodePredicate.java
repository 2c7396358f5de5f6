/*
 * Predicate node of a path tree that evaluates a bracketed expression for a context node and
 * reports 1.0 for a match and -1.0 otherwise. An expression that does not depend on context is
 * evaluated once per Predicate and reused. Otherwise it runs in a context that gets a cloned
 * variable scope when a node or position variable must be bound. Context-independent numeric
 * predicates become positional conditions for external optimization.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.IntegerBinding;
import com.minetra.xquery.context.UnitBinding;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Variable;
import com.minetra.xquery.types.XQueryValueIf;

public final class PnodePredicate extends PnodeCondition {

	protected ExternallyOptimizableCondition buildExternallyOptimizableConditonCore(
			XQueryContext context, Predicate[] preds,
			boolean optimizerDebugEnabled) {
		// A numeric expression that does not depend on context, such as [3], is handed to the
		// optimizer as a position test.
		if (isExprIndependentOfContext()
				&& getExpr().getType().isNumeric())
			return new ExternallyOptimizableCondition.EOPosition(getExprId(),
					getOptimizerDebugString(optimizerDebugEnabled));
		return super.buildExternallyOptimizableConditonCore(context, preds,
				optimizerDebugEnabled);
	}

	public PnodePredicate(boolean negated, Variable nodeVar,
			Variable positionVar, XQueryExpr expr,
			PredicateExpr.PredicateType predicateType) {
		super((short) 4, negated, nodeVar, positionVar, null);
		this.predicateType = predicateType;
		this.expr = expr;
	}

	boolean isPredicateNode() {
		return true;
	}

	// A normal predicate without a node variable uses the position unless
	// its expression is boolean
	protected boolean mayUsePosition() {
		// A normal predicate without a node variable whose expression is boolean, such as [@x =
		// 1], cannot be positional; a numeric or untyped expression might be.
		if (getPredicateType() == PredicateExpr.PredicateType.NORMAL
				&& getNodeVar() == null) {
			return !getExpr().getType().isBoolean();
		}
		return true;
	}

	protected boolean isIndependentOfContext() {
		return getNodeVar() == null && getPositionVar() == null;
	}

	double predicateMatches(PathExprResult result, XQueryValueIf node,
			Inode step, int contextPosition) {
		int value;

		boolean match;
		Predicate pred = getPredicate(result);
		if (isExprIndependentOfContext())
			value = pred.getPredicateValue();
		else {
			XQueryContext context = result.getContext();

			XQueryContext pContext;
			// The context is cloned only when a variable must be bound, so those bindings do not
			// reach the caller's context.
			if (getNodeVar() == null && getPositionVar() == null)
				pContext = context;
			else
				pContext = context.getVarClone();
			if (getNodeVar() != null)
				pContext.setVar(getNodeVar(), new UnitBinding(node));
			if (getPositionVar() != null) {
				// The position comes from the plan step when one is given, otherwise from the
				// caller's contextPosition.
				int position = step == null ? contextPosition : step
						.getContextPosition(node);
				pContext.setVar(getPositionVar(), new IntegerBinding(position));
			}

			XQueryResult subResult = getExpr().createResult(pContext, false);
			value = subResult.getPredicateValue(predicateType);
		}
		// A value of -1 means a match regardless of position and is expected only for normal
		// predicates, and 0 means no match. Any other value is a position: without a step, a
		// normal predicate needs equality and other types need value >= contextPosition, so value
		// 3 at position 2 fails for a normal predicate and matches for the others.
		if (value == -1) {
			assert predicateType == PredicateExpr.PredicateType.NORMAL;
			match = true;
		} else if (value == 0)
			match = false;
		else if (step == null) {
			if (predicateType == PredicateExpr.PredicateType.NORMAL)
				match = value == contextPosition;
			else
				match = value >= contextPosition;
		} else
			match = step.matchContextPosition(node, value, predicateType);
		return match ? 1.0d : -1.0d;
	}

	String getTypeAsString() {
		return "predicate";
	}

	PredicateExpr.PredicateType getPredicateType() {
		return predicateType;
	}

	private final PredicateExpr.PredicateType predicateType;

}
