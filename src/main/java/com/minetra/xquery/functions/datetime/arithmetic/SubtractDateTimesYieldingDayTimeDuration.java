/*
 * Converts both arguments with asDateTime and returns the left one's minus applied to the right.
 * The result is declared with code 346, while both parameters carry 337, so the output type
 * differs from the inputs.
 */
package com.minetra.xquery.functions.datetime.arithmetic;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.datetime.XQueryDateTimeValue;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryValueIf;

public class SubtractDateTimesYieldingDayTimeDuration extends SimpleFunction {
	private static final SequenceType[] SIGNATURE = {
			SequenceType.atomicSingleType((short) 337),
			SequenceType.atomicSingleType((short) 337) };

	public boolean checkNargs(int nargs) {
		return nargs == 2;
	}


	public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
		// args[0] is the receiver of minus and args[1] its operand, so swapping the arguments
		// changes which value the subtraction starts from.
		XQueryDateTimeValue v1 = args[0].asDateTime();
		XQueryDateTimeValue v2 = args[1].asDateTime();
		return v1.minus(info, v2);
	}



	public SequenceType getResultType() {
		return SequenceType.atomicSingleType((short) 346);
	}


	public SequenceType[] getTypes(int argc) {
		return SIGNATURE;
	}

}
