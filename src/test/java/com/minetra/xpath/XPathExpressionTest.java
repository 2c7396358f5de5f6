/*
 * Parses XPath strings through the lexer, token filter and parser chain built in parse, then
 * evaluates the resulting XPathEvaluator with go, without setting any context. Each test checks
 * the result's type code together with its number, string or boolean view.
 */
package com.minetra.xpath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetra.xpath.parser.TokenSourceWithLookahead;
import com.minetra.xpath.parser.XPathLexer;
import com.minetra.xpath.parser.XPathParser;
import com.minetra.xpath.parser.XPathTokenFilter;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.junit.jupiter.api.Test;

/**
 * XPath expressions that need no context node, taken the way MinetraXPathQuery takes them: lexer,
 * token filter, parser, then the evaluator tree.
 */
class XPathExpressionTest {

    private static XPathEvaluator parse(String expression) throws RecognitionException {
        XPathLexer lexer = new XPathLexer(new ANTLRStringStream(expression));
        // The lexer's tokens pass through TokenSourceWithLookahead and then XPathTokenFilter
        // before the parser reads them.
        CommonTokenStream stream = new CommonTokenStream(new XPathTokenFilter(new TokenSourceWithLookahead(lexer)));
        return new XPathParser(stream, false).query();
    }

    private static XPathResult evaluate(String expression) throws RecognitionException {
        return parse(expression).go();
    }

    @Test
    void arithmeticAndStringFunctionsEvaluate() throws RecognitionException {
        // Multiplication binds tighter, so 2 * 3 is 6, plus 1 gives 7. The string form 7 has no
        // fraction.
        XPathResult sum = evaluate("1 + 2 * 3");
        assertEquals(4, sum.getType());
        assertEquals(7.0, sum.getNumberValue());
        assertEquals("7", sum.getStringValue());

        // substring('12345', 2, 3) gives 234, and translate maps b and a to B and A while leaving
        // r unchanged.
        XPathResult text = evaluate("concat(substring('12345', 2, 3), '-', translate('bar', 'abc', 'ABC'))");
        assertEquals(3, text.getType());
        assertEquals("234-BAr", text.getStringValue());
    }

    @Test
    void operatorNamesDependOnPosition() throws RecognitionException {
        // "div", "mod" and "*" after an operand are operators
        assertEquals(3.5, evaluate("7 div 2").getNumberValue());
        // 7 mod 3 is 1. In (1 + 1) * 3, the * after a closing parenthesis must be read as
        // multiplication.
        assertEquals(1.0, evaluate("7 mod 3").getNumberValue());
        assertEquals(6.0, evaluate("(1 + 1) * 3").getNumberValue());
    }

    @Test
    void numbersFollowTheXPathRules() throws RecognitionException {
        assertEquals("Infinity", evaluate("string(1 div 0)").getStringValue());
        assertEquals("-Infinity", evaluate("string(-1 div 0)").getStringValue());
        XPathResult nan = evaluate("number('x')");
        assertTrue(Double.isNaN(nan.getNumberValue()));
        assertEquals("NaN", nan.getStringValue());
        // number('x') yields NaN instead of an error, and NaN is false as a boolean.
        assertFalse(nan.getBooleanValue());
        // whole numbers print without a fraction
        assertEquals("3", evaluate("round(2.5)").getStringValue());
        assertEquals(-2.0, evaluate("floor(-1.5)").getNumberValue());
        assertEquals(2.0, evaluate("ceiling(1.2)").getNumberValue());
    }

    @Test
    void numbersConvertToPlainDecimals() throws RecognitionException {
        // Both values print in plain decimal form, not as the 1.0E-4 and 1.23456785E7 that
        // Double.toString would give.
        assertEquals("0.0001", evaluate("string(0.0001)").getStringValue());
        assertEquals("12345678.5", evaluate("string(12345678.5)").getStringValue());
    }

    @Test
    void booleansAndComparisons() throws RecognitionException {
        XPathResult and = evaluate("1 = 1 and 2 < 1");
        assertEquals(2, and.getType());
        assertFalse(and.getBooleanValue());
        assertEquals("false", and.getStringValue());
        assertTrue(evaluate("not(1 > 2) or false()").getBooleanValue());
        // The empty string converts to false. normalize-space trims both ends and collapses the
        // inner run of spaces to one.
        assertFalse(evaluate("boolean('')").getBooleanValue());
        assertEquals("a b", evaluate("normalize-space('  a  b ')").getStringValue());
    }

    @Test
    void syntaxErrorsAreNotRepaired() {
        // An expression that ends right after an operator is rejected.
        assertThrows(RecognitionException.class, () -> parse("1 +"));
        // trailing tokens are an error, not ignored
        assertThrows(RecognitionException.class, () -> parse("a b"));
    }
}
