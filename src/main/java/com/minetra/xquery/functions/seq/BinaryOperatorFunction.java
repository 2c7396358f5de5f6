/*
 * Implements a two-operand builtin by passing both operand expressions, still unevaluated, to a
 * range iterator, and declares its result as integers.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.RangeExpr;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.LazyArgsFunction;

/**
 * Builtin XQuery declarations that implement binary operations.
 */
public class BinaryOperatorFunction extends LazyArgsFunction {
	@Override
	public ResultSequence evaluate(ExprInfo info, QueryContext2 context, boolean mayReorder, XQueryExpr[] parameters) {
		// Both operands are passed unevaluated, and the range iterator decides when to evaluate
		// them.
		return new RangeExpr.RangeIterator(info, context, parameters[0], parameters[1]);
	}

	@Override
	public boolean acceptsArgCount(int nargs) {
		// Exactly two arguments are accepted, which is what lets evaluate read parameters[0] and
		// parameters[1] without checking the array length.
		return nargs == 2;
	}

	@Override
	public SequenceType getResultType() {
		return SequenceType.atomicType(MinetraXQueryValueIf.INTEGER, (short) 2);
	}

	/**
	 * One single-integer signature per operand, in the same order that evaluate hands the operands
	 * to the range iterator.
	 */
	@Override
	public SequenceType[] getSignatures(int nargs) {
		// $expr1 to $expr2
		return new SequenceType[] { SequenceType.atomicSingleType(MinetraXQueryValueIf.INTEGER), SequenceType.atomicSingleType(MinetraXQueryValueIf.INTEGER) };
	}

	@Override
	public boolean isUpdating() {
		return false;
	}
}
