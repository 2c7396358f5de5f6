package com.minetra.kernel.logrecords;

import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.QueueSegment;

/**
 * 
 * Log record to allocate an allocpage (it is assumed always called after the
 * allocpage was allocated)
 * 
 * Layout:
 * 
 * 0 - 24 LogRecord base 24 - 7 superid id of the new allocpage 31 - 7 allocid
 * id of the allocpage where this allo took place
 * 
 */
public final class LrAllocAllocpage extends LrAlloc
{
    /**
     * Fields: superId (7 bytes) at 24, allocId (7 bytes) at 31, so the size is 31 + 7 = 38.
     */
    private static final byte LOGTYPE_ALLOC_ALLOCPAGE = 8;
    private static final int LOGOFFSET_ALLOC_ALLOCPAGE_SUPERID = 24;
    private static final int LOGOFFSET_ALLOC_ALLOCPAGE_ALLOCID = 31;
    private static final int LOGOFFSET_ALLOC_ALLOCPAGE_SIZE = 38;

    /**
     * prevLSN is the session's most recent LSN, chaining this record behind the session's previous
     * one.
     */
    public static long createLogRecordAllocFromAllocpage(TransactionSession session, long pageid, long superId, long allocId)
    {
        final byte[] record = session.getLogRecordBuffer(LOGOFFSET_ALLOC_ALLOCPAGE_SIZE);
        setType(record, LOGTYPE_ALLOC_ALLOCPAGE);
        setPrevLSN(record, session.getLastLsn());
        setPageId(record, pageid);
        Page.pack7(record, LOGOFFSET_ALLOC_ALLOCPAGE_SUPERID, superId);
        Page.pack7(record, LOGOFFSET_ALLOC_ALLOCPAGE_ALLOCID, allocId);
        return addLogRecord(record, LOGOFFSET_ALLOC_ALLOCPAGE_SIZE, session, pageid);
    }

    int getType()
    {
        return LOGTYPE_ALLOC_ALLOCPAGE;
    }

    /**
     * Redo works from superId and allocId only; the header page id is not passed on.
     */
    void redoWithPageid(TransactionSession session, byte[] record, long lsn, long pageid)
    {
        long superId = Page.unpack7(record, LOGOFFSET_ALLOC_ALLOCPAGE_SUPERID);
        long allocId = Page.unpack7(record, LOGOFFSET_ALLOC_ALLOCPAGE_ALLOCID);
        QueueSegment.redoAllocFromAllocpage(session, lsn, superId, allocId);
    }
}
