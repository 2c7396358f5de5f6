/*
 * Logs that a data file grew by a run of pages. The record's page id locates the data file, and
 * the run is stored as a first page id plus a count. Undo drops the run from the owner cache and
 * asks the segment to undo that extent. Redo goes through the inherited creation-LSN and usability
 * checks before extending the file again.
 */
package com.minetra.kernel.logrecords;

import com.minetra.kernel.DataFile;
import com.minetra.kernel.LocalServer;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;

/**
 * 
 * Log record to extend a datafile with multiple pages
 * 
 * Layout:
 * 
 * 0 - 24 LogRecord base 24 - 7 firstpage pageid of the first page that is added
 * 31 - 4 pagecount number of pages added
 * 
 */
public final class LrAllocExtendMultiple extends LogRecordWithPageid
{
    /**
     * Must differ from every other type in LogRecord.CLASSES, since it chooses this class's slot
     * in the dispatch table.
     */
    private static final byte LOGTYPE_ALLOC_EXTEND_MULTIPLE = 36;
    private static final int LOGOFFSET_ALLOC_EXTEND_MULTIPLE_FIRSTPAGE = 24;
    private static final int LOGOFFSET_ALLOC_EXTEND_MULTIPLE_NUMPAGES = 31;
    /**
     * 35 = 24 bytes of base and page id, + 7 for the first page, + 4 for the count.
     */
    private static final int LOGOFFSET_ALLOC_EXTEND_MULTIPLE_SIZE = 35;

    public static long createLogRecordAllocExtendMultiple(TransactionSession session, long pageid, long firstPage, int numPages)
    {
        final byte[] record = session.getLogRecordBuffer(LOGOFFSET_ALLOC_EXTEND_MULTIPLE_SIZE);

        setType(record, LOGTYPE_ALLOC_EXTEND_MULTIPLE);
        // Links this record to the session's previous one, so undo can follow the chain backwards.
        setPrevLSN(record, session.getLastLsn());
        setPageId(record, pageid);
        Page.pack7(record, LOGOFFSET_ALLOC_EXTEND_MULTIPLE_FIRSTPAGE, firstPage);
        Page.writeInt(record, LOGOFFSET_ALLOC_EXTEND_MULTIPLE_NUMPAGES, numPages);

        return addLogRecord(record, LOGOFFSET_ALLOC_EXTEND_MULTIPLE_SIZE, session, pageid);
    }

    int getType()
    {
        return LOGTYPE_ALLOC_EXTEND_MULTIPLE;
    }

    void undo(TransactionSession session, byte[] record, long lsn, long prevLSN, boolean forceRecovery)
    {
        final LocalServer server = session.getServer();
        // This page id only finds the data file; the pages that were added are described by
        // firstPage and numPages.
        final long headerId = getPageId(record);
        final DataFile datafile = server.getDataFile(headerId);

        final long firstPage = Page.unpack7(record, LOGOFFSET_ALLOC_EXTEND_MULTIPLE_FIRSTPAGE);
        final int numPages = Page.readInt(record, LOGOFFSET_ALLOC_EXTEND_MULTIPLE_NUMPAGES);
        // For example, firstPage 1000 with numPages 8 passes that start and that count to the
        // cache. This happens before the usability check, like in LrAlloc.
        server.getOwnerCache().removeRange(firstPage, numPages);

        try
        {
            if (datafile != null && datafile.getSegment().isUsable())
                datafile.getSegment().undoAllocExtent(session, firstPage, numPages, prevLSN);
        }
        catch (RuntimeException e)
        {
            if (!forceRecovery)
                throw e;
            session.getServer().handleDataFileError(datafile, e, session.getContext());
        }
    }

    void redoWithPageid(TransactionSession session, byte[] record, long lsn, long pageid)
    {
        final long firstPage = Page.unpack7(record, LOGOFFSET_ALLOC_EXTEND_MULTIPLE_FIRSTPAGE);
        final int numPages = Page.readInt(record, LOGOFFSET_ALLOC_EXTEND_MULTIPLE_NUMPAGES);
        // Redo passes both the locating page id and the run, while undo uses only the run.
        DataFile.redoExtendWithPages(session, lsn, pageid, firstPage, numPages);
    }
}
