/*
 * The XPath and XPointer lexers are run directly, with no filter, and each visible token is
 * compared as its type number joined to its text. Hidden-channel tokens are dropped, so whitespace
 * never appears in the expected lists. EOF ends the loop and is never added.
 */
package com.minetra.xpath.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.Token;
import org.junit.jupiter.api.Test;

/**
 * The XPath and XPointer lexers: the token types XPathParser reads as plain numbers, numbers
 * against "." and "..", literals keeping their quotes, and XPointer scheme data keeping nested
 * parentheses and escapes.
 */
class XPathLexerTest {

    /**
     * Renders each token as "type:text", so one list comparison checks both type and text; the
     * numbers are the generated token type constants.
     */
    private static List<String> tokens(Lexer lexer) {
        List<String> result = new ArrayList<String>();
        for (Token t = lexer.nextToken(); t.getType() != Token.EOF; t = lexer.nextToken()) {
            if (t.getChannel() != Token.HIDDEN_CHANNEL) {
                result.add(t.getType() + ":" + t.getText());
            }
        }
        return result;
    }

    @Test
    void pathWithPredicateAndUnion() {
        // ".5" and "2." lex as numbers while "." and ".." stay separate tokens, and the literal 'x
        // y' keeps its quotes and inner space.
        List<String> expected = List.of("12:..", "34://", "25:a", "17:[", "5:@", "25:b", "13:=", "19:'x y'",
                "31:]", "36:|", "28:.5", "30:+", "28:2.", "26:!=", "11:.");
        assertEquals(expected, tokens(new XPathLexer(new ANTLRStringStream("..//a[@b = 'x y'] | .5 + 2. != ."))));
    }

    @Test
    void namesAndStarsAreLeftForTheFilter() {
        // and, div and * are scanned as names and stars; XPathTokenFilter retypes them.
        assertEquals(List.of("25:x", "25:and", "35:*", "25:div", "25:p", "6::", "35:*", "7:::", "25:node-1"),
                tokens(new XPathLexer(new ANTLRStringStream("x and * div p:* :: node-1"))));
    }

    @Test
    void xpointerSchemeDataKeepsParenthesesAndEscapes() {
        // Only four visible tokens result, because the space between the two parts is hidden; the
        // second scheme data takes in the nested parentheses and the ^) escape, up to the final
        // parenthesis.
        List<String> result = tokens(new XPointerLexer(new ANTLRStringStream("xmlns(p=urn:x) xpointer(id('a')[f(1)]^))")));
        assertEquals(4, result.size());
        // Cuts the type prefix at the first colon so only the text is compared; the colon inside
        // "p=urn:x" comes after that point and survives.
        assertEquals("xmlns", result.get(0).substring(result.get(0).indexOf(':') + 1));
        assertEquals("(p=urn:x)", result.get(1).substring(result.get(1).indexOf(':') + 1));
        assertEquals("(id('a')[f(1)]^))", result.get(3).substring(result.get(3).indexOf(':') + 1));
    }
}
