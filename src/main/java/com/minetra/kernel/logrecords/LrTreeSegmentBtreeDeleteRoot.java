/*
 * Logs the deletion of the root of a tree segment's B-tree, in the size tree or the other tree as
 * a one-byte flag says. The 25-byte record holds only the header and that flag at 24. Redo needs
 * only the lsn and the flag. Undo reuses the segment's page-delete undo with the header page id.
 */
package com.minetra.kernel.logrecords;

import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.TreeSegment;

public final class LrTreeSegmentBtreeDeleteRoot extends LrTreeSegmentWithUndo {
    private static final int LOGTYPE_TREE_SEGMENT_BTREE_DELETE_ROOT = 0x34;

    private static final int OFFSET_SIZETREE = 24;
    private static final int SIZE = OFFSET_SIZETREE + 1; // 1 byte for boolean

    public static long createTreeSegmentDeleteRoot(TransactionSession session, long pageId, boolean is_size_tree) {
        byte[] lr = session.getLogRecordBuffer(SIZE);
        setType(lr, LOGTYPE_TREE_SEGMENT_BTREE_DELETE_ROOT);
        // The previous-LSN link comes from the session's last LSN.
        setPrevLSN(lr, session.getLastLsn());
        setPageId(lr, pageId);
        Page.writeByte(lr, OFFSET_SIZETREE, is_size_tree ? 1 : 0);
        return addLogRecord(lr, SIZE, session, pageId);
    }

    int getType() {
        return LOGTYPE_TREE_SEGMENT_BTREE_DELETE_ROOT;
    }

    void undoWithSegment(TransactionSession session, TreeSegment segment, byte[] lrdata, long pageid, long prevLSN) {
        // The root id comes from the header, so the same undo call as for a child-page delete
        // serves here.
        segment.undoBtreeDeletePage(session, pageid, prevLSN);
    }

    void redoWithSegment(TransactionSession session, TreeSegment segment, byte[] lrdata, long lsn, long pageid) {
        boolean is_size_tree = Page.unpack1(lrdata, OFFSET_SIZETREE) != 0;
        segment.redoBtreeDeleteRoot(lsn, is_size_tree);
    }
}
