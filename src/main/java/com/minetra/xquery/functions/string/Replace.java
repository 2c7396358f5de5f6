/*
 * Implements a three- or four-argument regular-expression replace. evaluate reads the optional
 * flags and treats an empty input as "". The static replace then compiles the expression through
 * RegexSupport and rejects any expression that matches the empty string. It rewrites the
 * replacement's group references against the pattern's group count and applies Matcher.replaceAll.
 * Failures here surface as FORX0003 or FORX0004, on top of the FORX0001 and FORX0002 raised while
 * compiling.
 */
package com.minetra.xquery.functions.string;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.StringValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Replace extends EagerArgsFunction
{
    private static final SequenceType[] ARG_TYPES = new SequenceType[] {
	    SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3),
	    SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING), SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING),
	    SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING), };

    @Override
    public boolean acceptsArgCount(int nargs)
    {
	return (nargs == 4) || (nargs == 3);
    }

    @Override
    protected XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args)
    {
	String flags = "";
	if (args.length == 4)
	{
	    // With three arguments the flags stay empty, so RegexSupport sets only UNICODE_CASE.
	    flags = args[3].asString();
	}
	String src = (args[0] == null) ? "" : args[0].asString();
	return new StringValue(replace(info, src, args[1].asString(), args[2].asString(), flags));
    }

    /**
     * Evaluates the replace function on the given arguments.
     * 
     * @param info
     *            debug info
     * @param input
     *            input string
     * @param regex
     *            regular expression
     * @param repl
     *            replacement value
     * @param flags
     *            flag(s)
     * @return result string
     */
    public static String replace(XQueryStackTraceElement info, String input, String regex, String repl, String flags)
    {
	Pattern pattern = RegexSupport.compile(info, regex, flags);

	// Testing the compiled pattern against "" rejects expressions such as "a*" that could match at
	// every position.
	if (pattern.matcher("").matches())
	{
	    throw new MinetraXQueryErrorException(info, "FORX0003", "Regular expression \"" + regex + "\" matches the empty string");
	}

	Matcher matcher = pattern.matcher(input);

	// groupCount comes from the compiled pattern, so expandReplacement drops references to groups
	// the pattern lacks instead of failing.
	repl = RegexSupport.expandReplacement(info, matcher.groupCount(), repl);

	try
	{
	    // The replacement has already been checked, so its "\\" and "\$" escapes give a literal
	    // backslash or dollar in the output.
	    return matcher.replaceAll(repl);
	}
	catch (IllegalArgumentException e)
	{
	    // An IllegalArgumentException from replaceAll is reported as FORX0004, through a parse
	    // exception rather than the error exception used above.
	    throw new MinetraXQueryParseException(info, "FORX0004",
		    "Illegal regular expression: $ not followed by a number in replacement string");
	}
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
