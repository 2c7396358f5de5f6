/*
 * Computes the sum of the two arguments by calling plus on the first with the second, passing the
 * expression info along. The first parameter and the declared result share type code 337, so the
 * output is typed like the left operand.
 */
package com.minetra.xquery.functions.datetime.arithmetic;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryValueIf;

public class AddDayTimeDurationToDateTime extends SimpleFunction {
	private static final SequenceType[] SIGNATURE = {SequenceType.atomicSingleType((short) 337),
			SequenceType.atomicSingleType((short) 346)};

	/**
	 * Returns false for every count but two, the only length the fixed two-entry signature
	 * describes.
	 */
	public boolean checkNargs(int nargs) {
		return nargs == 2;
	}


	public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
		return args[0].plus(info, args[1]);
	}


	public SequenceType getResultType() {
		return SequenceType.atomicSingleType((short) 337);
	}


	public SequenceType[] getTypes(int argc) {
		return SIGNATURE;
	}

}
