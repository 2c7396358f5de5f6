/*
 * Logs the link from a queue head page to its next head page in a 31-byte record chained to the
 * session's last LSN. The two replay paths read different parts. undoOnSegment never reads the
 * stored next-head id and relinks using only the logged page id and the attempt id. redoInSegment
 * reads the next-head id and sets it with the replayed LSN, but does not pass the logged page id.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.TreeSegment;

// Logs the next head page of a queue head page.
public final class HeadLinkLogRecord extends TreeSegmentLogRecord {

    private static final int TYPE = 44;
    private static final int NEXT_HEAD_OFFSET = 24;
    /**
     * The next-head id takes 7 bytes at 24..30, so SIZE is 31.
     */
    private static final int SIZE = NEXT_HEAD_OFFSET + 7;

    public static long logHeadLink(
                                    TransactionSession ctx,
                                    long pageID,
                                    long nextHead)
    {
        String segmId = ctx.getSegmentRefForPage(pageID).getId();
        // Segments that are not logged get the no-logging LSN and no record.
        if (ctx.isNoLoggingSegment(segmId)) {
            return ctx.getNoLoggingLsn();
        }

        byte[] buffer = ctx.getLogRecordBuffer(SIZE);
        setType(buffer, TYPE);
        setPrevLsn(buffer, ctx.getLastLsn());
        setPageId(buffer, pageID);
        Page.pack7(buffer, NEXT_HEAD_OFFSET, nextHead);
        return appendRecord(buffer, SIZE, ctx, pageID);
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
        // pageData is not read here; nothing stored in the body is needed to undo.
        segm.linkQueueHead(ctx, pageID, attemptID);
    }

    @Override
    void redoInSegment(
                        TransactionSession ctx,
                        TreeSegment segm,
                        byte[] pageData,
                        long lsn,
                        long pageID)
    {
        long nextHead = Page.readLong7(pageData, NEXT_HEAD_OFFSET);
        segm.setQueueHeadRedo(lsn, nextHead, ctx.getContext());
    }
}
