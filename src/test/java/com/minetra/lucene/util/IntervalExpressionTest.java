/*
 * Tests IntervalExpression.parse, which reads "[delay] interval" in seconds and stores both values
 * in milliseconds. A single number serves as both the delay and the interval. By default a zero
 * interval is refused with error code 900, and a second argument of false turns that check off.
 * Anything but one or two space-separated non-negative numbers is refused.
 */
package com.minetra.lucene.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.minetra.error.MinetraException;

import org.junit.jupiter.api.Test;

/**
 * The schedule of an external index's background work ("[delay] interval", in seconds) as the
 * index configuration reads it.
 */
class IntervalExpressionTest {

    @Test
    void aDelayAndAnIntervalAreReadInSecondsAndKeptInMilliseconds() {
        IntervalExpression e = IntervalExpression.parse("10 60");
        assertEquals(10000L, e.getDelay());
        assertEquals(60000L, e.getInterval());
    }

    @Test
    void aSingleValueServesAsBothDelayAndInterval() {
        // Leading, trailing and repeated spaces are accepted around a single value.
        IntervalExpression e = IntervalExpression.parse(" 30  ");
        assertEquals(30000L, e.getDelay());
        assertEquals(30000L, e.getInterval());
    }

    @Test
    void aZeroIntervalIsRefusedOnlyWhenValidating() {
        MinetraException e = assertThrows(MinetraException.class, () -> IntervalExpression.parse("5 0"));
        assertEquals(900, e.getErrorCode());
        // With validation off the zero interval is kept as 0 instead of raising.
        assertEquals(0L, IntervalExpression.parse("5 0", false).getInterval());
    }

    @Test
    void onlyDigitsAndSpacesMakeAnExpression() {
        assertThrows(MinetraException.class, () -> IntervalExpression.parse("1 2 3"));
        assertThrows(MinetraException.class, () -> IntervalExpression.parse("1\t2"));
        assertThrows(MinetraException.class, () -> IntervalExpression.parse("-1 5"));
        assertThrows(MinetraException.class, () -> IntervalExpression.parse(""));
        // Twenty nines are beyond the range of a long and are refused like any malformed text.
        assertThrows(MinetraException.class, () -> IntervalExpression.parse("99999999999999999999"));
    }
}
