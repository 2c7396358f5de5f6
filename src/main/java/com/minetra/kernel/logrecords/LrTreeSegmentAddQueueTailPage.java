/*
 * Records that a page was linked in as the new tail of a tree segment's queue. The 31-byte record
 * keys its header to the new tail page and packs the previous tail id at 24. Redo passes both to
 * the segment; undo takes no action.
 */
package com.minetra.kernel.logrecords;

import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.TreeSegment;

public final class LrTreeSegmentAddQueueTailPage extends LrTreeSegment {

    private static final int LOGTYPE_TREESEGMENT_ADD_QUEUE_TAIL_PAGE = 0x29;

    private static final int OFFSET_OLD_TAIL_ID = 24;
    private static final int SIZE = OFFSET_OLD_TAIL_ID + 7;

    public static long createTreeSegmentAddQueueTailPage(TransactionSession session, long newTailId, long oldTailId, long prevRecordLSN) {
        byte[] lr = session.getLogRecordBuffer(SIZE);
        setType(lr, LOGTYPE_TREESEGMENT_ADD_QUEUE_TAIL_PAGE);
        setPrevLSN(lr, prevRecordLSN);
        // The header page id is the new tail, so redo receives it as pageid next to the old tail
        // read from the body.
        setPageId(lr, newTailId);
        Page.pack7(lr, OFFSET_OLD_TAIL_ID, oldTailId);
        return addLogRecord(lr, SIZE, session, newTailId);
    }

    int getType() {
        return LOGTYPE_TREESEGMENT_ADD_QUEUE_TAIL_PAGE;
    }

    /**
     * Empty body: rolling back takes no action for this record.
     */
    void undo(TransactionSession session, byte[] lrdata, long lsn, long prevLSN, boolean isRecovery) {
    } // noop

    void redoWithSegment(TransactionSession session, TreeSegment segment, byte[] lrdata, long lsn, long pageid) {
        long oldTailId = Page.unpack7(lrdata, OFFSET_OLD_TAIL_ID);
        segment.redoAddQueueTailPage(lsn, pageid, oldTailId);
    }
}
