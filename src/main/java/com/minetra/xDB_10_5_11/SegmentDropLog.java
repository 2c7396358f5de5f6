/*
 * Logs the dropping of a segment, filed under its NameCodeTree root page, as a 24-byte record with
 * no payload. Rolling it back destroys the tree at that root and passes the given prevLSN to
 * destroy. redoPage calls NameCodeTree.redoCreateTree for the page.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.DataFile;
import com.minetra.kernel.NameCodeTree;
import com.minetra.kernel.TransactionSession;

/**
 * Log record for segment destruction.
 */
public final class SegmentDropLog extends PageLogRecord {
    private static final byte DROP_SEGMENT_TYPE = 28;

    private static final int DROP_SEGMENT_SIZE = 24;

    /*
     * Write a LOG_DROP_SEGMENT record.
     */
    public static long logDrop(final TransactionSession session, final long rootpage, final long prevLSN) {
        final String segmId = session.getSegmentRef(rootpage).getId();
        if (session.isNoLoggingSegment(segmId)) // the segment has already been dropped
            return session.getLastLsn();

        final byte log[] = session.getLogRecordBuffer(DROP_SEGMENT_SIZE);
        setType(log, DROP_SEGMENT_TYPE);
        setPrevLsn(log, prevLSN);
        // The root page id also serves as the record's page id, and rollback reads it back with
        // getPageId.
        setPageId(log, rootpage);

        return appendRecord(log, DROP_SEGMENT_SIZE, session, rootpage);
    }

    @Override
    int getType() {
        return DROP_SEGMENT_TYPE;
    }

    /*
     * Destroy the NameCodeTree that this segment contains.
     */
    @Override
    void applyRollback(final TransactionSession session, final byte[] record, final long lsn, final long prevLSN, final boolean forceRecovery) {
        final long rootpage = getPageId(record);
        // The data file is looked up before the try block so that the error handler can be given
        // it if destroying the tree fails.
        final DataFile datafile = session.getServer().getDataFile(rootpage);
        try {
            final NameCodeTree tree = new NameCodeTree(session, rootpage);
            tree.destroy(prevLSN);
        } catch (final RuntimeException e) {
            // Only forced recovery swallows the failure and reports it to the server; otherwise
            // the failure propagates.
            if (!forceRecovery) {
                throw e;
            }
            
            session.getServer().handleDataFileError(datafile, e, session.getContext());
        }
    }

    @Override
    void redoPage(final TransactionSession session, final byte[] record, final long lsn, final long pageid) {
        NameCodeTree.redoCreateTree(session, lsn, pageid);
    }
}
