/*
 * Subtracts two values of the same declared code, 338, by calling minus on the first, with no
 * conversion before the call. The result is declared as 346, so the output type differs from both
 * inputs.
 */
package com.minetra.xquery.functions.datetime.arithmetic;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryValueIf;

public class SubtractTimes extends SimpleFunction {
	private static final SequenceType[] SIGNATURE = {
			SequenceType.atomicSingleType((short) 338),
			SequenceType.atomicSingleType((short) 338) };

	public boolean checkNargs(int nargs) {
		return nargs == 2;
	}


	public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
		return args[0].minus(info, args[1]);
	}


	public SequenceType getResultType() {
		return SequenceType.atomicSingleType((short) 346);

	}


	public SequenceType[] getTypes(int argc) {
		return SIGNATURE;
	}

}
