package com.minetra.xDB_10_3_0;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryStrings;
import com.minetra.xquery.context.XQueryContext;

/**
 * Compares two single values of one type using the context's default collation. operation is 0 for
 * equal, 1 for greater than, 2 for less than.
 */
public class ComparisonFunction extends EagerBuiltinFunction {

	private final SequenceType signature[];
	private final short operation;

	/**
	 * @param operation
	 *            0 for equal, 1 for greater than, 2 for less than
	 * @param valueType
	 *            the type
	 */
	public ComparisonFunction(final short operation, final short valueType) {

		this.operation = operation;
		final SequenceType arg = SequenceType.atomicSingleType(valueType);
		// Both arguments share one type, and the same array is returned for any arity.
		this.signature = new SequenceType[] { arg, arg };
	}

	@Override
	public com.minetra.xDB_10_3_0.Item compute(final ExprInfo cc, final XQueryContext ctx, final com.minetra.xDB_10_3_0.Item[] args) {
		final Collation collation = XQueryStrings.getCollation(cc, (String) null, ctx);
		// Only the sign of cmp matters.
		final int cmp = args[0].compare(args[1], collation);
		final boolean res;
		switch (this.operation) {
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
		return BooleanValue.fromBoolean(res);
	}

	@Override
	public SequenceType[] getArgumentTypes(final int nargs) {
		return this.signature;
	}

	@Override
	public boolean acceptsArity(final int arity) {
		return arity == 2;
	}

	@Override
	public SequenceType getResultType() {
		return SequenceType.BOOLEAN_ONE;
	}
}
