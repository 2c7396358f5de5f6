/*
 * Records one position in an allocation bitmap page as a 33-byte record: the bitmap page id packed
 * into 7 bytes and a 2-byte offset. logAllocBitmap builds and appends the record, and redoPage
 * reads the same two fields back and passes them to QueueSegment.redoReleaseFreeEntry. The caller
 * supplies the previous LSN instead of the session's last one.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.Page;
import com.minetra.kernel.QueueSegment;
import com.minetra.kernel.TransactionSession;

/**
 * Log record that stores the details of a change in an allocation bitmap page.
 */
public final class AllocBitmapLog extends NoRedoPageLogRecord {
    private static final byte ALLOC_BITMAP_TYPE = 12;

    private static final int ALLOC_BITMAP_ID_OFFSET = 24;
    /**
     * pack7 fills 7 bytes, so the offset field starts at 24 + 7 = 31 and the record ends at 31 + 2
     * = 33.
     */
    private static final int ALLOC_BITMAP_OFFSET_OFFSET = ALLOC_BITMAP_ID_OFFSET + 7;

    private static final int ALLOC_BITMAP_SIZE = ALLOC_BITMAP_OFFSET_OFFSET + 2;

    /*
     * Write a LOG_ALLOC_BITMAP record.
     */
    public static long logAllocBitmap(final TransactionSession session, final long allocId, final int allocOffset, final long prevLSN) {
        final String segmId = session.getSegmentRef(allocId).getId();
        // For a segment in the session's no-logging set nothing is written, and the session's last
        // LSN is returned in place of a new one.
        if (session.isNoLoggingSegment(segmId))
            return session.getLastLsn();

        final byte log[] = session.getLogRecordBuffer(ALLOC_BITMAP_SIZE);
        setType(log, ALLOC_BITMAP_TYPE);
        setPrevLsn(log, prevLSN);
        setPageId(log, allocId);
        // The bitmap page id is stored twice: once as the record's page id and once as the packed
        // field that redoPage reads.
        Page.pack7(log, ALLOC_BITMAP_ID_OFFSET, allocId);
        Page.writeShort(log, ALLOC_BITMAP_OFFSET_OFFSET, allocOffset);

        return appendRecord(log, ALLOC_BITMAP_SIZE, session, allocId);
    }

    @Override
    int getType() {
        return ALLOC_BITMAP_TYPE;
    }

    /*
     * Release the free entry at the logged position of the allocation bitmap.
     */
    @Override
    void redoPage(final TransactionSession session, final byte[] record, final long lsn, final long pageid) {
        final long allocId = Page.readLong7(record, ALLOC_BITMAP_ID_OFFSET);
        final int allocOffset = Page.readUnsignedShort(record, ALLOC_BITMAP_OFFSET_OFFSET);

        QueueSegment.redoReleaseFreeEntry(session, lsn, allocId, allocOffset);
    }
}
