/*
 * Implements the binary arithmetic operators as a two-argument function. The op code fixed at
 * construction picks which method of the first operand to call, and the second operand is passed
 * to it, so the arithmetic itself is done inside the value classes. The type code given at
 * construction sets both operand types and the result type.
 */
package com.minetra.xquery.functions.numeric;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryValueIf;

//! A function that performs the XPath arithmetic operators.
public class NumericArithmeticOp
	extends SimpleFunction {

	/**
	 * Operator codes for the constructor. call switches on exactly these values, and any other
	 * short makes it throw an internal exception.
	 */
	public static final short ADD = 0;
	public static final short SUBTRACT = 1;
	public static final short MULTIPLY = 2;
	public static final short DIVIDE = 3;
	public static final short IDIV = 4;
	public static final short MOD = 5;

	private short op;
	private final short type;
	/**
	 * Built once in the constructor and returned for every argument position, so both operands are
	 * declared with the same atomic single type.
	 */
	private SequenceType[] signature;

	public NumericArithmeticOp(short op, short type) {
		this.op = op;
		this.type = type;
		signature = new SequenceType[] {
			SequenceType.atomicSingleType(type),
			SequenceType.atomicSingleType(type)
		};
	}

	public boolean checkNargs(int n) {
		return n == 2;
	}

	public XQueryValueIf call(
	ExprInfo invoker,
	XQueryContext context,
	XQueryValueIf[] args) {
		XQueryValueIf value1 = args[0];
		XQueryValueIf value2 = args[1];
		// The operand order matters for SUBTRACT, DIVIDE, IDIV and MOD: value1 is always the
		// left-hand side.
		switch (op) {
			case ADD :
				return value1.plus(invoker, value2);
			case SUBTRACT :
				return value1.minus(invoker, value2);
			case MULTIPLY :
				return value1.multiply(invoker, value2);
			case DIVIDE :
				return value1.div(invoker, value2);
			case IDIV :
				return value1.idiv(invoker, value2);
			case MOD :
				return value1.mod(invoker, value2);
			default :
				throw new MinetraXQueryInternalException(invoker, "Unexpected numeric arithmetic operator " + op);
		}
	}

	public SequenceType getResultType() {
		return SequenceType.atomicSingleType(type);
	}

	/**
	 * Ignores n, because checkNargs admits only two arguments and both share one signature.
	 */
	public SequenceType[] getTypes(int n) {
		return signature;
	}

}
