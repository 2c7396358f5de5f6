/*
 * Implements resolve-uri over strings. An absolute first argument is returned unchanged; otherwise
 * it is resolved with java.net.URI against the second argument or the static base URI, after
 * checks on the base. Empty arguments never reach evaluate, because the inherited invoke
 * short-circuits on them.
 */
package com.minetra.xquery.functions;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.AnyUriValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;

import java.net.URI;
import java.net.URISyntaxException;

public class ResolveUriFunction extends EagerArgsFunction
{
	/**
	 * The same two-entry signature, an optional string and then a single string, serves both
	 * arities.
	 */
	private final static SequenceType[] argTypes = new SequenceType[] {
							SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3),
							SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING)};
	@Override
	public boolean acceptsArgCount(int nargs)
	{
		return nargs == 1 || nargs == 2;
	}

	@Override
	public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args)
	{
		String s0 = args[0].asString();
		URI uri;
		try
		{
			uri = new URI(s0);
		}
		catch (URISyntaxException e)
		{
			throw new MinetraXQueryTypeException(info, "FORG0002", "Invalid first argument to resolve-uri: "
							+ e.getMessage());
		}
		if (uri.isAbsolute())
			return args[0].toAnyUriValue();
		String s1;
		if (args.length == 2)
			s1 = args[1].asString();
		else
		{
			s1 = context.getStaticContext().getBaseURI();
			if (s1 == null)
				throw new MinetraXQueryTypeException(info, "FONS0005", "Base uri undefined in the static context");
			// With the static base, a slash is appended for a non-empty reference, so a base
			// ending in /dir with reference a.xml resolves to /dir/a.xml instead of replacing dir.
			if (s0.length() > 0 && !s1.endsWith("/"))
				s1 = s1 + "/";
		}
		URI ref;
		try
		{
			ref = new URI(s1);
		}
		catch (URISyntaxException e)
		{
			throw new MinetraXQueryTypeException(info, "FORG0002", "Invalid second argument to resolve-uri: "
							+ e.getMessage());
		}
		// The base must be absolute or start with /, must contain no fragment, and, if it has a
		// scheme, must be hierarchical with a scheme-specific part starting with /.
		if (!ref.isAbsolute()&&!s1.startsWith("/"))
			throw new MinetraXQueryTypeException(info, "FORG0002", "Relative URI base argument to resolve-uri");
		if (s1.indexOf('#') != -1)
			throw new MinetraXQueryTypeException(info, "FORG0002", "Fragments not allowed in base URI");
		String scheme = ref.getScheme();
		String ssp = ref.getSchemeSpecificPart();
		if (scheme != null && scheme.length() != 0 && !ssp.startsWith("/"))
			throw new MinetraXQueryTypeException(info, "FORG0002", "Base uri is not a hierarchical uri");
		URI uri1 = ref.resolve(uri);
		String s2 = uri1.toString();
		StringBuilder sb = new StringBuilder();
		// Turns encoded spaces in the resolved string back into literal spaces, e.g. a%20b becomes
		// a b; the bound keeps i + 2 inside the string.
		for (int i = 0; i < s2.length(); i++)
			if (i < s2.length() - 2 && s2.charAt(i) == '%' && s2.charAt(i + 1) == '2' && s2.charAt(i + 2) == '0')
			{
				sb.append(' ');
				i += 2;
			}
			else
				sb.append(s2.charAt(i));
		return new AnyUriValue(sb.toString());
	}

	@Override
	public SequenceType getResultType()
	{
		return SequenceType.atomicType(MinetraXQueryValueIf.ANY_URI, (short) 3);
	}

	@Override
	public SequenceType[] getSignatures(int argc)
	{
		return argTypes;
	}
}
