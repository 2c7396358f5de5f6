/*
 * Logs a switch of the queue tail. The record is filed under the new tail page, holds the old tail
 * page id, is 31 bytes long and is chained to the caller's prevLSN. Rollback does nothing.
 * Recovery reads the old tail id and passes both ids and the LSN to redoAppendQueuePage.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.TreeSegment;

public final class SwitchTailLogRecord extends TreeLogRecord {

    private static final int TYPE = 41;
    private static final int OLD_TAIL_OFFSET = 24;
    /**
     * The literal 31 equals OLD_TAIL_OFFSET + 7, the end of the 7-byte old tail id, so the two
     * values must be kept in step.
     */
    private static final int SIZE = 31;

    public static long logSwitchTail(
                                        TransactionSession ctx,
                                        long newTailId,
                                        long oldTailId,
                                        long prevLSN)
    {
        String segmId = ctx.getSegmentRefForPage(newTailId).getId();
        // If the new tail's segment is not logged, the no-logging LSN is returned without a
        // record.
        if (ctx.isNoLoggingSegment(segmId)) {
            return ctx.getNoLoggingLsn();
        }

        byte[] buffer = ctx.getLogRecordBuffer(SIZE);
        setType(buffer, TYPE);
        setPrevLsn(buffer, prevLSN);
        setPageId(buffer, newTailId);
        Page.pack7(buffer, OLD_TAIL_OFFSET, oldTailId);
        return appendRecord(buffer, SIZE, ctx, newTailId);
    }

    @Override
    int getType() {
        return TYPE;
    }

    @Override
    void applyRollback(
                    TransactionSession ctx,
                    byte[] buffer,
                    long lsn,
                    long prevLSN,
                    boolean force)
    {
    }

    @Override
    void redoInSegment(
                        TransactionSession ctx,
                        TreeSegment segm,
                        byte[] pageData,
                        long lsn,
                        long pageID)
    {
        long oldTailID = Page.readLong7(pageData, OLD_TAIL_OFFSET);
        segm.redoAppendQueuePage(lsn, pageID, oldTailID, ctx.getContext());
    }

}
