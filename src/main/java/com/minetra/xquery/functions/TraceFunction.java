/*
 * Implements fn:trace by passing the first argument's items through unchanged while writing each
 * one, prefixed with the expression info and the label, to the trace writer taken from the
 * settings. When no writer is configured, the first argument is returned as is and the label is
 * never read.
 */
package com.minetra.xquery.functions;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.Settings;

import java.io.PrintWriter;

/**
 * Implementation of fn:trace.
 * 
 */
public class TraceFunction extends ArgumentCheckedFunction
{
	private static final SequenceType[] argTypes = new SequenceType[] { SequenceType.ITEM_STAR,
					SequenceType.ATOMIC_318 };
	@Override
	public boolean acceptsArgCount(int argc)
	{
		return argc == 2;
	}

	@Override
	public ResultSequence invoke(ExprInfo info, QueryContext2 context, boolean ordered, ResultSequence[] args)
	{
		PrintWriter stream = info.getSettings().getWriter(context, Settings.Type.TRACE_OUTPUT);
		if (stream == null)
			return args[0];
		XQueryValue label = args[1].getSingleItem();
		String outLabel = label.asString();
		ResultSequence origRes = args[0];
		// Output is lazy: an item is written only when a consumer pulls it, so items that are
		// never read are never traced.
		return new TraceIterator(context, info, stream, origRes, outLabel);
	}

	/**
	 * Wrapper result class that writes the values from the underlying result
	 * sequence to the specified PrintWriter, and passes them through.
	 */
	private static class TraceIterator extends ResultSequence
	{
		private final ResultSequence subResult;
		private final String prefix;
		private final PrintWriter debugStream;

		public TraceIterator(QueryContext2 context, ExprInfo info, PrintWriter debugStream, ResultSequence subres,
				String label)
		{
			super(info, context);
			this.debugStream = debugStream;
			this.prefix = info + label;
			this.subResult = subres;
		}

		@Override
		public XQueryValue nextItem()
		{
			XQueryValue next = this.subResult.nextItem();
			if (next != null)
			{
				// Each line is the info text and the label run together, then ':' and the item's
				// toString.
				this.debugStream.println(this.prefix + ':' + next.toString());
			}
			return next;
		}

		@Override
		public int getFlags()
		{
			return this.subResult.getFlags();
		}
	}

	@Override
	public SequenceType[] getSignatures(int argc)
	{
		return argTypes;
	}

	@Override
	public SequenceType getResultType()
	{
		return SequenceType.ITEM_STAR;
	}
	
	/**
	 * Reported as side-effecting because evaluation writes trace output.
	 */
	@Override
	public boolean isSideEffecting()
	{
		return true;
	}
}
