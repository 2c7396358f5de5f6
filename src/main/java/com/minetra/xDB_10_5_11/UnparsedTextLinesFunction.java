/*
 * Reads a text resource and returns it line by line. invoke takes the first item of each argument
 * result and delegates the fetch and decoding to UnparsedTextFunction. It then wraps the resulting
 * string in LineTokenizerIterator, which hands out one string value per nextItem call. Errors from
 * the read propagate unchanged, unlike in the availability check.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SingleValueExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.ArgumentCheckedFunction;

import java.util.Iterator;

/** Implementation of the {@literal <}tt{@literal >}fn:unparsed-text-lines{@literal <}/tt{@literal >} function */
public class UnparsedTextLinesFunction extends ArgumentCheckedFunction {

	/** {@inheritDoc} */
	@Override
	public boolean acceptsArgCount(int argc) {
		return (argc == 1 || argc == 2);
	}

	/** {@inheritDoc} */
	@Override
	public SequenceType getResultType() {
		return SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 1);
	}

	/**
	 * {@inheritDoc} Internal method; not intended for use in the client application.
	 */
	@Override
	protected ResultSequence invoke(ExprInfo ec, QueryContext2 dc, boolean mustClose,
			ResultSequence[] argResults) {
		UnparsedTextFunction unparsedText = new UnparsedTextFunction();
		// Only the first item of each argument sequence is used. Any further items are not read.
		XQueryExpr hrefExpr = new SingleValueExpr(ec, argResults[0].nextItem());
		XQueryExpr encodingExpr = argResults.length == 2 ? new SingleValueExpr(ec, argResults[1].nextItem()) : null;
		XQueryExpr[] exprArgs = argResults.length == 2 ? new XQueryExpr[] { hrefExpr, encodingExpr }
				: new XQueryExpr[] { hrefExpr };
		// The delegate runs its own argument checks, encoding selection and decoding, so its error
		// codes reach the caller directly.
		ResultSequence argResult = unparsedText.evaluate(ec, dc, true, exprArgs);
		MinetraXQueryValueIf value = argResult.nextItem();
		// The whole text is decoded before any line is produced. Only the splitting into lines is
		// lazy.
		String text = value.asString();
		return new LineTokenizerIterator(ec, dc, text);
	}

	/** {@inheritDoc} */
	@Override
	public SequenceType[] getSignatures(int argc) {
		// An argc other than 1 gets the two-argument signature.
		return argc == 1 ? ONE_ARG_TYPES : TWO_ARG_TYPES;
	}

	/**
	 * A ResultSequence over the lines of one string. It holds a single forward-only iterator, so
	 * the lines can be read only once.
	 */
	private static class LineTokenizerIterator extends ResultSequence {
		private final Iterator<String> lines;

		public LineTokenizerIterator(ExprInfo info, QueryContext2 context, String text) {
			super(info, context);
			// "\r\n", "\r" and "\n" each end a line, and empty lines are kept as empty strings.
			// Example: "a\r\n\r\nb" yields "a", "" and "b".
			lines = text.lines().iterator();
		}

		/** {@inheritDoc} */
		@Override
		public XQueryValue nextItem() {
			// Each call advances the iterator once. After the last line, every further call
			// returns null.
			return lines.hasNext() ? new StringValue(lines.next()) : null;
		}

		/** {@inheritDoc} */
		@Override
		public int getFlags() {
			// No flags are reported for this sequence.
			return 0;
		}
	}

	private static final SequenceType[] ONE_ARG_TYPES = { SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3), };
	private static final SequenceType[] TWO_ARG_TYPES = { SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3),
			SequenceType.ATOMIC_318 };
}
