/*
 * An XPathLexer feeds TokenSourceWithLookahead, which feeds XPathTokenFilter, and the tests check
 * the types the filter emits against XPathParser's constants. The filter retypes each name or star
 * by whether it follows an operand and by the next visible token, which it peeks through the
 * lookahead source. Because that peek skips hidden whitespace, a space before "(" does not change
 * the result.
 */
package com.minetra.xpath.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.Token;
import org.junit.jupiter.api.Test;

/**
 * The lexical rules of XPath 3.7 as XPathTokenFilter applies them to the lexer's names and stars.
 */
class XPathTokenFilterTest {

    /**
     * Collects only visible token types, so the expected lists hold no whitespace; a new lexer and
     * filter are built for each expression.
     */
    private static List<Integer> types(String expression) {
        XPathTokenFilter filter = new XPathTokenFilter(
                new TokenSourceWithLookahead(new XPathLexer(new ANTLRStringStream(expression))));
        List<Integer> result = new ArrayList<Integer>();
        for (Token t = filter.nextToken(); t.getType() != Token.EOF; t = filter.nextToken()) {
            if (t.getChannel() != Token.HIDDEN_CHANNEL) {
                result.add(t.getType());
            }
        }
        return result;
    }

    @Test
    void operatorNamesAfterAnOperand() {
        // After the operand ")" the star becomes MULTIPLY, after "2" and "b" the names div and mod
        // become operators, and "count" before "(" becomes FUNCNAME.
        assertEquals(List.of(XPathParser.FUNCNAME, XPathParser.LPAREN, XPathParser.NCNAME, XPathParser.RPAREN,
                XPathParser.MULTIPLY, XPathParser.NUMBER, XPathParser.DIV, XPathParser.NCNAME, XPathParser.MOD,
                XPathParser.NCNAME), types("count(a) * 2 div b mod c"));
    }

    @Test
    void namesAndStarsWhereAnOperandStarts() {
        // a star after @ is a name test; a name before "(" is a node type or a function, even
        // with whitespace between them
        assertEquals(List.of(XPathParser.AT, XPathParser.STAR, XPathParser.UNION, XPathParser.NODETYPE,
                XPathParser.LPAREN, XPathParser.RPAREN, XPathParser.UNION, XPathParser.FUNCNAME, XPathParser.LPAREN,
                XPathParser.RPAREN), types("@* | text () | last()"));
    }

    @Test
    void theSameNameByPosition() {
        // first and third "and" start an operand, the second follows one
        assertEquals(List.of(XPathParser.NCNAME, XPathParser.AND, XPathParser.NCNAME), types("and and and"));
    }
}
