/*
 * Implements a two-argument function that repeats a string a given number of times and returns the
 * concatenation as one string. The count comes from a numeric argument converted with asInt, is
 * checked to be non-negative, and then drives a simple append loop.
 */
package com.minetra.xquery.functions.string;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.StringValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;
import com.minetra.xquery.types.XQueryValueIf;

public class StringPad extends EagerArgsFunction
{
    private static final SequenceType[] ARG_TYPES = new SequenceType[] {
	    SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3),
	    SequenceType.atomicSingleType(XQueryValueIf.NUMERIC), };

    @Override
    public boolean acceptsArgCount(int nargs)
    {
	return nargs == 2;
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args)
    {

	String padString = args[0].asString();
	// The count is read after the string, and a negative value is rejected below before any
	// building starts.
	int padCount = args[1].asInt();

	// A negative count is an error. A count of zero gives the empty string.
	if (padCount < 0)
	{
	    // The error is raised with no error code, only a message that quotes the rejected count,
	    // such as -2.
	    throw new MinetraXQueryErrorException(info, null, "Negative count (" + padCount + ") in call to string-pad");
	}

	StringBuilder result = new StringBuilder();

	// The string is repeated padCount times: "ab" with 3 gives "ababab".
	for (int i = 0; i < padCount; i++)
	{
	    result.append(padString);
	}

	return new StringValue(result.toString());

    }

    @Override
    public SequenceType getResultType()
    {
	return SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING);
    }

    @Override
    public SequenceType[] getSignatures(int argc)
    {
	return ARG_TYPES;
    }

}
