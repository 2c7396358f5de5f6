/*
 * Builds function expressions over literal argument expressions and gives each one a context with
 * position 1 and no node. Each test then reads the string value of the result.
 */
package com.minetra.xpath;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The string functions of the expression classes evaluated with a QueryContext (substring,
 * translate, normalize-space) over literal arguments.
 */
class StringFunctionsTest {

    private static XPathExpressionBase string(String text) {
        // StringLiteral takes the quoted source form, so the helper wraps the text in single
        // quotes.
        return new StringLiteral("'" + text + "'");
    }

    private static XPathExpressionBase number(double value) {
        return new NumberLiteral(value);
    }

    private static String value(XPathExpressionBase expression) {
        expression.setContext(null, null, 1, null, null);
        return expression.evaluate().getStringValue();
    }

    @Test
    void substringRoundsItsPositions() {
        // Start 1.5 rounds to 2 and length 2.6 rounds to 3, so characters 2 to 4 are taken. A null
        // length runs to the end, and a start of -3 with no length keeps the whole string.
        assertEquals("234", value(new SubstringFunction(string("12345"), number(1.5), number(2.6))));
        assertEquals("2345", value(new SubstringFunction(string("12345"), number(2), null)));
        assertEquals("12345", value(new SubstringFunction(string("12345"), number(-3), null)));
    }

    @Test
    void substringBeforeTheStartOrWithoutNumbers() {
        // positions before 1 shorten the length
        assertEquals("12", value(new SubstringFunction(string("12345"), number(0), number(3))));
        assertEquals("", value(new SubstringFunction(string("12345"), number(Double.NaN), number(3))));
        assertEquals("", value(new SubstringFunction(string("12345"), number(1), number(Double.NaN))));
        assertEquals("", value(new SubstringFunction(string("12345"), number(6), null)));
        // a range past the end gives the rest of the string
        assertEquals("45", value(new SubstringFunction(string("12345"), number(4), number(10))));
    }

    @Test
    void translateReplacesOrDrops() {
        assertEquals("BAr", value(new TranslateFunction(string("bar"), string("abc"), string("ABC"))));
        // a character without a replacement is dropped; only its first occurrence in the map counts
        assertEquals("xc", value(new TranslateFunction(string("abc"), string("ab"), string("x"))));
        // The second a in the map is ignored, so every a becomes A and B is never used.
        assertEquals("AAA", value(new TranslateFunction(string("aaa"), string("aa"), string("AB"))));
    }

    @Test
    void normalizeSpaceCollapsesWhitespace() {
        assertEquals("a b c", value(new NormalizeSpaceFunction(string("  a   b c  "))));
        // a run keeps its first whitespace character
        assertEquals("a\tb", value(new NormalizeSpaceFunction(string("a\t b"))));
        assertEquals("", value(new NormalizeSpaceFunction(string("   "))));
    }
}
