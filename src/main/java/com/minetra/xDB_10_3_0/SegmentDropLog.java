package com.minetra.xDB_10_3_0;

import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.LocalSegment;

public class SegmentDropLog extends PageLogRecord
{
    /**
     * The record is the 24-byte header only; its page id is the segment's super page.
     */
    public static long writeDropSegment(TransactionSession session, long superid)
    {
        final int size = 24;
        byte[] record = session.getLogRecordBuffer(size);
        setRecordType(record, 56);
        setPrevLSN(record, session.getLastLsn());
        setPageId(record, superid);
        return logPageUpdate(record, size, session, superid);
    }

    @Override
    int getType()
    {
        return 56;
    }

    @Override
    void applyRedo(TransactionSession session, byte[] record, long lsn, long prevLSN, boolean forceRecovery)
    {
        long pageid = getPageId(record);                                                               // | get the pageid from the record
        LocalSegment segment = session.getSegmentRef(pageid);                                          // | get the segment of that page from the session
        String segmId = segment.getId();                                                               // | get the segment id from that segment
        // The segment is registered at this lsn before its buffers are evicted and its structures
        // rebuilt.
        session.addNoLogSegment(segmId, lsn);                                                          // | register the segment id with its lsn
        session.getServer().getBufferPool().evictSegment(segment);                                     // | evict the segment from the buffers
        segment.rebuildStructures();
        // Pages and logs are flushed only after the rebuild, so the flushed state already reflects
        // the drop.
        session.flushWritablePages();                                                                  // | write the session's writable pages
        session.getServer().flushLogs(false);
        session.getServer().getMetrics().segmentDropped(segment);
    }

    /**
     * Intentionally empty; the drop is replayed in applyRedo.
     */
    @Override
    void redoPage(TransactionSession session, byte[] record, long lsn, long pageid)
    {
    }
}
