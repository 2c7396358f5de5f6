/*
 * Wraps a token source so callers can peek at the next visible token; a peeked token is handed out
 * by the next nextToken call before reading resumes.
 */
package com.minetra.xpath.parser;

import org.antlr.runtime.Token;
import org.antlr.runtime.TokenSource;

/**
 * Token source that allows peeking at the next token that is not on the hidden channel.
 */
public class TokenSourceWithLookahead
	implements TokenSource
{
	private final TokenSource source;
	private Token lookAhead;
	public TokenSourceWithLookahead(TokenSource source)
	{
		this.source = source;
	}

	@Override
	public Token nextToken()
	{
		if (lookAhead == null)
		{
			return source.nextToken();
		}
		else
		{
			Token next = lookAhead;
			lookAhead = null;
			return next;
		}
	}

	public Token lookAhead()
	{
		while (lookAhead == null)
		{
			lookAhead = source.nextToken();
			// Hidden-channel tokens read while peeking are dropped, so nextToken never returns
			// them.
			if (lookAhead.getChannel() == Token.HIDDEN_CHANNEL)
			{
				lookAhead = null;
			}
		}
		return lookAhead;
	}

	@Override
	public String getSourceName()
	{
		return source.getSourceName();
	}
}
