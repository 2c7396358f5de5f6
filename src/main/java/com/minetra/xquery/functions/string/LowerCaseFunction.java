/*
 * Lower-cases a string using English locale rules and returns the empty string for an empty
 * sequence.
 */
package com.minetra.xquery.functions.string;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.StringValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

import java.util.Locale;

/**
 * Implementation of fn:lower-case function
 */
public class LowerCaseFunction extends EagerArgsFunction {
	private final static SequenceType[] ARG_TYPES = {SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3)};

    @Override
    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

	@Override
	public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
		// Because shortCircuitsOnEmpty is false, an empty argument reaches this point as null and
		// produces "" rather than an empty result.
		if (args[0] == null) {
			return new StringValue("");
		}
		// The fixed Locale.ENGLISH keeps results independent of the default locale, for example
		// Turkish rules that would map 'I' to a dotless i.
		return new StringValue(args[0].asString().toLowerCase(Locale.ENGLISH));
	}

	@Override
	public boolean shortCircuitsOnEmpty() {
		return false;
	}

	@Override
	public SequenceType getResultType() {
        return SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING);
    }

    @Override
    public SequenceType[] getSignatures(int argc) {
    	return ARG_TYPES;
    }
}
