/*
 * Builds page images as byte arrays and logs the difference between two images with
 * PageDeltaLogRecord.logDelta. Records are applied through LogRecord.undoPageImage and
 * LogRecord.undo. Key records are assembled field by field with the LogRecord, PageLogRecord and
 * BtreeLogRecord setters and undone against a hand-built leaf, so the layout that leaf writes has
 * to match what the undo code reads.
 */
package com.minetra.xDB_10_5_11;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

/**
 * Log records written from page images and applied to a page, as a read-only session does to see
 * a page as of its snapshot: a page delta turns either image into the other and gives the page LSN
 * to continue the chain from, and the undo of a B-tree key insert or delete flags the value in the
 * leaf page.
 */
class LogReplayTest {

    /**
     * Byte offset of the eight-byte page LSN that page writes and that undoPageImage returns.
     */
    private static final int LSN_OFFSET = 11;

    private static byte[] page(int size, long lsn) {
        byte[] data = new byte[size];
        Page.writeLong(data, LSN_OFFSET, lsn);
        return data;
    }

    private static byte[] deltaRecord(byte[] newImage, byte[] oldImage) {
        // The buffer is sized from the image length, and logDelta returns how many bytes it wrote,
        // so the copy keeps only the record itself.
        byte[] buffer = new byte[LogRecord.estimateBufferSize(oldImage.length)];
        int length = PageDeltaLogRecord.logDelta(buffer, newImage, oldImage);
        return Arrays.copyOf(buffer, length);
    }

    @Test
    void aPageDeltaRedoesAndUndoesTheChangeAndGivesThePreviousPageLsn() {
        byte[] oldImage = page(4096, 0x1234L);
        Page.writeString(oldImage, 100, "old text");
        byte[] newImage = oldImage.clone();
        Page.writeString(newImage, 100, "new tent");
        // A string is rewritten at offset 100 and an int is written at 4000, so the delta has to
        // cover two separate ranges.
        Page.writeInt(newImage, 4000, 77);

        byte[] record = deltaRecord(newImage, oldImage);
        assertEquals(2, LogRecord.getType(record));
        assertTrue(record.length < 60, "only the changed bytes are logged: " + record.length);

        byte[] cached = oldImage.clone();
        // Applying the delta to the old image produces the new one and returns 0x1234. Both images
        // carry that LSN, because the new image is a clone of the old.
        assertEquals(0x1234L, LogRecord.undoPageImage(record, cached));
        assertArrayEquals(newImage, cached);
        // A second application turns the image back, so one record serves in both directions.
        LogRecord.undoPageImage(record, cached);
        assertArrayEquals(oldImage, cached);
        // A page that is not in the cache has no image to undo.
        assertEquals(-1L, LogRecord.undoPageImage(record, null));
    }

    @Test
    void longRunsOfUnchangedBytesAreCountedInOneTwoOrThreeBytes() {
        byte[] oldImage = page(32768, 5L);
        byte[] newImage = oldImage.clone();
        // Runs of 73, 72, 900, 20000 and 11691 unchanged bytes come before the changes.
        int[] changed = { 100, 173, 1074, 21075, 32767 };
        for (int offset : changed) {
            newImage[offset] = (byte) 0x5A;
        }
        byte[] record = deltaRecord(newImage, oldImage);
        // Each run after the first is the gap between changed offsets minus one, for example 1074
        // - 173 - 1 = 900. The expected record length depends on how runs of these sizes are
        // counted.
        assertEquals(32 + changed.length + 2 + 2 + 3 + 4 + 3, record.length);
        byte[] cached = oldImage.clone();
        // Undoing onto the old image must put 0x5A at all five offsets, including the last byte of
        // the page. A miscounted run would shift one of them.
        LogRecord.undoPageImage(record, cached);
        assertArrayEquals(newImage, cached);
    }

