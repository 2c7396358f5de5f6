package com.minetra.xquery.functions.seq;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.BooleanValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

/**
 * Builtin XQuery function to return true if an input value is not equal to
 * false, and false if it is.
 */
public class BooleanFunction extends EagerArgsFunction {

	@Override
	public boolean acceptsArgCount(int nargs) {
		return nargs == 1;
	}

	@Override
	public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] values) {
		// The result comes from asBoolean on the single evaluated argument.
		return BooleanValue.valueOf(values[0].asBoolean());
	}

	@Override
	public SequenceType getResultType() {
		return SequenceType.atomicType(MinetraXQueryValueIf.BOOLEAN, (short) 3);
	}

	@Override
	public SequenceType[] getSignatures(int nargs) {
		return argTypes;
	}

	/**
	 * The sequence types of the parameters for this function.
	 * 
	 * @see BuiltinFunction#getSignatures(int nargs)
	 */
	private static final SequenceType[] argTypes = { SequenceType.atomicType(MinetraXQueryValueIf.ANY_ATOMIC_TYPE, (short) 3) };
}
