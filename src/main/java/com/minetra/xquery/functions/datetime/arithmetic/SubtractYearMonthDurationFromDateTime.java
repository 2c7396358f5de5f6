/*
 * Computes the first argument minus the second entirely inside the first value's minus, passing
 * the expression info through. The signature pairs code 337 with 345, and the declared result is
 * 337, matching the left operand.
 */
package com.minetra.xquery.functions.datetime.arithmetic;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryValueIf;

public class SubtractYearMonthDurationFromDateTime extends SimpleFunction {
	private static final SequenceType[] SIGNATURE = {
			SequenceType.atomicSingleType((short) 337),
			SequenceType.atomicSingleType((short) 345) };

	public boolean checkNargs(int nargs) {
		return nargs == 2;
	}

	public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
		return args[0].minus(info, args[1]);
	}


	/**
	 * Allocates a fresh SequenceType per call rather than reusing SIGNATURE[0], though both carry
	 * the same code.
	 */
	public SequenceType getResultType() {
		return SequenceType.atomicSingleType((short) 337);
	}


	public SequenceType[] getTypes(int argc) {
		return SIGNATURE;
	}

}
