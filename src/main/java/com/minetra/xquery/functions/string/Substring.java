/*
 * Extracts a substring by 1-based, rounded positions counted in Unicode code points rather than
 * UTF-16 chars. evaluate maps NaN arguments to "" and turns the rounded start into a 0-based code
 * point index. It then converts start and end with offsetByCodePoints before calling
 * String.substring. A start before the string, or a length running past its end, is clipped to the
 * string bounds.
 */
package com.minetra.xquery.functions.string;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.AtomicValue;
import com.minetra.xDB_10_5_11.StringValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

public class Substring extends EagerArgsFunction
{
    private static final SequenceType[] ARG_TYPES = new SequenceType[] {
	    SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3),
	    SequenceType.atomicSingleType(MinetraXQueryValueIf.DOUBLE), SequenceType.atomicSingleType(MinetraXQueryValueIf.DOUBLE), };

    @Override
    public boolean acceptsArgCount(int nargs)
    {
	return (nargs == 2) || (nargs == 3);
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args)
    {
	if (args[0] == null)
	    return new StringValue("");
	String string = args[0].asString();
	// All position arithmetic uses this code point count; UTF-16 indexes are computed only for
	// slicing.
	int length32 = string.codePointCount(0, string.length());
	AtomicValue arg1 = args[1].toNumericValue();
	if (arg1.isNaN() || ((args.length == 3) && (args[2].toNumericValue().isNaN())))
	{
	    return new StringValue("");
	}

	if (arg1.isNegativeInfinity() && (args.length == 3) && (args[2].toNumericValue().isPositiveInfinity()))
	{
	    return new StringValue("");
	}

	// Rounds, then shifts to 0-based: a start of 1.5 rounds to 2 and gives index 1.
	int start32 = arg1.isNegativeInfinity() ? 0 : arg1.round().toNumericValue().ceilingIntValue() - 1;

	String result;

	if (start32 >= length32)
	{
	    result = "";
	}
	else
	{
	    // A start at or below zero begins the slice at the first character.
	    final int start16 = start32 <= 0 ? 0 : string.offsetByCodePoints(0, start32);
	    if (args.length == 3)
	    {
		// Summed as long so that a large length cannot wrap. Example: ("12345", -3, 5) gives
		// start32 -4 and end32 1, so the result is "1"; ("metadata", 4, 3) gives 3 and 6, so the
		// result is "ada".
		long end32 = (long) start32 + args[2].toNumericValue().round().toNumericValue().ceilingIntValue();
		if (end32 <= 0 || end32 <= start32)
		{
		    result = "";
		}
		else if (end32 < length32)
		{
		    final int end16 = string.offsetByCodePoints(0, (int) end32);
		    result = string.substring(start16, end16);
		}
		else
		{
		    result = string.substring(start16);
		}
	    }
	    else
	    {
		result = string.substring(start16);
	    }
	}

	return new StringValue(result);
    }

    @Override
    public boolean shortCircuitsOnEmpty()
    {
	return false;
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
