/*
 * Logs the deletion of a child page from a tree segment's B-tree. The 34-byte record keys its
 * header to pageId and holds the 7-byte child id at 24, a key number at 31 and the size-tree flag
 * at 33. Redo uses the header page, the key number and the flag; undo needs only the child id.
 */
package com.minetra.kernel.logrecords;

import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.TreeSegment;

public final class LrTreeSegmentBtreeDeletePage extends LrTreeSegmentWithUndo {
    private static final int LOGTYPE_TREE_SEGMENT_BTREE_DELETE_PAGE = 0x35;

    private static final int OFFSET_CHILD = 24;
    private static final int OFFSET_PARENTKEYNUM = OFFSET_CHILD + 7;
    private static final int OFFSET_SIZETREE = OFFSET_PARENTKEYNUM + 2;
    private static final int SIZE = OFFSET_SIZETREE + 1; // 1 byte for boolean

    public static long createTreeSegmentBtreeDeletePage(TransactionSession session, long pageId, long child, int parentKeynum, boolean is_size_tree) {
        byte[] lr = session.getLogRecordBuffer(SIZE);
        setType(lr, LOGTYPE_TREE_SEGMENT_BTREE_DELETE_PAGE);
        // The previous-LSN link comes from the session's last LSN.
        setPrevLSN(lr, session.getLastLsn());
        setPageId(lr, pageId);
        Page.pack7(lr, OFFSET_CHILD, child);
        Page.writeShort(lr, OFFSET_PARENTKEYNUM, parentKeynum);
        Page.writeByte(lr, OFFSET_SIZETREE, is_size_tree ? 1 : 0);
        return addLogRecord(lr, SIZE, session, pageId);
    }

    int getType() {
        return LOGTYPE_TREE_SEGMENT_BTREE_DELETE_PAGE;
    }

    void undoWithSegment(TransactionSession session, TreeSegment segment, byte[] lrdata, long pageid, long prevLSN) {
        long child = Page.unpack7(lrdata, OFFSET_CHILD);
        // Undo works from the child id alone; the key number and the flag are not read here.
        segment.undoBtreeDeletePage(session, child, prevLSN);
    }

    void redoWithSegment(TransactionSession session, TreeSegment segment, byte[] lrdata, long lsn, long pageid) {
        // The key number is read unsigned, giving 0 to 65535.
        int parentKeynum = Page.readUnsignedShort(lrdata, OFFSET_PARENTKEYNUM);
        boolean is_size_tree = Page.unpack1(lrdata, OFFSET_SIZETREE) != 0;
        segment.redoBtreeDeletePage(lsn, pageid, parentKeynum, is_size_tree);
    }
}
