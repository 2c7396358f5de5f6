package com.minetra.kernel.logrecords;

import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.QueueSegment;

/**
 * 
 * Log record to get an allocated page from allocpage a chain of this is used in
 * undo and the redo of the same lsn
 * 
 * Layout:
 * 
 * 0 - 24 LogRecord base 24 - 7 allocid id of the allocpage from which alloc is
 * taken 31 - 2 allococfset offset of the allocated pageid in this allocpage 33
 * - 8 pagelsn
 * 
 */
public final class LrAllocClr extends LogRecordCLR
{
    /**
     * Fields: allocId (7 bytes) at 24, alloc offset (2 bytes) at 31, page LSN (8 bytes) at 33;
     * size 33 + 8 = 41.
     */
    private static final byte LOGTYPE_ALLOC_CLR = 9;
    private static final int LOGOFFSET_ALLOC_CLR_ALLOCID = 24;
    private static final int LOGOFFSET_ALLOC_CLR_ALLOCOFFSET = 31;
    private static final int LOGOFFSET_ALLOC_CLR_PAGELSN = 33;
    private static final int LOGOFFSET_ALLOC_CLR_SIZE = 41;

    /**
     * prevLSN comes from the caller, not the session's most recent LSN, so the caller decides
     * where the undo chain continues.
     */
    public static long createLogRecordAllocCLR(TransactionSession session, long pageid, long allocId, int allocOffset,
            long pagelsn, long prevLSN)
    {
        final byte[] record = session.getLogRecordBuffer(LOGOFFSET_ALLOC_CLR_SIZE);
        setType(record, LOGTYPE_ALLOC_CLR);
        setPrevLSN(record, prevLSN);
        setPageId(record, pageid);
        Page.pack7(record, LOGOFFSET_ALLOC_CLR_ALLOCID, allocId);
        Page.writeShort(record, LOGOFFSET_ALLOC_CLR_ALLOCOFFSET, allocOffset);
        Page.writeLong(record, LOGOFFSET_ALLOC_CLR_PAGELSN, pagelsn);
        return addLogRecord(record, LOGOFFSET_ALLOC_CLR_SIZE, session, pageid);
    }

    int getType()
    {
        return LOGTYPE_ALLOC_CLR;
    }

    /**
     * The stored page LSN is not read during redo.
     */
    void redoWithPageid(TransactionSession session, byte[] record, long lsn, long pageid)
    {
        final long allocId = Page.unpack7(record, LOGOFFSET_ALLOC_CLR_ALLOCID);
        final int allocOffset = Page.readUnsignedShort(record, LOGOFFSET_ALLOC_CLR_ALLOCOFFSET);
        QueueSegment.redoAllocCLR(session, lsn, pageid, allocId, allocOffset);
    }
}
