/*
 * Answers whether an unparsed-text read would succeed by actually performing it. evaluate wraps
 * the already evaluated href and optional encoding back into expressions and hands them to a fresh
 * UnparsedTextFunction. It reports true when that call yields an item. A
 * MinetraXQueryErrorException raised by the read becomes false. The whole resource is fetched and
 * decoded, not just probed, so a failure at any step of the read counts as unavailable.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SingleValueExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

/** Implementation of the {@literal <}tt{@literal >}fn:unparsed-text-available{@literal <}/tt{@literal >} function */
public class UnparsedTextAvailableFunction extends EagerArgsFunction {

	/** {@inheritDoc} */
	@Override
	public boolean acceptsArgCount(int argc) {
		return (argc == 1 || argc == 2);
	}

	/** {@inheritDoc} */
	@Override
	public SequenceType getResultType() {
		return SequenceType.BOOLEAN_ONE;
	}

	/**
	 * {@inheritDoc} Internal method; not intended for use in the client application.
	 */
	@Override
	protected XQueryValue evaluate(ExprInfo ec, QueryContext2 dc, XQueryValue[] args) {
		boolean result;
		try {
			UnparsedTextFunction unparsedText = new UnparsedTextFunction();
			// SingleValueExpr re-wraps plain values so that the delegate's expression-based
			// evaluate can take them. The array length follows args, which is 1 or 2.
			XQueryExpr hrefExpr = new SingleValueExpr(ec, args[0]);
			XQueryExpr encodingExpr = args.length == 2 ? new SingleValueExpr(ec, args[1]) : null;
			XQueryExpr[] exprArgs = args.length == 2 ? new XQueryExpr[] { hrefExpr, encodingExpr }
					: new XQueryExpr[] { hrefExpr };
			ResultSequence argResult = unparsedText.evaluate(ec, dc, true, exprArgs);
			MinetraXQueryValueIf value = argResult.nextItem();
			// True only when the delegated sequence yields a first item.
			result = value != null;
		} catch (MinetraXQueryErrorException e) {
			// Only MinetraXQueryErrorException maps to false; other exceptions still propagate.
			result = false;
		}
		return BooleanValue.valueOf(result);
	}

	/** {@inheritDoc} */
	@Override
	public SequenceType[] getSignatures(int argc) {
		// Any argc other than 1 gets the two-argument signature. acceptsArgCount already limits
		// calls to 1 or 2 arguments.
		return argc == 1 ? ONE_ARG_TYPES : TWO_ARG_TYPES;
	}

	private static final SequenceType[] ONE_ARG_TYPES = { SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3), };
	private static final SequenceType[] TWO_ARG_TYPES = { SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3),
			SequenceType.ATOMIC_318 };
}
