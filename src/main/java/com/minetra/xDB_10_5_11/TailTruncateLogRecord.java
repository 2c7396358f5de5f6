/*
 * A redo-only 26-byte record for freeing a queue tail page from a 2-byte position onward. It is
 * filed under the tail page and chained to the prevLSN the caller supplies. Recovery passes the
 * position, the page id and the LSN to redoTailFree, and there is no rollback step.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.TreeSegment;

// Redo-only record that frees the tail of a page from offset tailInPage.
public final class TailTruncateLogRecord extends RedoOnlyLogRecord {

    private static final int TYPE = 40;
    private static final int TAIL_IN_PAGE_OFFSET = 24;
    /**
     * The position occupies 24..25, so SIZE is 26: the same first field as TailAppendLogRecord,
     * with nothing after it.
     */
    private static final int SIZE = TAIL_IN_PAGE_OFFSET + 2;

    public static long logTailTruncate(TransactionSession ctx,
                                       long tailID,
                                       int tailInPage,
                                       long prevLSN)
    {
        String segmId = ctx.getSegmentRefForPage(tailID).getId();
        // If the tail page's segment is not logged, the no-logging LSN is returned and no record
        // is written.
        if (ctx.isNoLoggingSegment(segmId)) {
            return ctx.getNoLoggingLsn();
        }

        byte[] buffer = ctx.getLogRecordBuffer(SIZE);
        setType(buffer, TYPE);
        setPrevLsn(buffer, prevLSN);
        setPageId(buffer, tailID);
        Page.writeShort(buffer, TAIL_IN_PAGE_OFFSET, tailInPage);
        return appendRecord(buffer, SIZE, ctx, tailID);
    }

    @Override
    int getType() {
        return TYPE;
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
        // The position is read unsigned, so it arrives as 0..65535.
        segm.redoTailFree(lsn, pageID, tailInPage, ctx.getContext());
    }

}
