/*
 * Delegates a substring-after search to a collation chosen by the optional third argument, reading
 * empty arguments as "". An empty search string short-circuits to the whole first string before
 * any collation is resolved.
 */
package com.minetra.xquery.functions.string;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.Collation;
import com.minetra.xDB_10_5_11.StringValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

public class SubstringAfter extends EagerArgsFunction
{
    private static final SequenceType[] ARG_TYPES = new SequenceType[] {
	    SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3),
	    SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3),
	    SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING), };

    @Override
    public boolean acceptsArgCount(int nargs)
    {
	return nargs == 2 || nargs == 3;
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args)
    {
	String s2 = (args[1] == null) ? "" : args[1].asString();
	// With an empty search string the result is the whole first string, so ("abc", "") gives "abc"
	// and the collation argument is never resolved.
	if (s2.length() == 0)
	    return new StringValue((args[0] == null) ? "" : args[0].asString());

	String s1 = (args[0] == null) ? "" : args[0].asString();

	// With two arguments, getCollation is given a null collation argument.
	Collation collator = TypeConverter.getCollation(info, (args.length == 3) ? args[2] : null, context);

	// Both strings are non-null here, though s1 may still be "".
	String result = collator.substringAfter(s1, s2);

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
