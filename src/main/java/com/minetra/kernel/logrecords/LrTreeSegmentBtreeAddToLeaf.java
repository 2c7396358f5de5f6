/*
 * Logs an insertion of a page run (a first page and a page count) into a B-tree leaf of a tree
 * segment, in the size tree or the other tree as a flag says. Besides the key, the flag and the
 * run, the record holds a second run that is used only when undoing a size-tree insertion. Redo
 * replays the insertion from the key, flag and run. Undo either reverses the second run's extent
 * allocation or removes the insertion, depending on the flag.
 */
package com.minetra.kernel.logrecords;

import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.TreeSegment;

public final class LrTreeSegmentBtreeAddToLeaf extends LrTreeSegmentWithUndo {

    private static final int LOGTYPE_TREE_SEGMENT_BTREE_ADD_TO_LEAF = 0x30;

    private static final int OFFSET_KEY = 24;
    private static final int OFFSET_SIZETREE = OFFSET_KEY + 2;   // boolean stored as 1 byte
    private static final int OFFSET_FIRSTPAGE = OFFSET_SIZETREE + 1;
    private static final int OFFSET_NUMPAGES = OFFSET_FIRSTPAGE + 7;
    private static final int OFFSET_UNDO_FIRSTPAGE = OFFSET_NUMPAGES + 4;
    private static final int OFFSET_UNDO_NUMPAGES = OFFSET_UNDO_FIRSTPAGE + 7;
    /**
     * Layout: key at 24, flag at 26, first page at 27, count at 34, undo first page at 38, undo
     * count at 45, for 49 bytes in all.
     */
    private static final int SIZE = OFFSET_UNDO_NUMPAGES + 4;

    public static long createTreeSegmentBtreeAddToLeaf(TransactionSession session,
            long pageId, int key, boolean isSizeTree, long firstPage, int numpages,
            long prevRecordLSN, long undoFirstPage, int undoNumPages) {
        byte[] lr = session.getLogRecordBuffer(SIZE);
        setType(lr, LOGTYPE_TREE_SEGMENT_BTREE_ADD_TO_LEAF);
        // The previous-LSN link depends on the tree: size-tree records chain to the caller's LSN,
        // others to the session's last LSN.
        long extentAllocInsLSN = isSizeTree ? prevRecordLSN : session.getLastLsn();
        setPrevLSN(lr, extentAllocInsLSN);
        setPageId(lr, pageId);
        Page.writeShort(lr, OFFSET_KEY, key);
        Page.writeByte(lr, OFFSET_SIZETREE, isSizeTree ? 1 : 0);
        Page.pack7(lr, OFFSET_FIRSTPAGE, firstPage);
        Page.writeInt(lr, OFFSET_NUMPAGES, numpages);
        Page.pack7(lr, OFFSET_UNDO_FIRSTPAGE, undoFirstPage);
        Page.writeInt(lr, OFFSET_UNDO_NUMPAGES, undoNumPages);

        return addLogRecord(lr, SIZE, session, pageId);
    }

    int getType() {
        return LOGTYPE_TREE_SEGMENT_BTREE_ADD_TO_LEAF;
    }

    void undoWithSegment(TransactionSession session, TreeSegment segment, byte[] lrdata, long pageid, long prevLSN) {
        boolean isSizeTree = Page.unpack1(lrdata, OFFSET_SIZETREE) != 0;
        if (isSizeTree) {
            int undoNumPages = Page.readInt(lrdata, OFFSET_UNDO_NUMPAGES);
            // A count of zero or less means no extent was recorded, and undo does nothing for the
            // size tree.
            if (undoNumPages > 0) {
            	long undoFirstPage = Page.unpack7(lrdata, OFFSET_UNDO_FIRSTPAGE);
            	// Owner-cache entries for the run are dropped before the extent allocation is
            	// undone; with first page 1000 and count 8, the 8-page range starting at 1000 is
            	// removed.
            	session.getServer().getOwnerCache().removeRange(undoFirstPage, undoNumPages);
            	segment.undoAllocExtent(session, undoFirstPage, undoNumPages, prevLSN);
            }
        } else {
        	long firstPage = Page.unpack7(lrdata, OFFSET_FIRSTPAGE);
        	int numPages = Page.readInt(lrdata, OFFSET_NUMPAGES);
        	// Reached only for the non-size tree, so isSizeTree is always false here.
        	segment.undoAddToLeaf(session, isSizeTree, firstPage, numPages, prevLSN);
        }
    }

    void redoWithSegment(TransactionSession session, TreeSegment segment, byte[] lrdata, long lsn, long pageid) {
        // The key was written as a short and is read back unsigned, giving 0 to 65535.
        int key = Page.readUnsignedShort(lrdata, OFFSET_KEY);
        boolean isSizeTree = Page.unpack1(lrdata, OFFSET_SIZETREE) != 0;
        long firstPage = Page.unpack7(lrdata, OFFSET_FIRSTPAGE);
        int numPages = Page.readInt(lrdata, OFFSET_NUMPAGES);
        segment.redoAddToLeaf(lsn, pageid, key, isSizeTree, firstPage, numPages);
    }
}
