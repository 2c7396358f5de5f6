/*
 * Token stream whose lexer can be swapped partway through the input, with tokens read through
 * getTokenAt rather than from a list filled in advance.
 */
package com.minetra.xquery.parser;

import org.antlr.runtime.TokenSource;

/**
 * The token stream the parser reads: it fetches a token only when the parser looks at it, so the
 * parser can switch between the XQuery lexer and the XML lexer (setSource) in mid-input.
 */
public class LazyTokenStream extends XQTokenStream {

    public LazyTokenStream(TokenSource source) {
        super(source);
    }

    public void setSource(TokenSource source) {
        setTokenSource(source);
    }

    @Override
    public XQToken get(int i) {
        return getTokenAt(i);
    }
}
