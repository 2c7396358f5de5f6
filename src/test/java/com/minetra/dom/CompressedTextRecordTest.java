/*
 * Tail stands in for a node record that DomCompressedText writes into and reads from.
 * setContentInternal compresses a string into the tail bytes and the main part.
 * getContentInternal, getContentSubstring and getCompressedTextValue read those bytes back, each
 * in its own way. A room of 4000 bytes lets the whole compressed text stay in bytes, so mainPart
 * is expected to stay 0.
 */
package com.minetra.dom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.minetra.kernel.Session;

/**
 * A compressed text node's content packed into the tail of its record and read back. The record
 * here is a plain byte array with room enough, so no overflow page is needed.
 */
class CompressedTextRecordTest {

    /** The tail of a node record: its bytes and the room it may still grow by. */
    private static final class Tail implements DomCompressedTextNodeIf {
        /**
         * Holds what was last stored. Its length is the tail length that
         * getCompressedContentTail() reports.
         */
        byte[] bytes = new byte[0];
        /**
         * Zero means that no content lies outside the record, as the first test asserts after
         * storing.
         */
        long mainPart = 0;
        final int room;

        Tail(int room) {
            this.room = room;
        }

        public Session getSession() {
            return null;
        }

        public long getOwnerId() {
            return 0;
        }

        public long getCompressedContentMainPart() {
            return mainPart;
        }

        public void setCompressedContentMainPart(long mainPart) {
            this.mainPart = mainPart;
        }

        public int getCompressedContentTail() {
            return bytes.length;
        }

        /**
         * Copies exactly length bytes from srcPos. A range beyond the stored bytes makes
         * System.arraycopy throw IndexOutOfBoundsException.
         */
        public int getCompressedContentTail(int srcPos, byte[] dest, int destPos, int length) {
            System.arraycopy(bytes, srcPos, dest, destPos, length);
            return length;
        }

        /**
         * Reports the same room however many bytes are already stored.
         */
        public int getCompressedContentTailFreeSpace() {
            return room;
        }

        /**
         * Keeps its own copy of the slice, so later changes to src cannot reach the stored tail.
         */
        public void setCompressedContentTail(byte[] src, int srcPos, int len) {
            bytes = Arrays.copyOfRange(src, srcPos, srcPos + len);
        }
    }

    @Test
    void aTextIsStoredCompressedInTheRecordAndReadBack() {
        StringBuilder text = new StringBuilder();
        // Each line mixes accented Latin, CJK and a surrogate-pair character with a counter that
        // has only seven values. Across 200 lines the text is repetitive enough to compress below
        // a quarter of its char count.
        for (int i = 0; i < 200; i++) {
            text.append("Caf\u00e9 \u4e2d\u6587 \ud83d\ude00 line ").append(i % 7).append('\n');
        }
        Tail tail = new Tail(4000);
        DomCompressedText.setContentInternal(text.toString(), tail);
        assertEquals(0, tail.mainPart, "everything fits in the record");
        assertTrue(tail.bytes.length < text.length() / 4, "compressed to " + tail.bytes.length);
        assertEquals(text.toString(), DomCompressedText.getContentInternal(tail));
        assertTrue(Arrays.equals(tail.bytes, DomCompressedText.getCompressedTextValue(tail)));
        // A substring is decoded from the start only as far as it reaches.
        int at = text.indexOf("line 3");
        assertEquals("\ud83d\ude00 line 3", DomCompressedText.getContentSubstring(tail, at - 3, 9));
        // A start offset past the end of the text yields null rather than an exception.
        assertNull(DomCompressedText.getContentSubstring(tail, text.length() + 1, 1));

        // A shorter value replaces the longer one in place.
        DomCompressedText.setContentInternal("", tail);
        assertEquals("", DomCompressedText.getContentInternal(tail));
    }

    @Test
    void compressionThatDoesNotShrinkTheTextIsDeclinedWhenAsked() {
        // Two chars cannot get smaller, so asking to decline gives null. When not asked,
        // compressData returns data anyway. The repeated pattern does shrink, so it is kept even
        // when declining is asked for.
        assertNull(DomCompressedText.compressData("q7", true));
        assertNotNull(DomCompressedText.compressData("q7", false));
        assertNotNull(DomCompressedText.compressData("abababababababababababababababab", true));
    }
}
