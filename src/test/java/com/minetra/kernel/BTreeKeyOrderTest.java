/*
 * Checks BTreeIndex.compareKeys by sorting keys with it as a comparator and by reading its sign
 * and magnitude. Bytes compare unsigned, a prefix sorts first, and a result of 1 means a prefix
 * while 2 means a differing byte.
 */
package com.minetra.kernel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The order of the keys of a B-tree index: bytes compare unsigned, and a key sorts before every
 * longer key it is a prefix of; the magnitude tells a prefix apart from a differing byte.
 */
class BTreeKeyOrderTest {

    /**
     * Each int is narrowed to a byte, so 0x80 to 0xff become negative Java bytes. Those keys must
     * still sort after 0x7f for the comparison to be unsigned.
     */
    private static byte[] key(int... bytes) {
        byte[] key = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            key[i] = (byte) bytes[i];
        }
        return key;
    }

    @Test
    void keysSortByUnsignedBytesWithPrefixesFirstAndTheMagnitudeTellsWhy() {
        // The empty key is a prefix of every other key, so it sorts first. 0x00 0xff comes before
        // 0x7f even though it is longer, because its first byte is smaller.
        byte[][] keys = { key(0x80), key(0x7f, 0x01), key(), key(0xff), key(0x7f), key(0x00, 0xff) };
        Arrays.sort(keys, BTreeIndex::compareKeys);
        assertArrayEquals(new byte[][] { key(), key(0x00, 0xff), key(0x7f), key(0x7f, 0x01), key(0x80), key(0xff) },
                keys);
        // A prefix compares by one, a differing byte by two.
        assertEquals(-1, BTreeIndex.compareKeys(key('a', 'b'), key('a', 'b', 'c')));
        assertEquals(1, BTreeIndex.compareKeys(key('a', 'b', 'c'), key('a', 'b')));
        assertEquals(2, BTreeIndex.compareKeys(key('a', 'b', 'd'), key('a', 'b', 'c')));
        // 0x90 is negative as a signed byte, yet the unsigned comparison puts it above 0x01,
        // giving -2.
        assertEquals(-2, BTreeIndex.compareKeys(key(0x01), key(0x90)));
        assertEquals(0, BTreeIndex.compareKeys(key('a'), key('a')));
    }
}
