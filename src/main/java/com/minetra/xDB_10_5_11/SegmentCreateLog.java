/*
 * Logs the creation of a segment as a 24-byte record that carries only the type, the previous LSN
 * and the root page id. Segments in the session's no-logging set are skipped. Redo of this record
 * changes nothing.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.TransactionSession;

/**
 * Log record for segment creation.
 */
public final class SegmentCreateLog extends NoRedoPageLogRecord {
    private static final byte CREATE_SEGMENT_TYPE = 29;

    private static final int CREATE_SEGMENT_SIZE = 24;

    /*
     * Write a LOG_CREATE_SEGMENT record.
     */
    public static long logCreate(final TransactionSession session, final long rootpage, final long prevLSN) {
        final String segmId = session.getSegmentRef(rootpage).getId();
        if (session.isNoLoggingSegment(segmId)) // the segment has already been dropped
            return session.getLastLsn();

        final byte log[] = session.getLogRecordBuffer(CREATE_SEGMENT_SIZE);
        setType(log, CREATE_SEGMENT_TYPE);
        // The caller supplies prevLSN instead of the session's last LSN.
        setPrevLsn(log, prevLSN);
        setPageId(log, rootpage);

        return appendRecord(log, CREATE_SEGMENT_SIZE, session, rootpage);
    }

    @Override
    int getType() {
        return CREATE_SEGMENT_TYPE;
    }

    @Override
    void redoPage(final TransactionSession session, final byte[] record, final long lsn, final long pageid) {
        // do nothing
    }
}
