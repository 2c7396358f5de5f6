package com.minetra.xquery.functions.seq;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.ArgumentCheckedFunction;

/**
 * Builtin XQuery function to return all but the first element from a
 * sequence.
 */
public class TailFunction extends ArgumentCheckedFunction {

	@Override
	public boolean acceptsArgCount(int nargs) {
		return nargs == 1;
	}

	@Override
	public SequenceType getResultType() {
		return SequenceType.ITEM_STAR;
	}

	@Override
	public SequenceType[] getSignatures(int nargs) {
		// The same array is returned for every argument count.
		return argTypes;
	}

	/**
	 * The SequenceTypes for the arguments of this function.
	 * 
	 * @see BuiltinFunction#getSignatures(int nargs)
	 */
	private static final SequenceType[] argTypes = { SequenceType.ITEM_STAR };

	@Override
	protected ResultSequence invoke(ExprInfo info, QueryContext2 context, boolean mayReorder, ResultSequence[] params) {
		// Positions count from 1, so skipping to position 2 drops exactly the first item.
		return params[0].skipTo(2L);
	}
}
