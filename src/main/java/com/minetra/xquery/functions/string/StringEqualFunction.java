/*
 * Compares two strings char by char with String.equals, without a collation and with case
 * mattering. The result is null when either argument is empty.
 */
package com.minetra.xquery.functions.string;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.BooleanValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

/**
 * Compares two strings for exact equality.
 */
public class StringEqualFunction extends EagerArgsFunction {
    private final static SequenceType[] ARG_TYPES = {
        SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3),
        SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3)};

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
		// Either empty sequence gives null rather than false.
		if (args[0] == null || args[1] == null) {
			return null;
		}
		
		String s1 = args[0].asString();
		String s2 = args[1].asString();

		// Case and exact chars both count, so "A" and "a" compare false.
		boolean result = s1.equals(s2);
		return BooleanValue.valueOf(result);
	}

	@Override
	public boolean acceptsArgCount(int argc) {
		return argc == 2;
	}

	@Override
	public SequenceType getResultType() {
		return SequenceType.atomicSingleType(MinetraXQueryValueIf.BOOLEAN);
	}

    @Override
	public SequenceType[] getSignatures(int argc) {
		return ARG_TYPES;
	}
}
