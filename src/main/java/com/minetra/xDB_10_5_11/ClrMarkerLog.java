/*
 * Tags a compensation record made by ReplaceBytesLog.applyRollback, which rewrites the type of its
 * own record in place. This record therefore has exactly the ReplaceBytesLog layout: offset,
 * length, old value, new value.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.Page;
import com.minetra.kernel.Segment;
import com.minetra.kernel.TransactionSession;

/**
 * Compensation log record written when a ReplaceBytesLog is undone.
 */
public class ClrMarkerLog extends PageLogRecord {
    private static final int CLR_MARKER_TYPE = 55;

    static void setClrType(final byte[] log) {
        setType(log, CLR_MARKER_TYPE);
    }

    @Override
    int getType() {
        return CLR_MARKER_TYPE;
    }

    /*
     * Redo this log record: write the old value.
     */
    @Override
    void redoPage(TransactionSession session, byte[] record, long lsn, long pageid) {
        final Segment segment = session.getServer().getDataFile(pageid).getSegment();
        final int offset = Page.readInt(record, ReplaceBytesLog.REPLACE_BYTES_OFFSET_OFFSET);
        final int length = Page.readInt(record, ReplaceBytesLog.REPLACE_BYTES_LENGTH_OFFSET);

        // Reads from REPLACE_BYTES_DATA_OFFSET, which is the old value, whereas
        // ReplaceBytesLog.redoPage skips past it to the new value.
        segment.writeSuperBytesLatched(session, offset, record, ReplaceBytesLog.REPLACE_BYTES_DATA_OFFSET, length, lsn, true);
    }

    /**
     * Rollback leaves this record alone, so the old value that it restored stays in place.
     */
    @Override
    void applyRollback(final TransactionSession session, final byte[] record, final long lsn, final long prevLSN, final boolean forceRecovery) {
        // do nothing
    }
}
