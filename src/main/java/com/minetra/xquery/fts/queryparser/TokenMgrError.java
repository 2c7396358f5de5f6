/*
 * Carries only a message; being an Error rather than an Exception, it passes through catch blocks
 * for Exception and must be caught by name.
 */
package com.minetra.xquery.fts.queryparser;

/**
 * Raised by QueryTokenManager for input it cannot split into tokens, such as an unclosed quote.
 * QueryParser.parse turns it into a ParseException.
 */
public class TokenMgrError extends Error {
    private static final long serialVersionUID = 1L;

    public TokenMgrError(String message) {
        super(message);
    }
}
