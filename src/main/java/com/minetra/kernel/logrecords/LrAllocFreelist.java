package com.minetra.kernel.logrecords;

import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.QueueSegment;

/**
 * 
 * Log record to get an allocated page from the freelist a chain of this is used
 * in undo and the redo of the same lsn
 * 
 * Layout:
 * 
 * 0 - 24 LogRecord base 24 - 7 allocid id of the allocpage from which alloc is
 * taken 31 - 2 allococfset offset of the allocated pageid in this allocpage
 * 
 */
public final class LrAllocFreelist extends LrAlloc
{
    /**
     * Fields: allocId (7 bytes) at 24, alloc offset (2 bytes) at 31, so the size is 31 + 2 = 33.
     */
    private static final byte LOGTYPE_ALLOC_FREELIST = 7;
    private static final int LOGOFFSET_ALLOC_FREELIST_ALLOCID = 24;
    private static final int LOGOFFSET_ALLOC_FREELIST_ALLOCOFFSET = 31;
    private static final int LOGOFFSET_ALLOC_FREELIST_SIZE = 33;

    /**
     * prevLSN is the session's most recent LSN. Undo is inherited from LrAlloc and frees the
     * single page.
     */
    public static long createLogRecordAllocFromFreelist(TransactionSession session, long pageid, long allocId, int allocOffset)
    {
        final byte[] record = session.getLogRecordBuffer(LOGOFFSET_ALLOC_FREELIST_SIZE);
        setType(record, LOGTYPE_ALLOC_FREELIST);
        setPrevLSN(record, session.getLastLsn());
        setPageId(record, pageid);
        Page.pack7(record, LOGOFFSET_ALLOC_FREELIST_ALLOCID, allocId);
        Page.writeShort(record, LOGOFFSET_ALLOC_FREELIST_ALLOCOFFSET, allocOffset);
        return addLogRecord(record, LOGOFFSET_ALLOC_FREELIST_SIZE, session, pageid);
    }

    int getType()
    {
        return LOGTYPE_ALLOC_FREELIST;
    }

    /**
     * Redo uses only allocId and the offset; the header page id is not passed on.
     */
    void redoWithPageid(TransactionSession session, byte[] record, long lsn, long pageid)
    {
        final long allocId = Page.unpack7(record, LOGOFFSET_ALLOC_FREELIST_ALLOCID);
        final int allocOffset = Page.readUnsignedShort(record, LOGOFFSET_ALLOC_FREELIST_ALLOCOFFSET);
        QueueSegment.redoAllocFromFreelist(session, lsn, allocId, allocOffset);
    }
}
