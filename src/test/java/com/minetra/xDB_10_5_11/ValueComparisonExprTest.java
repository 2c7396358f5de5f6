/*
 * Drives ValueComparisonExpr.compareValues and GeneralComparisonExpr.compareValues directly with
 * typed values and the code point collation. Value comparisons go through the value helper, and
 * every call passes a null first argument and the shared ExprInfo.
 */
package com.minetra.xDB_10_5_11;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf.BinaryComparisonType;
import com.minetra.xquery.ExprInfo;

import org.junit.jupiter.api.Test;

/**
 * Value and general comparison of typed values, and the ordering they rest on.
 */
class ValueComparisonExprTest {

    private static final ExprInfo INFO = new ExprInfo("test", 1, 1, 0);
    private static final Collation CODEPOINT = CodePointCollation.getInstance();

    private static boolean value(BinaryComparisonType op, XQueryValue a, XQueryValue b) {
        return ValueComparisonExpr.compareValues(null, op, a, b, CODEPOINT, INFO);
    }

    @Test
    void numbersOfDifferentTypesCompareByValue() {
        assertTrue(value(BinaryComparisonType.EQ1, IntegerValue.create(3), new DoubleValue(3.0)));
        assertTrue(value(BinaryComparisonType.LT1, IntegerValue.create(2), new DecimalValue("2.5")));
        assertFalse(value(BinaryComparisonType.GE1, new DoubleValue(-1.0), IntegerValue.create(0)));
    }

    @Test
    void nanOnlySatisfiesNotEqual() {
        XQueryValue nan = new DoubleValue(Double.NaN);
        // NaN compares false under eq and lt, even against itself; only ne holds.
        assertFalse(value(BinaryComparisonType.EQ1, nan, nan));
        assertFalse(value(BinaryComparisonType.LT1, nan, IntegerValue.create(1)));
        assertTrue(value(BinaryComparisonType.NE1, nan, nan));
    }

    @Test
    void stringsAreOrderedByCodePoint() {
        assertTrue(value(BinaryComparisonType.LT1, new StringValue("abc"), new StringValue("abd")));
        // Under the code point collation every upper-case letter sorts before every lower-case one.
        assertTrue(value(BinaryComparisonType.LT1, new StringValue("Z"), new StringValue("a")));
        // StringValue.compareValues returns a positive number when the receiver sorts after the
        // argument under the given collation.
        assertTrue(new StringValue("b").compareValues(new StringValue("a"), CODEPOINT) > 0);
    }

    @Test
    void stringAgainstNumberIsXPTY0004() {
        MinetraXQueryErrorException e = assertThrows(MinetraXQueryErrorException.class,
                () -> value(BinaryComparisonType.EQ1, new StringValue("1"), IntegerValue.create(1)));
        assertEquals("XPTY0004", e.getW3CCode());
    }

    @Test
    void untypedValueIsComparedAsString() {
        // "10" lt "9" as strings, although 10 > 9 as numbers.
        assertTrue(value(BinaryComparisonType.LT1, new UntypedAtomicValue("10"), new UntypedAtomicValue("9")));
    }

    @Test
    void generalComparisonCastsUntypedToTheOtherNumber() {
        // Unlike the value comparison above, the general comparison casts the untyped 10 to a
        // number because the other operand is an integer, so 10 gt 9 holds.
        assertTrue(GeneralComparisonExpr.compareValues(null, BinaryComparisonType.GT,
                new UntypedAtomicValue("10"), IntegerValue.create(9), CODEPOINT, null, INFO));
    }
}
