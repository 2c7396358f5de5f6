/*
 * Base class for the generated XPointer parser, collecting the values built during a parse in the
 * order add is called. Scheme parts named xpointer become MinetraXPathQuery objects, and those
 * named xmlns become NamespaceDeclaration objects. evaluate lexes and parses a query string and
 * returns the collected list.
 */
package com.minetra.xpath.parser;

import com.minetra.error.MinetraException;
import com.minetra.query.MinetraXPathQuery;
import com.minetra.xpath.NamespaceDeclaration;
import com.minetra.xpath.SList;

import java.util.ArrayList;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.TokenStream;

abstract class AbstractXPointerParser
	extends Parser
{
	/**
	 * There is one list per parser; evaluate builds a new parser for each query, so results never
	 * carry over between calls.
	 */
	private SList xpointerResult = new SList();

	AbstractXPointerParser(TokenStream input, RecognizerSharedState state)
	{
		super(input, state);

	}

	/**
	 * Returns, in order, the items passed to add while parsing. Syntax errors become
	 * MinetraException 1001 carrying the parser's message.
	 */
	public static ArrayList<Object> evaluate(String query)
	{
		XPointerLexer lexer = new XPointerLexer(new ANTLRStringStream(query));
		CommonTokenStream tokens = new CommonTokenStream(lexer);
		XPointerParser parser = new XPointerParser(tokens);
		try
		{
			parser.query();
		}
		catch (RecognitionException re)
		{
			String msg = parser.getErrorMessage(re, XPointerParser.tokenNames);
			throw new MinetraException(MinetraException.QUERY_PARSE_ERROR, re, msg);
		}
		AbstractXPointerParser abstractParser = (AbstractXPointerParser) parser;
		return abstractParser.xpointerResult;
	}

	void add(Object item)
	{
		xpointerResult.add(item);
	}

	Object createSchemePart(String scheme, String schemeData)
		throws RecognitionException
	{
		String unescaped = unescape(schemeData);
		if ("xpointer".equals(scheme))
		{
			return new MinetraXPathQuery(unescaped);
		}
		else if ("xmlns".equals(scheme))
		{
			// Splits at the first '=' and requires a non-empty prefix: "x=urn:a" gives prefix x
			// and URI urn:a, while "=urn:a" or text without '=' reaches the RecognitionException.
			int eq = unescaped.indexOf('=');
			if (eq > 0)
			{
				String name = unescaped.substring(0, eq);
				String uri = unescaped.substring(eq + 1);
				return new NamespaceDeclaration(name, uri);
			}
		}
		throw new RecognitionException(input);
	}

	// Drops the enclosing characters and resolves '^' escapes.
	private String unescape(String schemeData)
	{
		StringBuilder result = new StringBuilder();
		final int len = schemeData.length() - 1;
		// Skips the first and last characters, so "(a^)b)" yields "a)b"; a '^' just before the end
		// takes the closing character itself, so "(a^)" yields "a)".
		for (int i = 1; i < len; i++)
		{
			char c = schemeData.charAt(i);
			if (c == '^')
			{
				i++;
				result.append(schemeData.charAt(i));
			}
			else
			{
				result.append(c);
			}
		}
		return result.toString();
	}
}
