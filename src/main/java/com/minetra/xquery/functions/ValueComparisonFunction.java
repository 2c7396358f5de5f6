/*
 * Builtin for equal, greater-than and less-than on one atomic type. The arguments arrive already
 * evaluated from EagerArgsFunction. evaluate gets a signed comparison, from
 * TypeConverter.compareDateTimes when dateTime is set and otherwise from compareValues with the
 * collation, and the operation code picks which sign means true.
 */
package com.minetra.xquery.functions;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xDB_10_5_11.BooleanValue;
import com.minetra.xDB_10_5_11.Collation;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.context.QueryContext2;

/**
 * Compares two single values of one type using the context's default collation. operation is 0 for
 * equal, 1 for greater than, 2 for less than.
 */
public class ValueComparisonFunction extends EagerArgsFunction {

	/**
	 * One array is shared by every getSignatures call, so callers must not change its entries.
	 */
	private final SequenceType signature[];
	private final short operation;
	/**
	 * true for the date and time types, whose values are compared with the implicit timezone
	 * filled in where only one side has a timezone.
	 */
	private final boolean dateTime;

	/**
	 * @param operation
	 *            0 for equal, 1 for greater than, 2 for less than
	 * @param valueType
	 *            the type
	 */
	public ValueComparisonFunction(final short operation, final short valueType) {

		// This delegates with dateTime false, so values are compared through compareValues with
		// the collation.
		this(operation, valueType, false);
	}

	/**
	 * @param operation
	 *            0 for equal, 1 for greater than, 2 for less than
	 * @param valueType
	 *            the type
	 * @param dateTime
	 *            true for the date and time types
	 */
	public ValueComparisonFunction(final short operation, final short valueType, final boolean dateTime) {

		this.operation = operation;
		this.dateTime = dateTime;
		final SequenceType arg = SequenceType.atomicSingleType(valueType);
		// Both arguments share one type, and the same array is returned for any arity.
		this.signature = new SequenceType[] { arg, arg };
	}

	@Override
	public XQueryValue evaluate(final ExprInfo cc, final QueryContext2 ctx, final XQueryValue[] args) {
		// A null name asks for the default collation. It is fetched even for date-time
		// comparisons, which do not use it.
		final Collation collation = TypeConverter.getCollationByName(cc, (String) null, ctx);
		// Only the sign of cmp matters.
		final int cmp = this.dateTime ? TypeConverter.compareDateTimes(ctx, cc, args[0], args[1]) : args[0].compareValues(args[1], collation);
		final boolean res;
		switch (this.operation) {
		// With arguments 3 and 5, cmp is negative, so operation 2 yields true while operations 0
		// and 1 yield false.
		case 0:
			res = cmp == 0;
			break;
		case 1:
			res = cmp > 0;
			break;
		case 2:
			res = cmp < 0;
			break;
		default:
			// An unknown operation code is accepted by the constructor and fails only when called.
			throw new MinetraXQueryInternalException(cc, "Unexpected operation type in comparison function " + this.operation);
		}
		return BooleanValue.valueOf(res);
	}

	@Override
	public SequenceType[] getSignatures(final int nargs) {
		// The same two-entry array is returned for any nargs; acceptsArgCount limits calls to two
		// arguments.
		return this.signature;
	}

	@Override
	public boolean acceptsArgCount(final int arity) {
		return arity == 2;
	}

	@Override
	public SequenceType getResultType() {
		return SequenceType.BOOLEAN_ONE;
	}
}
