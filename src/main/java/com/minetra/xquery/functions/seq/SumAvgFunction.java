/*
 * Computes fn:sum or fn:avg, as chosen by the constructor flag, over the atomized first argument.
 * The first item fixes the running value: numbers and durations are kept, untyped atomics become
 * doubles, and any other type raises FORG0006. Each following item is added through the value's
 * own add, while a BigInteger counts the items. For avg the total is divided by that count. An
 * empty input yields an empty result for avg, 0 for one-argument sum, or the single value given as
 * sum's second argument.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.DoubleValue;
import com.minetra.xDB_10_5_11.IntegerValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ConstantResult;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.LazyArgsFunction;
import com.minetra.xquery.types.XQueryValueIf;

import java.math.BigInteger;

/**
 * Builtin XQuery declarations that implement sum and avg.
 */
public class SumAvgFunction extends LazyArgsFunction {

	private final boolean average;

	/**
	 * Create a SumAvgFunction.
	 *  
	 * @param isAvg If false, sum functionality is expected. If true, avg is
	 *            expected.
	 */
	public SumAvgFunction(boolean isAvg) {
		average = isAvg;
	}

	private String getFunctionName() {
		return average ? "fn:avg()" : "fn:sum()";
	}

	@Override
	public ResultSequence evaluate(ExprInfo info, QueryContext2 context, boolean mayReorder, XQueryExpr[] arguments) {
		// The argument is always evaluated with reordering disabled, whatever the caller allows.
		ResultSequence result = arguments[0].evaluate(context, false).atomize();

		// The first item determines the type the other items are added to.
		XQueryValue value = result.nextItem();
		// The count starts at one because the first item is already held in value. For example,
		// items 2, 4 and 6 leave n at 3 and value at 12, so avg returns 12 divided by 3.
		BigInteger n = BigInteger.ONE;
		if (value != null) {
			if (!value.isNumber()) {
				switch (value.getDataModelType()) {
				case MinetraXQueryValueIf.YEAR_MONTH_DURATION:
				case MinetraXQueryValueIf.DAY_TIME_DURATION:
					break;

				case MinetraXQueryValueIf.UNTYPED_ATOMIC:
					// Convert to double
					value = new DoubleValue(value.asDouble());
					break;

				default:
					throw new MinetraXQueryTypeException(info, "FORG0006", getFunctionName() + " invoked on illegal argument: " + value.getXQueryTypeName()
							+ " argument must support addition.");
				}
			}
			XQueryValue nextVal;
			while ((nextVal = result.nextItem()) != null) {
				n = n.add(BigInteger.ONE);
				try {
					// An item that cannot be added to the running value, such as a number after a
					// duration, is rethrown as FORG0006 with the function name in the message.
					value = value.add(info, nextVal);
				} catch (MinetraXQueryTypeException e) {
					throw new MinetraXQueryTypeException(info, "FORG0006", e, "Error in " + getFunctionName() + ": " + e.getMessage());
				}
			}
			// With a single item nothing is divided, so avg of one item returns that item
			// unchanged.
			if (average && !n.equals(BigInteger.ONE))
				return ConstantResult.create(info, context, value.divide(info, IntegerValue.create(n)));
			else
				return ConstantResult.create(info, context, value);
		} else if (average)
			return new EmptyResult(info, context);
		else if (arguments.length < 2)
			return ConstantResult.create(info, context, IntegerValue.create(0L));
		else {
			// This point is reached only for sum with an empty first argument. Here the second
			// argument is returned, and an error is raised if it holds more than one item.
			result = arguments[1].evaluate(context, false).atomize();
			XQueryValue val = result.nextItem();
			if (result.nextItem() != null)
				throw new MinetraXQueryErrorException(info, "XPTY0004", "invalid second argument to " + getFunctionName()
						+ ": should be zero or one atomic values");
			else
				return ConstantResult.create(info, context, val);
		}
	}

	@Override
	public boolean acceptsArgCount(int nargs) {
		// avg accepts only one argument, while sum also accepts a second one.
		return nargs == 1 || (!average && nargs == 2);
	}

	@Override
	public SequenceType getResultType() {
		return SequenceType.atomicSingleType(XQueryValueIf.NUMERIC);
	}

	@Override
	public SequenceType[] getSignatures(int nargs) {
		// Argument counts that acceptsArgCount rejects get a null signature array.
		if (nargs == 1)
			return new SequenceType[] { SequenceType.atomicType(MinetraXQueryValueIf.ANY_ATOMIC_TYPE, (short) 1) };
		else if (!average && nargs == 2)
			return new SequenceType[] { SequenceType.atomicType(MinetraXQueryValueIf.ANY_ATOMIC_TYPE, (short) 1), SequenceType.atomicType(MinetraXQueryValueIf.ANY_ATOMIC_TYPE,
					(short) 3) };
		else
			return null;
	}

	@Override
	public boolean isUpdating() {
		return false;
	}
}
