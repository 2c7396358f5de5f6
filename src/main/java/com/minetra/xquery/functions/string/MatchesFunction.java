/*
 * Reports whether a regular expression finds a match anywhere in a string. The pattern is compiled
 * with the optional flags, and a single find decides the result.
 */
package com.minetra.xquery.functions.string;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.BooleanValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchesFunction extends EagerArgsFunction {
	/**
	 * The regex and flags must each be exactly one string, while the input string may be empty.
	 */
	private final static SequenceType[] ARG_TYPES = {SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3), SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING), SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING)};

	@Override
	public boolean acceptsArgCount(int nargs) {
		return (nargs == 2 || nargs == 3);
	}

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
    	// An empty sequence becomes "", so a pattern that can match the empty string still returns
    	// true.
    	String string = (args[0] == null ? "" : args[0].asString());
    	String regex = args[1].asString();
    	String flags = "";
        if (args.length == 3) {
        	flags = args[2].asString();
        }

        Pattern pattern = RegexSupport.compile(info, regex, flags);
        Matcher matcher = pattern.matcher(string);
        // find rather than matches means a partial match is enough: "b" against "abc" is true.
        return BooleanValue.valueOf(matcher.find());
    }

	@Override
	public boolean shortCircuitsOnEmpty() {
		return false;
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
