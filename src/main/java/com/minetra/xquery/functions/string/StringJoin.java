/*
 * Joins the string values of a sequence with an optional separator; with one argument there is
 * none. invoke returns a OnceIterator whose getSingleItem reads the separator first. It then pulls
 * items from the first argument until nextItem returns null, placing the separator only between
 * items. The one-argument form has its own single-entry signature array.
 */
package com.minetra.xquery.functions.string;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.StringValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.OnceIterator;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.ArgumentCheckedFunction;

public class StringJoin extends ArgumentCheckedFunction
{

    private static final SequenceType[] ARG_TYPES = new SequenceType[] {
	    SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 1),
	    SequenceType.ATOMIC_318, };
    private static final SequenceType[] SINGLE_ARG_TYPES = new SequenceType[] {
	    SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 1), };

    @Override
    public boolean acceptsArgCount(int argc)
    {
	return (argc == 2) || (argc == 1);
    }

    @Override
    public SequenceType getResultType()
    {
	return SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING);
    }

    @Override
    protected ResultSequence invoke(final ExprInfo info, final QueryContext2 context, boolean ordered, final ResultSequence[] args)
    {
	return new OnceIterator(info, context)
	{
	    @Override
	    public XQueryValue getSingleItem()
	    {
		// The separator is the first item of the second argument. With one argument, items are
		// simply concatenated.
		final String seperator = (args.length == 1) ? "" : args[1].nextItem().asString();

		final StringBuilder sb = new StringBuilder();

		XQueryValue val = args[0].nextItem();

		// An empty sequence leaves the builder empty and gives "". Example: ("a","b","c") with ","
		// gives "a,b,c", with no trailing separator.
		if (val != null)
		{
		    sb.append(val.asString());

		    val = args[0].nextItem();

		    while (val != null)
		    {
			sb.append(seperator).append(val.asString());

			val = args[0].nextItem();
		    }
		}

		return new StringValue(sb.toString());
	    }

	};
    }

    @Override
    public SequenceType[] getSignatures(int argc)
    {
	if (argc == 1)
	{
	    return SINGLE_ARG_TYPES;
	}
	return ARG_TYPES;
    }

}
