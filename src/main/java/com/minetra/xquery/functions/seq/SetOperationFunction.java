/*
 * Evaluates a two-argument function by passing both unevaluated argument expressions to
 * UnionExpr.createUnion, which builds and returns the combined sequence. The signatures declare
 * two node sequences, while the result type is declared as any item sequence.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.UnionExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.LazyArgsFunction;

/**
 * Builtin XQuery declarations that implement binary operations.
 */
public class SetOperationFunction extends LazyArgsFunction {

	@Override
	public ResultSequence evaluate(ExprInfo info, QueryContext2 context, boolean mayReorder, XQueryExpr[] parameters) {
		// acceptsArgCount admits exactly two arguments, so both indexes exist.
		return UnionExpr.createUnion(info, context, mayReorder, parameters[0], parameters[1]);
	}

	@Override
	public boolean acceptsArgCount(int nargs) {
		return nargs == 2;
	}

	@Override
	public SequenceType getResultType() {
		return SequenceType.ITEM_STAR;
	}

	@Override
	public SequenceType[] getSignatures(int nargs) {
		return new SequenceType[] { SequenceType.NODE_STAR, SequenceType.NODE_STAR };
	}

	@Override
	public boolean isUpdating() {
		return false;
	}
}
