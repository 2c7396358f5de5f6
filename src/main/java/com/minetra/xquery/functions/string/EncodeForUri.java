/*
 * Defines a one-argument string function whose result is the first argument's string value passed
 * through TypeConverter.normalizeSpace, wrapped as a new string value; an empty argument gives the
 * empty string.
 */
package com.minetra.xquery.functions.string;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.StringValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

public class EncodeForUri extends EagerArgsFunction
{
    private static final SequenceType[] ARG_TYPES = new SequenceType[] {
	    SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3),
	    SequenceType.NODE_ONE, };

    @Override
    public boolean acceptsArgCount(int nargs)
    {
	return nargs == 1;
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args)
    {
	// A null first argument stands for an empty sequence and gives "" without calling the
	// converter.
	if (args[0] == null)
	    return new StringValue("");

	String inval = args[0].asString();

	String outval = TypeConverter.normalizeSpace(inval);

	return new StringValue(outval.toString());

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
