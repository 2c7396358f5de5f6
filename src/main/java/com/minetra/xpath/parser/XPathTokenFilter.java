/*
 * Retypes the STAR and NCNAME tokens of a wrapped lexer as the parser pulls them, deciding each
 * from the type of the previous visible token and, for names, from one token of lookahead.
 * nextToken keeps the previous type in a field, so the filter is stateful and must see every token
 * of one expression in order, from a single source.
 */
package com.minetra.xpath.parser;

import org.antlr.runtime.Token;
import org.antlr.runtime.TokenSource;

/**
 * Applies the lexical rules of XPath (section 3.7) to the tokens of XPathLexer, which scans every
 * name as NCNAME and every star as STAR:
 * <ul>
 * <li>when there is a preceding token and it is not one of @, ::, (, [, ,, $, : or an operator, a
 * star is the multiply operator and the names and, or, div and mod are operators;</li>
 * <li>otherwise a name followed by ( is a node type (comment, text, processing-instruction, node)
 * or a function name.</li>
 * </ul>
 * The token types are those of XPathParser. Hidden tokens pass through and do not count as the
 * preceding token.
 */
public class XPathTokenFilter
	implements TokenSource
{
	/**
	 * Supplies the raw tokens and the one-token lookahead used to spot a following (.
	 */
	private final TokenSourceWithLookahead source;
	/**
	 * Type of the last visible token after retyping; it is INVALID_TOKEN_TYPE until the first one,
	 * so a leading star or name is never an operator.
	 */
	private int previousType = Token.INVALID_TOKEN_TYPE;

	public XPathTokenFilter(TokenSourceWithLookahead source)
	{
		this.source = source;
	}

	@Override
	public Token nextToken()
	{
		Token token = source.nextToken();
		if (token.getChannel() == Token.HIDDEN_CHANNEL)
		{
			return token;
		}
		int type = token.getType();
		if (type == XPathParser.STAR || type == XPathParser.NCNAME)
		{
			// Example: in * * * the first star stays STAR, the second becomes MULTIPLY because
			// STAR is not in startsOperand, and the third stays STAR because MULTIPLY is.
			if (previousType != Token.INVALID_TOKEN_TYPE && !startsOperand(previousType))
			{
				type = operatorType(token);
			}
			else if (type == XPathParser.NCNAME && source.lookAhead().getType() == XPathParser.LPAREN)
			{
				// The lookahead is taken only for names in operand position, so div( after an
				// operand still becomes DIV.
				type = isNodeType(token.getText()) ? XPathParser.NODETYPE : XPathParser.FUNCNAME;
			}
			token.setType(type);
		}
		// The stored type is the rewritten one, which is what lets a MULTIPLY or DIV make the next
		// star a name test.
		previousType = type;
		return token;
	}

	// After these tokens an operand follows, so a star or a name there is not an operator.
	private static boolean startsOperand(int type)
	{
		// Types not listed here, among them STAR and NCNAME, end an operand, so a star or name
		// after them is read as an operator.
		switch (type)
		{
		case XPathParser.AT:
		case XPathParser.COLONCOLON:
		case XPathParser.LPAREN:
		case XPathParser.LBRACKET:
		case XPathParser.COMMA:
		case XPathParser.DOLLAR:
		case XPathParser.COLON:
		case XPathParser.AND:
		case XPathParser.OR:
		case XPathParser.MOD:
		case XPathParser.DIV:
		case XPathParser.MULTIPLY:
		case XPathParser.SLASH:
		case XPathParser.SLASHSLASH:
		case XPathParser.UNION:
		case XPathParser.PLUS:
		case XPathParser.MINUS:
		case XPathParser.EQ:
		case XPathParser.NE:
		case XPathParser.LT:
		case XPathParser.LE:
		case XPathParser.GT:
		case XPathParser.GE:
			return true;
		default:
			return false;
		}
	}

	// A name in operator position that is no operator name keeps its type, and the parser reports
	// it.
	private static int operatorType(Token token)
	{
		if (token.getType() == XPathParser.STAR)
		{
			return XPathParser.MULTIPLY;
		}
		String text = token.getText();
		if ("and".equals(text))
		{
			return XPathParser.AND;
		}
		if ("or".equals(text))
		{
			return XPathParser.OR;
		}
		if ("div".equals(text))
		{
			return XPathParser.DIV;
		}
		if ("mod".equals(text))
		{
			return XPathParser.MOD;
		}
		return token.getType();
	}

	private static boolean isNodeType(String name)
	{
		return "comment".equals(name) || "text".equals(name) || "processing-instruction".equals(name) || "node".equals(name);
	}

	@Override
	public String getSourceName()
	{
		return source.getSourceName();
	}
}
