/*
 * Applies Unicode normalization to a string with java.text.Normalizer, choosing the form from an
 * optional second argument. The form name is trimmed and matched case-insensitively against NFC,
 * NFD, NFKC and NFKD, with NFC as the default. An empty name returns the input unchanged. Any
 * other name raises FOCH0003. An empty first argument gives "".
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

import java.text.Normalizer;

public class NormalizeUnicode extends EagerArgsFunction
{
    private static final SequenceType[] ARG_TYPES = new SequenceType[] {
	    SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3),
	    SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING), };

    @Override
    public boolean acceptsArgCount(int nargs)
    {
	return nargs == 1 || nargs == 2;
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args)
    {
	if (args[0] == null)
	    return new StringValue("");

	String inval = args[0].asString();

	// Used when only one argument is given.
	String code = "NFC";
	if (args.length == 2)
	{
	    // Surrounding whitespace is ignored, so " nfkc " selects NFKC through the case-insensitive
	    // tests below.
	    code = args[1].asString().trim();
	}

	if ("".equals(code))
	{
	    // Returns the original argument value itself, with no normalization and no new
	    // StringValue.
	    return args[0];
	}

	Normalizer.Form mode;
	if ("NFC".equalsIgnoreCase(code))
	{
	    mode = Normalizer.Form.NFC;
	}
	else if ("NFD".equalsIgnoreCase(code))
	{
	    mode = Normalizer.Form.NFD;
	}
	else if ("NFKC".equalsIgnoreCase(code))
	{
	    mode = Normalizer.Form.NFKC;
	}
	else if ("NFKD".equalsIgnoreCase(code))
	{
	    mode = Normalizer.Form.NFKD;
	}
	else
	{
	    // The message quotes the name after trimming.
	    throw new MinetraXQueryErrorException(info, "FOCH0003", "Invalid normalization form \"" + code + '"');
	}

	String outval = Normalizer.normalize(inval, mode);

	return new StringValue(outval);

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
