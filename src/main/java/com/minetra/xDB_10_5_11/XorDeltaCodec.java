package com.minetra.xDB_10_5_11;

import com.minetra.kernel.Page;

/**
 * Base for log records that store the xor delta of page contents.
 * Areas that are identical on either side are compressed as runs of zeroes.
 */
abstract class XorDeltaCodec extends PageLogRecord {
    private static final int PREV_PAGE_LSN_OFFSET = 24;
    /**
     * Bytes 24..31 hold the previous page LSN; the delta runs from 32 to the end of the record.
     */
    private static final int DELTA_DATA_OFFSET = 32;

    /**
     * Retrieve the prevPageLSN from a LogRecord.
     * @param record the log record
     * @return the prevPageLSN
     */
    static long getPrevPageLSN(final byte[] record) {
        return Page.readLong(record, PREV_PAGE_LSN_OFFSET);
    }

    /**
     * Set the prevPageLSN in a LogRecord.
     * @param record the log record
     * @param prevPageLSN the new prevPageLSN
     */
    static void setPrevPageLSN(final byte[] record, final long prevPageLSN) {
        Page.writeLong(record, PREV_PAGE_LSN_OFFSET, prevPageLSN);
    }

    /**
     * Compare the two page contents as byte arrays and write the delta.  The delta is
     * in the form of runs of xor bits between the byte arrays.  N zeroes (indicating N
     * identical bytes) are encoded by writing a zero byte followed by the number of zeroes
     * encoded in 1, 2, or 3 bytes:
     * <ul>
     * <li>positive: 1 byte for counting 1 .. 127 zero bytes;
     * <li>high bit set: 2 bytes for counting 128 .. 16383 zero bytes;
     * <li>0xff: followed by 2 bytes for larger counts.
     * </ul>
     * @param record the log record that will contain the delta
     * @param first the new contents
     * @param second the old contents
     * @return the end offset of the delta in the record
     */
    static int writeXorDelta(final byte[] record, final byte[] first, final byte[] second) {
        // Only changed bytes are stored literally. A stored xor byte is never 0, so a 0 byte
        // always marks a run of identical bytes.
        int zeroes = 0;
        int i = DELTA_DATA_OFFSET;
        // the first 27 bytes of the page are not compared
        for (int q = 27, len = second.length; q < len; ++q) {
            final int xor = first[q] ^ second[q];
            if (xor == 0) {
                zeroes++;
                continue;
            }

            if (zeroes != 0) {
                record[i++] = 0;
                // Example: 200 identical bytes encode as 00 80 C8, and 20000 as 00 FF 4E 20. The
                // 2-byte form's first byte is at most 0xBF, so it never collides with the 0xFF
                // marker.
                if (zeroes > 127) {
                    if (zeroes > 16383) {
                        record[i++] = (byte)0xff;
                        record[i++] = (byte)(zeroes >>> 8);
                    } else
                        record[i++] = (byte)(0x80 | (zeroes >>> 8));
                }
                record[i++] = (byte)zeroes;
                zeroes = 0;
            }
            record[i++] = (byte)xor;
        }
        // Identical bytes at the end are not written; applying the delta leaves them as they are.
        return i;
    }

    /**
     * Apply the xor delta to the contents of a data page.
     * @param data the contents of the data page
     * @param log the log record
     * @param logoffset the offset into the log of the data
     */
    static void applyXorDelta(final byte[] data, final byte[] log, final int logoffset) {
        int pos = logoffset;
        // Decoding runs to the end of the log array, so the delta must fill the array exactly. The
        // page position starts at 27 to match the encoder.
        for (int i = 27, charlen = log.length; pos < charlen; ) {
            final int xor = log[pos++];
            if (xor == 0) {
                // The count byte is signed: a negative value means the high bit was set and more
                // count bytes follow.
                int zeroes = log[pos++];
                if (zeroes < 0) {
                    // the count takes another byte
                    int newout = Page.unpack1(log, pos++);
                    if (zeroes == -1) { // then 3-byte count
                        zeroes = Page.unpack1(log, pos++);
                        newout = (newout << 8) | zeroes;
                        zeroes = newout;
                    } else {// 2-byte count
                        zeroes = ((zeroes & 0x7f) << 8) | newout;
                    }
                }
                i += zeroes;
            } else {
                data[i++] ^= xor;
            }
        }
    }

    /**
     * Apply the compressed delta to a page for redo.
     * @param data the page to change
     * @param deltadata the list of changes
     */
    static void applyXorDeltaRedo(final byte[] data, final byte[] deltadata) {
        applyXorDelta(data, deltadata, DELTA_DATA_OFFSET);
    }

    /**
     * Apply the compressed delta to a page for undo.
     * @param data the page to change
     * @param deltadata the list of changes
     */
    static void applyXorDeltaUndo(final byte[] data, final byte[] deltadata) {
        // Xor is its own inverse, so undo applies the same delta as redo.
        applyXorDelta(data, deltadata, DELTA_DATA_OFFSET);
    }
}
