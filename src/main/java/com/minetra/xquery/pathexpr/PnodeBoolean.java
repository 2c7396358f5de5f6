/*
 * Predicate node that tests a general XQuery expression for a node and maps its boolean value to a
 * score of 1 or -1. Before evaluating, it binds the node, its context position and its score to
 * the optional variables the predicate declares.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.DoubleBinding;
import com.minetra.xquery.context.IntegerBinding;
import com.minetra.xquery.context.UnitBinding;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Variable;
import com.minetra.xquery.types.XQueryValueIf;

final class PnodeBoolean extends PnodeCondition {
	public PnodeBoolean(final boolean negated, final Variable nodeVar, final Variable positionVar, final Variable scoreVar, final XQueryExpr expr) {
		super((short) 5, negated, nodeVar, positionVar, scoreVar);
		this.expr = expr;
	}

	double predicateMatches(final PathExprResult result, final XQueryValueIf node, final Inode step, final int contextPosition) {
		// A variable clone of the context is taken only when some variable is to be bound;
		// otherwise the shared context is used unchanged.
		final XQueryContext context = result.getContext(),
				pContext = (getNodeVar() == null && getPositionVar() == null && getScoreVar() == null ? context : context.getVarClone());
		if (getNodeVar() != null) {
			pContext.setVar(getNodeVar(), new UnitBinding(node));
		}
		if (getPositionVar() != null) {
			// Callers that pass no step, such as the path matcher, supply the position themselves.
			final int position = (step == null ? contextPosition : step.getContextPosition(node));
			pContext.setVar(getPositionVar(), new IntegerBinding(position));
		}
		if (getScoreVar() != null) {
			pContext.setVar(getScoreVar(), new DoubleBinding(node.getScore()));
		}
		final XQueryResult subResult = getExpr().createResult(pContext, false);

		// -1 is the failure score that callers test for.
		return (subResult.getBooleanValue() ? 1 : -1);
	}

	String getTypeAsString() {
		return "boolean";
	}
}
