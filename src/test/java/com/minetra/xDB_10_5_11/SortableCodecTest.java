/*
 * Checks that SortableCodec's text encodings of doubles, ints, longs and floats sort in numeric
 * order under plain String ordering and decode to the value that was encoded.
 */
package com.minetra.xDB_10_5_11;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The index stores numbers as strings and sorts them as strings; the encoding must keep numeric
 * order, negatives included, and decode back to the same number.
 */
class SortableCodecTest {

    @Test
    void encodedDoublesSortInNumericOrder() {
        double[] values = {Double.NEGATIVE_INFINITY, -1e10, -2.5, -1.0, -1e-3, 0.0, 1e-3, 1.0, 2.5, 1e10,
                Double.POSITIVE_INFINITY};
        List<String> encoded = new ArrayList<>();
        // Encoding from the last value down gives the sort a reversed list. The ascending check
        // then passes only if the sort reorders every key.
        for (int i = values.length - 1; i >= 0; i--) {
            encoded.add(SortableCodec.doubleToString(values[i]));
        }
        // A null comparator makes List.sort use String.compareTo.
        encoded.sort(null);
        for (int i = 0; i < values.length; i++) {
            assertEquals(values[i], SortableCodec.decodeDoubleText(encoded.get(i)));
        }
    }

    @Test
    void encodedIntsAndLongsSortInNumericOrderAndDecodeBack() {
        int[] ints = {Integer.MIN_VALUE, -70000, -1, 0, 1, 4096, 70000, Integer.MAX_VALUE};
        String[] intKeys = new String[ints.length];
        for (int i = 0; i < ints.length; i++) {
            intKeys[i] = SortableCodec.intToString(ints[i]);
            // Every int, from Integer.MIN_VALUE to Integer.MAX_VALUE, encodes to exactly three
            // chars, and readInt decodes the three chars starting at index 0.
            assertEquals(3, intKeys[i].length());
            assertEquals(ints[i], SortableCodec.readInt(intKeys[i], 0, 3));
        }
        String[] sortedInts = intKeys.clone();
        Arrays.sort(sortedInts);
        // ints is already ascending, so sorting the keys must leave them in their original order.
        assertEquals(Arrays.asList(intKeys), Arrays.asList(sortedInts));

        long[] longs = {Long.MIN_VALUE, -1L << 40, -1, 0, 1, 1L << 40, Long.MAX_VALUE};
        String[] longKeys = new String[longs.length];
        for (int i = 0; i < longs.length; i++) {
            // Longs pass through their decimal text: encodeLongText takes the text, and
            // decodeLongText returns the same text.
            longKeys[i] = SortableCodec.encodeLongText(Long.toString(longs[i]));
            assertEquals(Long.toString(longs[i]), SortableCodec.decodeLongText(longKeys[i]));
        }
        String[] sortedLongs = longKeys.clone();
        Arrays.sort(sortedLongs);
        assertEquals(Arrays.asList(longKeys), Arrays.asList(sortedLongs));
    }

    @Test
    void floatsSortInNumericOrder() {
        String minusOne = SortableCodec.floatToString(-1.0f);
        String minusTwo = SortableCodec.floatToString(-2.0f);
        String half = SortableCodec.floatToString(0.5f);
        // Only the sign is checked, because String.compareTo may return any magnitude.
        assertEquals(-1, Integer.signum(minusTwo.compareTo(minusOne)));
        assertEquals(-1, Integer.signum(minusOne.compareTo(half)));
        assertEquals(-2.0f, SortableCodec.decodeFloatText(minusTwo));
    }
}
