/*
 * Logs an in-place change to a byte range of a segment's super page, keeping both the old and the
 * new bytes. Redo writes the new bytes through writeSuperBytes. Rollback turns the same record
 * into a ClrMarkerLog by rewriting its type, appends it, and writes the old bytes back with
 * writeSuperBytesLatched at the compensation record's LSN. ClrMarkerLog reads these offset
 * constants, so the two records share this layout.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.DataFile;
import com.minetra.kernel.LocalServer;
import com.minetra.kernel.Page;
import com.minetra.kernel.Segment;
import com.minetra.kernel.TransactionSession;

/**
 * Log record for updating a segment's super page.
 */
public class ReplaceBytesLog extends PageLogRecord {
    private static final int REPLACE_BYTES_TYPE = 54;

    static final int REPLACE_BYTES_OFFSET_OFFSET = 24;
    static final int REPLACE_BYTES_LENGTH_OFFSET = REPLACE_BYTES_OFFSET_OFFSET + 4;
    /**
     * The offset is at 24 and the length at 28, followed by the old value from 32 and then the new
     * value.
     */
    static final int REPLACE_BYTES_DATA_OFFSET = REPLACE_BYTES_LENGTH_OFFSET + 4;

    /*
     * Write a LOG_REPLACE_BYTES record.
     */
    public static long logReplaceBytes(final TransactionSession session, final long superid, final int offset, final byte[] newValue, final int length, final byte[] oldValue) {
        final String segmId = session.getSegmentRef(superid).getId();
        if (session.isNoLoggingSegment(segmId)) // the segment has already been dropped
            return session.getLastLsn();

        // Both values are stored, so a length of 8 gives 32 + 16 = 48 bytes, with the old bytes at
        // 32 to 39 and the new bytes at 40 to 47.
        final int size = REPLACE_BYTES_DATA_OFFSET + 2 * length;
        final byte log[] = session.getLogRecordBuffer(size);
        setType(log, REPLACE_BYTES_TYPE);
        setPrevLsn(log, session.getLastLsn());
        setPageId(log, superid);

        Page.writeInt(log, REPLACE_BYTES_OFFSET_OFFSET, offset);
        Page.writeInt(log, REPLACE_BYTES_LENGTH_OFFSET, length);
        System.arraycopy(oldValue, 0, log, REPLACE_BYTES_DATA_OFFSET, length);
        System.arraycopy(newValue, 0, log, REPLACE_BYTES_DATA_OFFSET + length, length);

        return appendRecord(log, size, session, superid);
    }

    @Override
    int getType() {
        return REPLACE_BYTES_TYPE;
    }

    /*
     * Redo this log record: write the new value.
     */
    @Override
    void redoPage(TransactionSession session, byte[] record, long lsn, long pageid) {
        final Segment segment = session.getServer().getDataFile(pageid).getSegment();
        final int offset = Page.readInt(record, REPLACE_BYTES_OFFSET_OFFSET);
        final int length = Page.readInt(record, REPLACE_BYTES_LENGTH_OFFSET);

        // Starting length bytes past the data offset selects the new value.
        segment.writeSuperBytes(session, offset, record, REPLACE_BYTES_DATA_OFFSET + length, length, lsn);
    }

    /*
     * Write the old value back, logged by a ClrMarkerLog unless the segment has been dropped.
     */
    @Override
    void applyRollback(final TransactionSession session, final byte[] record, final long lsn, final long prevLSN, final boolean forceRecovery) {
        final LocalServer server = session.getServer();
        final long pageid = getPageId(record);
        final DataFile datafile = server.getDataFile(pageid);
        try {
            // Nothing is written back when the data file is missing or its segment is not usable.
            if (datafile != null && datafile.getSegment().isUsable()) {
                final Segment segment = datafile.getSegment();
                final int offset = Page.readInt(record, REPLACE_BYTES_OFFSET_OFFSET);
                final int length = Page.readInt(record, REPLACE_BYTES_LENGTH_OFFSET);
                final String segmId = session.getSegmentRef(pageid).getId();
                final long clrLSN;
                if (session.isNoLoggingSegment(segmId)) // the segment has already been dropped
                    clrLSN = session.getLastLsn();
                else {
                    // Retyping the record in place means the compensation record carries the same
                    // offset, length and values, and its own redo rewrites the old value.
                    ClrMarkerLog.setClrType(record);
                    clrLSN = appendRecord(record, record.length, session, pageid);
                }
                segment.writeSuperBytesLatched(session, offset, record, REPLACE_BYTES_DATA_OFFSET, length, clrLSN, true);
            }
        } catch (final RuntimeException e) {
            // Errors propagate unless forceRecovery is set, in which case they go to the server's
            // data file error handler.
            if (!forceRecovery) {
                throw e;
            }
            
            session.getServer().handleDataFileError(datafile, e, session.getContext());
        }
    }
}
