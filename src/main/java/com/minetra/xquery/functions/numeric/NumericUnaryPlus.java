/*
 * Implements unary plus as a one-argument function that returns its operand unchanged. Its
 * declared parameter and result type use the same single atomic type code.
 */
package com.minetra.xquery.functions.numeric;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryValueIf;

//! Unary plus.
public class NumericUnaryPlus
	extends SimpleFunction {

	private static final SequenceType[] SIGNATURE = new SequenceType[] { SequenceType.atomicSingleType((short) 450)};

	public boolean checkNargs(int n) {
		return (n == 1);
	}

	public XQueryValueIf call(ExprInfo invoker, XQueryContext context, XQueryValueIf[] args) {
		// No conversion or new object is made; the same value object is handed back.
		return args[0];
	}

	public SequenceType getResultType() {
		return SequenceType.atomicSingleType((short) 450);
	}

	public SequenceType[] getTypes(int n) {
		return SIGNATURE;
	}
}