    /**
     * A leaf with value size 2 (flag byte and one value byte): "apple" with values 1 and 2, "pear"
     * with value 7.
     */
    private static byte[] leaf() {
        byte[] data = new byte[4096];
        // The short at 28 holds the value size 2, which matches the flag-and-value pairs written
        // below.
        Page.writeShort(data, 28, 2);
        Page.writeByte(data, 34, 2);
        // Entries start at 66, and the slot array grows down from the page end. The last short
        // points at the first entry.
        int offset = 66;
        Page.writeShort(data, data.length - 2, offset);
        Page.writeShort(data, offset, 5);
        System.arraycopy("apple".getBytes(StandardCharsets.US_ASCII), 0, data, offset + 2, 5);
        byte[] values = { 0, 1, 0, 2 };
        // Apple's entry is a length short of 5 at 66, the key bytes from 68, then the flag/value
        // pairs 0,1 at 73 and 0,2 at 75. The entry ends at 77.
        System.arraycopy(values, 0, data, offset + 7, values.length);
        offset += 11;
        Page.writeShort(data, data.length - 4, offset);
        Page.writeShort(data, offset, 4);
        System.arraycopy("pear".getBytes(StandardCharsets.US_ASCII), 0, data, offset + 2, 4);
        // Pear starts at 77: its length is 4, its key starts at 79, its flag at 83 stays 0 and its
        // value 7 is at 84. The third slot holds 85, the offset just past that value.
        data[offset + 7] = 7;
        Page.writeShort(data, data.length - 6, offset + 8);
        return data;
    }

    private static byte[] keyRecord(int type, String key, int value) {
        // copyOf pads two zero bytes after the key, and the last one becomes the value. The search
        // key therefore reads key, flag 0, value, in the same order as a leaf entry.
        byte[] searchKey = Arrays.copyOf(key.getBytes(StandardCharsets.US_ASCII), key.length() + 2);
        searchKey[key.length() + 1] = (byte) value;
        byte[] record = new byte[BtreeLogRecord.getKeyRecordLength(searchKey)];
        LogRecord.setType(record, type);
        PageLogRecord.setPageId(record, 42L);
        BtreeLogRecord.setSearchKey(record, searchKey);
        return record;
    }

    @Test
    void undoingAKeyInsertFlagsItsValueDeletedAndUndoingTheDeleteRevivesIt() {
        byte[] data = leaf();
        // Undoing a type 20 record flags the matching value, so apple/2's flag byte at 66 + 9
        // becomes 1.
        LogRecord.undo(10L, keyRecord(20, "apple", 2), data);
        assertEquals(1, data[66 + 9], "apple/2 flagged deleted");
        assertEquals(0, data[66 + 7], "apple/1 untouched");
        assertEquals(1, data[35], "the page is marked as holding deleted values");

        byte[] before = data.clone();
        LogRecord.undo(11L, keyRecord(20, "apple", 3), data);
        LogRecord.undo(12L, keyRecord(20, "peach", 7), data);
        assertArrayEquals(before, data, "an absent key or value changes nothing");

        // Undoing type 22 for the same key and value clears that flag again.
        LogRecord.undo(13L, keyRecord(22, "apple", 2), data);
        assertEquals(0, data[66 + 9], "apple/2 live again");
        LogRecord.undo(14L, keyRecord(20, "pear", 7), data);
        assertEquals(1, data[77 + 6], "pear/7 flagged deleted");
    }

    @Test
    void recordsAreDispatchedByTheirTypeByte() {
        byte[] commit = new byte[10];
        LogRecord.setType(commit, CommitLogRecord.COMMIT_TYPE);
        assertTrue(LogRecord.isTransactionEnd(commit));
        assertFalse(LogRecord.isTransactionEnd(keyRecord(20, "apple", 1)));
        // A commit has nothing to undo, and an unknown type is refused.
        assertThrows(MinetraException.class, () -> LogRecord.undo(1L, commit, new byte[4096]));
        byte[] unknown = new byte[10];
        LogRecord.setType(unknown, 250);
        MinetraException e = assertThrows(MinetraException.class, () -> LogRecord.undo(1L, unknown, new byte[4096]));
        assertTrue(e.getMessage().contains("250"), e.getMessage());
    }
}
