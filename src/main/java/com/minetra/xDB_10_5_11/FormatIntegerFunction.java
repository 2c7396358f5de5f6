/*
 * Declares the argument and result types for a two- or three-argument integer-formatting function:
 * an integer value, one picture string, and an optional further string. The evaluator does not
 * format anything.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

public class FormatIntegerFunction extends EagerArgsFunction {
	/**
	 * The three-argument table repeats these two entries and then adds one string entry.
	 */
	private final static SequenceType[] twoArgumentTypes = { SequenceType.atomicType(MinetraXQueryValueIf.INTEGER, (short) 3), SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING) };

	private final static SequenceType[] threeArgumentTypes = { SequenceType.atomicType(MinetraXQueryValueIf.INTEGER, (short) 3), SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING),
			SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3) };

	@Override
	public boolean acceptsArgCount(int argc) {
		return argc == 2 || argc == 3;
	}

	@Override
	public SequenceType getResultType() {
		return SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING);
	}

	@Override
	protected XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue args[]) {
		throw new MinetraXQueryErrorException(info, "XPST0017", "XQuery 3.0 function fn:format-integer not yet supported");
	}

	@Override
	public SequenceType[] getSignatures(int argc) {
		// Any count other than 2 gets the three-argument table, so this relies on acceptsArgCount
		// having already limited argc to 2 or 3.
		return argc == 2 ? twoArgumentTypes : threeArgumentTypes;
	}
}
