package com.minetra.kernel.logrecords;

import com.minetra.kernel.DataFile;
import com.minetra.kernel.TransactionSession;

/**
 * 
 * Log record to create a page as a segment header
 * 
 * Layout:
 * 
 * 0 - 17 LogRecord base 17 - 7 pageid id of the page to be added to the segment
 * as segment header 24 - 1 not used
 * 
 */
public final class LrCreateSegmentheader extends LogRecordWithPageid
{
    /**
     * The page id ends at offset 24; size 25 leaves one byte after it unused.
     */
    private static final byte LOGTYPE_CREATE_SEGMENTHEADER = 14;
    private static final int LOGOFFSET_CREATE_SEGMENTHEADER_SIZE = 25;

    public static long createLogRecordCreateSegmentHeader(TransactionSession session, long pageid)
    {
        final byte[] record = session.getLogRecordBuffer(LOGOFFSET_CREATE_SEGMENTHEADER_SIZE);
        setType(record, LOGTYPE_CREATE_SEGMENTHEADER);
        setPrevLSN(record, session.getLastLsn());
        setPageId(record, pageid);
        return addLogRecord(record, LOGOFFSET_CREATE_SEGMENTHEADER_SIZE, session, pageid);
    }

    int getType()
    {
        return LOGTYPE_CREATE_SEGMENTHEADER;
    }

    void undo(TransactionSession session, byte[] record, long lsn, long prevLSN, boolean forceRecovery)
    {
        // Nothing to undo here
    }

    /**
     * No null check on the datafile is needed: the base redo calls this only when the datafile
     * exists and its segment is usable.
     */
    void redoWithPageid(TransactionSession session, byte[] record, long lsn, long pageid)
    {
        final DataFile datafile = session.getServer().getDataFile(pageid);
        datafile.getSegment().redoCreateSegmentHeader(session, pageid, lsn);
    }
}
