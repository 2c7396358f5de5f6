/*
 * Logs pages appended to a queue tail page. The record stores a 2-byte position within the tail
 * page, the first appended page id and the page count, 37 bytes in all, chained to the session's
 * last LSN. undoOnSegment needs only the position and passes it, with the tail page id, to
 * logPagesFreed. redoInSegment reads all three fields and passes them, with the session and the
 * LSN, to redoTailAppend.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.TreeSegment;

// Logs pages appended at tailInPage of a tail page: the first page is firstPage and
// the number of pages is numPages.
public final class TailAppendLogRecord extends TreeSegmentLogRecord {

    private static final int TYPE = 39;
    private static final int TAIL_IN_PAGE_OFFSET = 24;
    private static final int FIRST_PAGE_OFFSET = TAIL_IN_PAGE_OFFSET + 2;
    private static final int NUM_PAGES_OFFSET = FIRST_PAGE_OFFSET + 7;
    /**
     * Body layout: position 24..25, first page 26..32, count 33..36, so SIZE is 37.
     */
    private static final int SIZE = NUM_PAGES_OFFSET + 4;

    public static long logTailAppend(
                                    TransactionSession ctx,
                                    long tailID,
                                    int tailInPage,
                                    long firstPage,
                                    int numPages)
    {
        String segmId = ctx.getSegmentRefForPage(tailID).getId();
        // For a segment that is not logged, the no-logging LSN is returned and nothing is
        // appended.
        if (ctx.isNoLoggingSegment(segmId)) {
            return ctx.getNoLoggingLsn();
        }

        byte[] buffer = ctx.getLogRecordBuffer(SIZE);
        setType(buffer, TYPE);
        setPrevLsn(buffer, ctx.getLastLsn());
        setPageId(buffer, tailID);
        Page.writeShort(buffer, TAIL_IN_PAGE_OFFSET, tailInPage);
        Page.pack7(buffer, FIRST_PAGE_OFFSET, firstPage);
        Page.writeInt(buffer, NUM_PAGES_OFFSET, numPages);
        return appendRecord(buffer, SIZE, ctx, tailID);
    }

    @Override
    int getType() {
        return TYPE;
    }

    @Override
    void undoOnSegment(
                        TransactionSession ctx,
                        TreeSegment segm,
                        byte[] pageData,
                        long pageID,
                        long attemptID)
    {
        int tailInPage = Page.readUnsignedShort(
                pageData,
                TAIL_IN_PAGE_OFFSET);
        // Undo does not read firstPage or numPages; they serve redo only.
        segm.logPagesFreed(ctx, pageID, tailInPage, attemptID);
    }

    @Override
    void redoInSegment(
                        TransactionSession ctx,
                        TreeSegment segm,
                        byte[] pageData,
                        long lsn,
                        long pageID)
    {
        int tailInPage = Page.readUnsignedShort(
                pageData,
                TAIL_IN_PAGE_OFFSET);
        long firstPage = Page.readLong7(pageData, FIRST_PAGE_OFFSET);
        int numPages = Page.readInt(pageData, NUM_PAGES_OFFSET);
        // Unlike the other redo calls in this package, this one passes the session itself, not
        // ctx.getContext(), and passes it first.
        segm.redoTailAppend(
                ctx, lsn, pageID, tailInPage, firstPage, numPages);
    }

}
