/*
 * Checks that IndexBase packs each key type into bytes whose compareKeys order matches the order
 * of the values, and that unpacking returns the value. pack sizes a buffer with
 * packedKeyLengthOfObject before packKeyOfObject writes into it at offset 0. sortedAndReadBack
 * shuffles the images, sorts them with compareKeys, unpacks each one, and compares the strings
 * with the ascending input. A wrong order and a lossy round trip therefore fail the same
 * assertion.
 */
package com.minetra.core.index;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * The byte image of a value index key: unsigned byte order must be the order of the values, so
 * that range look-ups walk the B-tree, and the key read back from a leaf must be the value stored.
 */
class IndexKeyPackingTest {

    private static byte[] pack(Object key, int keytype) {
        // The length must be asked for first, because packKeyOfObject writes into a buffer the
        // caller supplies.
        byte[] bytes = new byte[IndexBase.packedKeyLengthOfObject(key, keytype)];
        IndexBase.packKeyOfObject(bytes, 0, key, keytype);
        return bytes;
    }

    /** Packs the values (given in ascending order), sorts the images and reads them back. */
    private static List<String> sortedAndReadBack(int keytype, List<?> ascending) {
        List<byte[]> images = new ArrayList<byte[]>();
        for (Object value : ascending) {
            images.add(pack(value, keytype));
        }
        // A fixed seed gives the same shuffle on every run, so the sort has real work to do and
        // any failure can be repeated.
        Collections.shuffle(images, new Random(3));
        images.sort(IndexBase::compareKeys);
        List<String> result = new ArrayList<String>();
        for (byte[] image : images) {
            // Unpacks each whole image from offset 0. Results are compared as strings, so boxed
            // numbers and lexical date forms share one check.
            result.add(String.valueOf(IndexBase.unpackKeyOfObject(image, 0, image.length, keytype, null)));
        }
        return result;
    }

    /**
     * Renders the expected values with String.valueOf, exactly as the read-back values are
     * rendered.
     */
    private static List<String> strings(List<?> values) {
        List<String> result = new ArrayList<String>();
        for (Object value : values) {
            result.add(String.valueOf(value));
        }
        return result;
    }

    @Test
    void numbersSortBySignAndMagnitude() {
        // The extreme values check that the sign is handled, so Long.MIN_VALUE packs lowest and
        // Long.MAX_VALUE highest.
        List<Long> longs = List.of(Long.MIN_VALUE, -5L, -1L, 0L, 1L, 300L, Long.MAX_VALUE);
        assertEquals(strings(longs), sortedAndReadBack(IndexBase.KEYTYPE_LONG, longs));
        List<Integer> ints = List.of(Integer.MIN_VALUE, -2, 0, 7, Integer.MAX_VALUE);
        assertEquals(strings(ints), sortedAndReadBack(IndexBase.KEYTYPE_INT, ints));
        // -0.0 must sort before 0.0 and still read back as "-0.0", and the tiny values must keep
        // their sign, so a packing that merged the zeros or used only the magnitude would fail.
        List<Double> doubles = List.of(Double.NEGATIVE_INFINITY, -2.5, -1e-9, -0.0, 0.0, 1e-9, 3.0,
                Double.POSITIVE_INFINITY);
        assertEquals(strings(doubles), sortedAndReadBack(IndexBase.KEYTYPE_DOUBLE, doubles));
        List<Float> floats = List.of(-2.5f, -1f, 0f, 0.5f, 9f);
        assertEquals(strings(floats), sortedAndReadBack(IndexBase.KEYTYPE_FLOAT, floats));
    }

    @Test
    void datesSortInCalendarOrderAndTheLastDayOfAMonthIsReadBack() {
        // The year boundary from 1999-12-31 to 2000-01-01 checks the order, and the leap day
        // 2000-02-29 checks that a month's last day survives the round trip.
        List<String> dates = List.of("1999-01-01", "1999-01-31", "1999-12-31", "2000-01-01", "2000-02-29",
                "2000-03-01");
        assertEquals(dates, sortedAndReadBack(IndexBase.KEYTYPE_DATE, dates));
        List<String> dateTimes = List.of("1999-12-31T23:59:59", "2000-01-01T00:00:00", "2000-01-01T00:00:01",
                "2000-01-31T12:00:00", "2000-02-01T00:00:00");
        assertEquals(dateTimes, sortedAndReadBack(IndexBase.KEYTYPE_DATETIME, dateTimes));
        List<String> times = List.of("00:00:00", "08:30:00", "23:59:59");
        assertEquals(times, sortedAndReadBack(IndexBase.KEYTYPE_TIME, times));
    }

    @Test
    void durationsSortByLength() {
        // Signed durations sort by length: -P1D is lowest, PT0S is zero, and P1DT1S is one second
        // longer than P1D.
        List<String> dayTime = List.of("-P1D", "PT0S", "PT1H", "P1D", "P1DT1S");
        assertEquals(dayTime, sortedAndReadBack(IndexBase.KEYTYPE_DAY_TIME_DURATION, dayTime));
        // P0M is the zero year-month duration, and P11M sorts below P1Y, which is twelve months.
        List<String> yearMonth = List.of("-P1Y", "P0M", "P11M", "P1Y");
        assertEquals(yearMonth, sortedAndReadBack(IndexBase.KEYTYPE_YEAR_MONTH_DURATION, yearMonth));
    }
}
