package com.minetra.xDB_10_5_11;

import com.minetra.kernel.LocalSegment;
import com.minetra.kernel.TransactionSession;

/**
 * Log record for segment initialization.
 * Subclasses initialize the segment for a specific use, such as a library.
 */
public class SegmentInitLog extends PageLogRecord {
    public static final int SEGMENT_INIT_TYPE = 56;

    /**
     * Header only: type, previous LSN and the segment's super page id.
     */
    private static final int SEGMENT_INIT_SIZE = 24;

    /*
     * Write a LOG_SEGMENT_INIT record.
     */
    public static long logSegmentInit(final TransactionSession session, final long superid) {
        // The segment must not already have been initialized.
        final String segmId = session.getSegmentRef(superid).getId();
        // Checked only with assertions enabled; unlike other records, a dropped segment is not
        // skipped here.
        assert !session.isNoLoggingSegment(segmId);

        final byte log[] = session.getLogRecordBuffer(SEGMENT_INIT_SIZE);
        setType(log, SEGMENT_INIT_TYPE);
        setPrevLsn(log, session.getLastLsn());
        setPageId(log, superid);

        return appendRecord(log, SEGMENT_INIT_SIZE, session, superid);
    }

    @Override
    int getType() {
        return SEGMENT_INIT_TYPE;
    }

    /*
     * Redo or undo a segment initialization log record:
     * release the segment in the session, the buffer pool and the page accessor,
     * then initialize the segment for the log record's specific use.
     */
    @Override
    void applyRollback(final TransactionSession session, final byte[] record, final long lsn, final long prevLSN, final boolean forceRecovery) {
        final long pageid = getPageId(record);
        final LocalSegment segment = session.getSegmentRefForPage(pageid);
        final String segmId = segment.getId();

        // Release and cache removal come before initSegment, so it works on the segment without
        // its old cached pages.
        session.addNoLoggingSegment(segmId, lsn);

        session.getServer().getBufferPool().discardSegmentPages(segment);

        session.getServer().getPageAccessor().removeSegmentPages(segment);

        initSegment(segment, record);
        // Pages changed by initSegment are flushed before returning.
        session.flushWritablePages();
    }

    /**
     * Initialize the segment for this log record's specific use.  This may be called when redoing or undoing.
     * @param segment the segment to initialize
     * @param record the log record
     */
    void initSegment(LocalSegment segment, byte[] record) {
        // Default use: only trim the pages.
        segment.trimPages(true);
    }
    
    @Override
    void redoPage(final TransactionSession session, final byte[] record, final long lsn, final long pageid) {
        // do nothing
    }
}
