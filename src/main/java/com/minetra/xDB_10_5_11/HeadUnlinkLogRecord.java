/*
 * A redo-only 31-byte record that stores a 7-byte next-head page id under a queue head page,
 * chained to the prevLSN the caller passes in. Because of its base class it has no rollback step.
 * Recovery hands the page id, the next-head id and the LSN to setQueueNextRedo.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.TreeSegment;

// Redo-only record that sets the next head page of a queue head page to nextHead.
public final class HeadUnlinkLogRecord extends RedoOnlyLogRecord {

    private static final int TYPE = 45;
    private static final int NEXT_HEAD_OFFSET = 24;
    /**
     * The next-head id occupies 24..30, so SIZE is 31.
     */
    private static final int SIZE = NEXT_HEAD_OFFSET + 7;

    public static long logHeadUnlink(
                                    TransactionSession ctx,
                                    long pageID,
                                    long nextHead,
                                    long prevLSN)
    {
        String segmId = ctx.getSegmentRefForPage(pageID).getId();
        // For a segment that is not logged, the no-logging LSN is returned without a record.
        if (ctx.isNoLoggingSegment(segmId)) {
            return ctx.getNoLoggingLsn();
        }

        byte[] buffer = ctx.getLogRecordBuffer(SIZE);
        setType(buffer, TYPE);
        setPrevLsn(buffer, prevLSN);
        setPageId(buffer, pageID);
        Page.pack7(buffer, NEXT_HEAD_OFFSET, nextHead);
        return appendRecord(buffer, SIZE, ctx, pageID);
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
        long nextHead = Page.readLong7(pageData, NEXT_HEAD_OFFSET);
        // Unlike HeadLinkLogRecord's redo, this call also receives the logged page id.
        segm.setQueueNextRedo(lsn, pageID, nextHead, ctx.getContext());
    }

}
