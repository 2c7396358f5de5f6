/*
 * Logs a B-tree growing by one level, with a new root page placed over the old root. The 33-byte
 * record keys its header to the new root and holds the old root id at 24, the old depth in one
 * byte at 31 and the size-tree flag at 32. Redo passes all of these with the lsn to the segment;
 * undo takes no action.
 */
package com.minetra.kernel.logrecords;

import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.TreeSegment;

public final class LrTreeSegmentBtreeIncrementDepth extends LrTreeSegment {

    private static final int LOGTYPE_TREE_SEGMENT_BTREE_INCREMENT_DEPTH = 0x32;

    private static final int OFFSET_OLDROOT = 24;
    private static final int OFFSET_OLDDEPTH = OFFSET_OLDROOT + 7;
    private static final int OFFSET_SIZETREE = OFFSET_OLDDEPTH + 1; // boolean is stored as 1 byte
    private static final int SIZE = OFFSET_SIZETREE + 1;

    public static long createTreeSegmentBtreeIncrementDepth(TransactionSession session, long newroot, long oldroot, int oldDepth, boolean isSizeTree, long prevRecordLSN) {
        byte[] lr = session.getLogRecordBuffer(SIZE);
        setType(lr, LOGTYPE_TREE_SEGMENT_BTREE_INCREMENT_DEPTH);
        // The previous-LSN link comes from the caller rather than from the session.
        setPrevLSN(lr, prevRecordLSN);
        setPageId(lr, newroot);
        Page.pack7(lr, OFFSET_OLDROOT, oldroot);
        Page.writeByte(lr, OFFSET_OLDDEPTH, oldDepth);
        Page.writeByte(lr, OFFSET_SIZETREE, isSizeTree ? 1 : 0);
        return addLogRecord(lr, SIZE, session, newroot);
    }

    int getType() {
        return LOGTYPE_TREE_SEGMENT_BTREE_INCREMENT_DEPTH;
    }

    /**
     * Empty body: rolling back takes no action for this record.
     */
    void undo(TransactionSession session, byte[] lrdata, long lsn, long prevLSN, boolean isRecovery) {
    } // noop
    void redoWithSegment(TransactionSession session, TreeSegment segment, byte[] lrdata, long lsn, long pageid) {
        long oldroot = Page.unpack7(lrdata, OFFSET_OLDROOT);
        int oldDepth = Page.unpack1(lrdata, OFFSET_OLDDEPTH);
        boolean isSizeTree = Page.unpack1(lrdata, OFFSET_SIZETREE) != 0;

        segment.redoBtreeIncrementDepth(lsn, pageid, oldroot, oldDepth, isSizeTree);
    }
}
