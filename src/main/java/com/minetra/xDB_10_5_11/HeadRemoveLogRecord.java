/*
 * Logs the removal of a queue-head position as a 26-byte redo-only record. It holds a 2-byte
 * offset, is filed under the head page id and is chained to the caller's prevLSN. Rollback does
 * nothing for it. Recovery reads the offset and passes it, with the page id and the LSN, to the
 * segment's undoQueueHead.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.TreeSegment;

// Redo-only record holding the offset of the queue head within the head page.
public final class HeadRemoveLogRecord extends RedoOnlyLogRecord {

    private static final int TYPE = 43;
    private static final int HEAD_IN_PAGE_OFFSET = 24;
    /**
     * The offset sits at 24..25, giving SIZE 26, the same layout as HeadInsertLogRecord.
     */
    private static final int SIZE = HEAD_IN_PAGE_OFFSET + 2;

    public static long logHeadRemove(
                                    TransactionSession ctx,
                                    long headInPage,
                                    int headOffset,
                                    long prevLSN)
    {
        String segmId = ctx.getSegmentRefForPage(headInPage).getId();
        // If the head page's segment is not logged, the no-logging LSN is returned and nothing is
        // appended.
        if (ctx.isNoLoggingSegment(segmId)) {
            return ctx.getNoLoggingLsn();
        }

        byte[] buffer = ctx.getLogRecordBuffer(SIZE);
        setType(buffer, TYPE);
        setPrevLsn(buffer, prevLSN);
        setPageId(buffer, headInPage);
        Page.writeShort(buffer, HEAD_IN_PAGE_OFFSET, headOffset);
        return appendRecord(buffer, SIZE, ctx, headInPage);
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
        int headOffset = Page.readUnsignedShort(
                pageData,
                HEAD_IN_PAGE_OFFSET);

        // The offset is read unsigned, so values 0..65535 reach undoQueueHead unchanged.
        segm.undoQueueHead(lsn, pageID, headOffset, ctx.getContext());
    }

}
