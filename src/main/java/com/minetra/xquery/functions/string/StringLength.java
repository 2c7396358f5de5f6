/*
 * Implements a one-argument function that returns the length of a string as an integer count of
 * Unicode code points. The argument is converted with asString, and a null argument, which is how
 * an empty sequence arrives here, is handled inside evaluate rather than skipped, so each call
 * yields one integer.
 */
package com.minetra.xquery.functions.string;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.IntegerValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

public class StringLength extends EagerArgsFunction
{
    /**
     * Shared by every call; getSignatures returns it whatever the argument count.
     */
    private static final SequenceType[] ARG_TYPES = new SequenceType[] {
	    SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3), };

    @Override
    public boolean acceptsArgCount(int nargs)
    {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args)
    {
        // An empty-sequence argument gives 0.
        if (args[0] == null)
        {
            return IntegerValue.create(0L);
        }

        String value = args[0].asString();
        // Counts code points, not UTF-16 units: "a" followed by U+1D11E gives 2, although
        // String.length() is 3.
        int result = value.codePointCount(0, value.length());

        // codePointCount never exceeds the string length, so the int result cannot overflow before
        // it is passed on.
        return IntegerValue.create(result);
    }

    @Override
    public boolean shortCircuitsOnEmpty()
    {
        return false;
    }

    @Override
    public SequenceType getResultType()
    {
        return SequenceType.atomicSingleType(MinetraXQueryValueIf.INTEGER);
    }

    @Override
    public SequenceType[] getSignatures(int argc)
    {
        return ARG_TYPES;
    }

}
