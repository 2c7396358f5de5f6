/*
 * Exercises the StoredObject and Page codecs on raw byte arrays. Records of a packed int, a folded
 * reference and an encoded string are written into slots, read back through the slot table, and
 * still read correctly after an earlier record shrinks. The other tests fix packed lengths, page
 * and slot pairs, separated string lists and seven-byte ids.
 */
package com.minetra.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.minetra.kernel.Page;

/**
 * Records packed into the slots of a page and read back: packed numbers, relative references,
 * strings in the page's own encoding, and the slot table that finds each record.
 */
class PagePackingTest {

    /**
     * Slot 0's record is written from this offset, and each later record starts where the previous
     * one ends.
     */
    private static final int FIRST_RECORD = 40;

    /** Packs a record of a number, a reference and a name into the given slot; returns its end. */
    private static int packRecord(byte[] data, int slot, int start, int count, long reference, String name) {
        int pos = start;
        StoredObject.packInt(data, pos, count);
        pos += StoredObject.packedIntLen(count);
        long diff = StoredObject.getAbsDiff(reference);
        StoredObject.packLong(data, pos, diff);
        pos += StoredObject.packedLongLen(diff);
        pos = Page.writeString(data, pos, name);
        // The end goes into the next slot's entry, so slot n's end is always read as slot n+1's
        // start. Packing slot 1 at slot 0's end rewrites that entry with the same value.
        Page.writeShort(data, StoredObject.getOffset(data, slot), start);
        Page.writeShort(data, StoredObject.getOffset(data, slot + 1), pos);
        Page.writeShort(data, StoredObject.OFFSET_NSLOTS, slot + 1);
        return pos;
    }

    private static String nameOf(byte[] data, int slot) {
        int pos = StoredObject.getStart(data, slot);
        pos += StoredObject.packedIntLen(data, pos);
        pos += StoredObject.packedLongLen(data, pos);
        return Page.decodeString(data, pos, StoredObject.getStart(data, slot + 1));
    }

    @Test
    void recordsPackedIntoSlotsReadBackAndSurviveShrinkingAnEarlierOne() {
        byte[] data = new byte[4096];
        int end = packRecord(data, 0, FIRST_RECORD, 300, -3L, "caf\u00e9 \u4e2d");
        packRecord(data, 1, end, 5, 1L << 40, "second");

        int start = StoredObject.getStart(data, 0);
        assertEquals(300, StoredObject.unpackInt(data, start));
        // 300 is above 0x7f and at most 0x3fff, so it packs into two bytes and the reference
        // starts at start + 2; the count 5 below packs into one byte, hence + 1.
        assertEquals(-3L, StoredObject.getRelDiff(StoredObject.unpackLong(data, start + 2)));
        assertEquals("caf\u00e9 \u4e2d", nameOf(data, 0));
        assertEquals(1L << 40, StoredObject.getRelDiff(StoredObject.unpackLong(data, StoredObject.getStart(data, 1) + 1)));
        assertEquals("second", nameOf(data, 1));

        // Cutting the last two characters out of the first record moves the second one down.
        int cut = Page.encodedLength(" \u4e2d");
        StoredObject.shrinkObject(data, 0, end - cut, cut);
        assertEquals("caf\u00e9", nameOf(data, 0));
        assertEquals(end - cut, StoredObject.getStart(data, 1));
        assertEquals(5, StoredObject.unpackInt(data, StoredObject.getStart(data, 1)));
        assertEquals("second", nameOf(data, 1));
    }

    @Test
    void packedNumbersTakeTheLengthTheirSizeNeedsAndNegativesTheLongest() {
        byte[] data = new byte[16];
        // Each neighbouring pair straddles a 7-bit boundary: 0x7f fits one byte while 0x80 needs
        // two, up to 0x10000000 at five; -1 also takes five.
        int[] ints = { 0, 0x7f, 0x80, 0x3fff, 0x4000, 0x1fffff, 0x200000, 0xfffffff, 0x10000000, -1 };
        int[] intLengths = { 1, 1, 2, 2, 3, 3, 4, 4, 5, 5 };
        for (int i = 0; i < ints.length; i++) {
            StoredObject.packInt(data, 0, ints[i]);
            assertEquals(intLengths[i], StoredObject.packedIntLen(ints[i]), "length of " + ints[i]);
            assertEquals(intLengths[i], StoredObject.packedIntLen(data, 0), "stored length of " + ints[i]);
            assertEquals(ints[i], StoredObject.unpackInt(data, 0));
        }
        // Long lengths run from 5 bytes at 0x7ffffffff to 8 bytes at 0xffffffffffffff;
        // 0x100000000000000 and above, and Long.MIN_VALUE, take 9.
        long[] longs = { 0x7ffffffffL, 0x800000000L, 0x3ffffffffffL, 0x40000000000L, 0x1ffffffffffffL,
                0x2000000000000L, 0xffffffffffffffL, 0x100000000000000L, Long.MAX_VALUE, Long.MIN_VALUE };
        int[] longLengths = { 5, 6, 6, 7, 7, 8, 8, 9, 9, 9 };
        for (int i = 0; i < longs.length; i++) {
            StoredObject.packLong(data, 0, longs[i]);
            assertEquals(longLengths[i], StoredObject.packedLongLen(longs[i]), "length of " + longs[i]);
            assertEquals(longLengths[i], StoredObject.packedLongLen(data, 0), "stored length of " + longs[i]);
            assertEquals(longs[i], StoredObject.unpackLong(data, 0));
        }
        // Small distances either way fold into one byte.
        assertEquals(5L, StoredObject.getAbsDiff(-3L));
        assertEquals(1, StoredObject.packedLongLen(StoredObject.getAbsDiff(-60L)));
    }

    @Test
    void aPageAndSlotPairSplitsBackIntoItsParts() {
        long ps = StoredObject.getPSFromPageidAndSlot(123456789L, 1023);
        assertEquals(123456789L, StoredObject.getPageidFromPS(ps));
        assertEquals(1023, StoredObject.getSlotFromPS(ps));
    }

    @Test
    void stringListsAreSeparatedByAByteThatNoCharacterStartsWith() {
        byte[] data = new byte[64];
        // \u00ff encodes as 0x80 0xFF: its second byte must not be taken for a separator.
        String[] strings = { "a\u00ffb", null, "\uffff" };
        Page.writeStrings(data, 0, strings);
        int end = Page.encodedStringsLength(strings);
        assertEquals("a\u00ffb", Page.readStringByIndex(data, 0, end, 0));
        // The null entry comes back as an empty string, and index 3, past the last string, gives
        // null.
        assertEquals("", Page.readStringByIndex(data, 0, end, 1));
        assertEquals("\uffff", Page.readStringByIndex(data, 0, end, 2));
        assertNull(Page.readStringByIndex(data, 0, end, 3));
        assertEquals("\u00ffb", Page.decodeSubstring(data, 0, end, 1, 2));
        assertNull(Page.decodeSubstring(data, 0, 4, 5, 1));
    }

    @Test
    void sevenByteIdsReadBackSignedOrUnsigned() {
        byte[] data = new byte[7];
        Page.pack7(data, 0, -1L);
        assertEquals(-1L, Page.unpack7(data, 0));
        // Seven 0xff bytes: unpack7 sign-extends them back to -1, while readLong7 reads them
        // unsigned.
        assertEquals(0xffffffffffffffL, Page.readLong7(data, 0));
        Page.writeId(data, 0, 0x123456789abcdL);
        assertEquals(0x123456789abcdL, Page.unpack7(data, 0));
    }
}
