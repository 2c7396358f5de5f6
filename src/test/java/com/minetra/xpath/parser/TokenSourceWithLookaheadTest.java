/*
 * TokenSourceWithLookahead is wrapped around an XPathLexer over a string, and each test reads
 * tokens from it. Until lookAhead is called, nextToken passes every lexer token through,
 * hidden-channel whitespace included. A peek skips hidden tokens and buffers the first visible
 * one. Repeated peeks and the next nextToken all return that same buffered token. Once the buffer
 * is used, hidden tokens flow again.
 */
package com.minetra.xpath.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.Token;
import org.junit.jupiter.api.Test;

/**
 * Peeking over the XPath lexer: without a peek hidden whitespace passes through, a peek skips it
 * for good and hands the peeked token to the next nextToken.
 */
class TokenSourceWithLookaheadTest {

    /**
     * Builds a fresh lexer and wrapper on every call, so each test starts with an empty lookahead
     * buffer.
     */
    private static TokenSourceWithLookahead over(String text) {
        return new TokenSourceWithLookahead(new XPathLexer(new ANTLRStringStream(text)));
    }

    @Test
    void hiddenTokensPassThroughWithoutPeeking() {
        TokenSourceWithLookahead source = over("f  (");
        assertEquals("f", source.nextToken().getText());
        Token ws = source.nextToken();
        assertEquals(Token.HIDDEN_CHANNEL, ws.getChannel());
        assertEquals("  ", ws.getText());
        assertEquals("(", source.nextToken().getText());
        assertEquals(Token.EOF, source.nextToken().getType());
    }

    @Test
    void peekSkipsHiddenTokensAndIsReturnedNext() {
        // The space and tab after "count" form hidden whitespace that the peek below must step
        // over to reach "(".
        TokenSourceWithLookahead source = over("count \t( x )");
        assertEquals("count", source.nextToken().getText());
        Token peeked = source.lookAhead();
        assertEquals("(", peeked.getText());
        // a second peek gives the same buffered token
        assertEquals(peeked, source.lookAhead());
        assertEquals(peeked, source.nextToken());
        // after the buffer is used, hidden tokens pass through again
        assertEquals(Token.HIDDEN_CHANNEL, source.nextToken().getChannel());
        assertEquals("x", source.nextToken().getText());
    }

    @Test
    void peekAtTheEndGivesEof() {
        // Only trailing whitespace follows "a", so the peek skips it and reaches EOF; the next
        // nextToken then returns the buffered EOF, not the skipped whitespace.
        TokenSourceWithLookahead source = over("a   ");
        assertEquals("a", source.nextToken().getText());
        assertEquals(Token.EOF, source.lookAhead().getType());
        assertEquals(Token.EOF, source.nextToken().getType());
    }
}
