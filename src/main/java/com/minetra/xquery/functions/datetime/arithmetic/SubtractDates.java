/*
 * Converts each argument with asDate and returns what the first one's minus gives for the second.
 * Both parameters use code 339 and the declared result uses 346, so the output is declared with a
 * different type from the inputs.
 */
package com.minetra.xquery.functions.datetime.arithmetic;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.datetime.XQueryDateValue;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryValueIf;

public class SubtractDates extends SimpleFunction {
	private static final SequenceType[] SIGNATURE = {
			SequenceType.atomicSingleType((short) 339),
			SequenceType.atomicSingleType((short) 339) };

	public boolean checkNargs(int nargs) {
		return nargs == 2;
	}


	public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
		// Applies asDate to both arguments before subtracting, so minus is invoked on an
		// XQueryDateValue receiver with an XQueryDateValue operand.
		XQueryDateValue v1 = args[0].asDate();
		XQueryDateValue v2 = args[1].asDate();
		return v1.minus(info, v2);
	}


	public SequenceType getResultType() {
		return SequenceType.atomicSingleType((short) 346);
	}


	public SequenceType[] getTypes(int argc) {
		return SIGNATURE;
	}
}
