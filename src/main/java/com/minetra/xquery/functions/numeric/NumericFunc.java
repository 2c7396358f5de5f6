/*
 * Implements absolute value, floor, ceiling, round and round-half-to-even, chosen by an op code
 * fixed at construction. call turns the first argument into a number and delegates to the matching
 * method on that number. Only ROUND_HALF_TO_EVEN also accepts a second argument, which is passed
 * on as an integer precision.
 */
package com.minetra.xquery.functions.numeric;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryNumberValue;
import com.minetra.xquery.types.XQueryValueIf;

//! Functions fn:abs, fn:ceiling, fn:floor, fn:round and fn:round-half-to-even.
public class NumericFunc
	extends SimpleFunction {

	private static final SequenceType[] SIGNATURE_ONE = new SequenceType[] { SequenceType.atomicType((short) 450, (short) 3)};
	/**
	 * The extra second parameter exists only for the two-argument form of round-half-to-even.
	 */
	private static final SequenceType[] SIGNATURE_TWO =
		new SequenceType[] { SequenceType.atomicType((short) 450, (short) 3), SequenceType.atomicType((short) 450, (short) 0)};
	public static final short ABS = 0;
	public static final short FLOOR = 1;
	public static final short CEILING = 2;
	public static final short ROUND = 3;
	public static final short ROUND_HALF_TO_EVEN = 4;

	private final short op;

	public NumericFunc(short op) {
		this.op = op;
	}

	public boolean checkNargs(int n) {
		// Every op allows one argument, and only ROUND_HALF_TO_EVEN also allows two.
		return (n == 1) || ((op == ROUND_HALF_TO_EVEN) && (n == 2));
	}

	public XQueryValueIf call(ExprInfo invoker, XQueryContext context, XQueryValueIf[] args) {
		// A null first argument stands for the empty sequence and is returned as null, before any
		// conversion or dispatch.
		if (args[0] == null) {
			return null;
		}
		XQueryNumberValue value1 = args[0].asNumber();
		switch (op) {
			case ABS :
				return value1.absoluteValue();
			case FLOOR :
				return value1.floor();
			case CEILING :
				return value1.ceiling();
			case ROUND :
				return value1.round();
			case ROUND_HALF_TO_EVEN :
				// The number of arguments picks the overload. With two arguments, an empty
				// precision is an XPTY0004 error rather than falling back to the one-argument
				// form.
				if (args.length == 1) {
					return value1.roundHalfToEven();
				}
				if (args[1] == null) {
					throw new MinetraXQueryErrorException(invoker, "XPTY0004", "empty second argument to round-half-to-even");
				}
				return value1.roundHalfToEven(args[1].asInteger());
			default :
				throw new MinetraXQueryInternalException(invoker, "Unexpected numeric operator " + op);
		}
	}

	public SequenceType getResultType() {
		return SequenceType.atomicSingleType((short) 450);
	}

	public SequenceType[] getTypes(int n) {
		// SIGNATURE_TWO is returned only when n is 2 and op is ROUND or ROUND_HALF_TO_EVEN. Every
		// other case gets SIGNATURE_ONE.
		return ((op == ROUND) || (op == ROUND_HALF_TO_EVEN)) ? (n == 2 ? SIGNATURE_TWO : SIGNATURE_ONE) : SIGNATURE_ONE;
	}

}
