/*
 * Logs a queue-head position as a 2-byte offset within the head page. The record is 26 bytes,
 * appended under that page id and chained to the session's last LSN. undoOnSegment passes the page
 * id, the stored offset and the attempt id to updateQueueHead. redoInSegment passes the replayed
 * LSN, the page id and the offset to redoQueueHead.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.TreeSegment;

// Stores the offset of the queue head within the head page; undo restores the head to it.
public final class HeadInsertLogRecord extends TreeSegmentLogRecord {

    private static final int TYPE = 42;
    private static final int HEAD_IN_PAGE_OFFSET = 24;
    /**
     * The offset occupies bytes 24..25, so SIZE is 26 and the offset is read back as 0..65535.
     */
    private static final int SIZE = HEAD_IN_PAGE_OFFSET + 2;

    public static long logHeadInsert(TransactionSession ctx,
                                     long headInPage,
                                     int headOffset)
    {
        String segmId = ctx.getSegmentRefForPage(headInPage).getId();
        // For a segment that is not logged, the no-logging LSN is returned and no record is
        // written.
        if (ctx.isNoLoggingSegment(segmId)) {
            return ctx.getNoLoggingLsn();
        }

        byte[] buffer = ctx.getLogRecordBuffer(SIZE);
        setType(buffer, TYPE);
        setPrevLsn(buffer, ctx.getLastLsn());
        setPageId(buffer, headInPage);
        Page.writeShort(buffer, HEAD_IN_PAGE_OFFSET, headOffset);
        return appendRecord(buffer, SIZE, ctx, headInPage);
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
        int headOffset = Page.readUnsignedShort(
                pageData,
                HEAD_IN_PAGE_OFFSET);
        // The page id comes from the record header, passed in by the caller. Only the offset is
        // read from the record body.
        segm.updateQueueHead(ctx, pageID, headOffset, attemptID);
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

        // Redo passes ctx.getContext(), whereas undo passes the session itself.
        segm.redoQueueHead(lsn, pageID, headOffset, ctx.getContext());
    }

}
