/*
 * Logs the removal of a page run from a B-tree leaf of a tree segment, in the size tree or the
 * other tree as a flag says. The 38-byte record holds the key at 24, the flag at 26, the first
 * page at 27 and the count at 34. Redo needs only the leaf, the key and the flag. The run is kept
 * for undo, which hands it back to the segment.
 */
package com.minetra.kernel.logrecords;

import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.TreeSegment;

public final class LrTreeSegmentBtreeRemoveFromLeaf extends LrTreeSegmentWithUndo {

    private static final int LOGTYPE_TREE_SEGMENT_BTREE_REMOVE_FROM_LEAF = 0x2e;

    private static final int OFFSET_KEY = 24;
    private static final int OFFSET_SIZETREE = OFFSET_KEY + 2; // boolean is stored as 1 byte
    private static final int OFFSET_FIRSTPAGE = OFFSET_SIZETREE + 1;
    private static final int OFFSET_NUMPAGES = OFFSET_FIRSTPAGE + 7;
    private static final int SIZE = OFFSET_NUMPAGES + 4;

    public static long createTreeSegmentBtreeRemoveFromLeaf(TransactionSession session, long leaf, int key,
            boolean isSizeTree, long firstPage, int numpages) {
        byte[] lr = session.getLogRecordBuffer(SIZE);
        setType(lr, LOGTYPE_TREE_SEGMENT_BTREE_REMOVE_FROM_LEAF);
        // The previous-LSN link comes from the session's last LSN.
        setPrevLSN(lr, session.getLastLsn());
        setPageId(lr, leaf);
        Page.writeShort(lr, OFFSET_KEY, key);
        Page.writeByte(lr, OFFSET_SIZETREE, isSizeTree ? 1 : 0);
        Page.pack7(lr, OFFSET_FIRSTPAGE, firstPage);
        Page.writeInt(lr, OFFSET_NUMPAGES, numpages);
        return addLogRecord(lr, SIZE, session, leaf);
    }

    int getType() {
        return LOGTYPE_TREE_SEGMENT_BTREE_REMOVE_FROM_LEAF;
    }

    void undoWithSegment(TransactionSession session, TreeSegment segment, byte[] lrdata, long pageid, long prevLSN) {
    	boolean isSizeTree = Page.unpack1(lrdata, OFFSET_SIZETREE) != 0;
    	long firstPage = Page.unpack7(lrdata, OFFSET_FIRSTPAGE);
    	int numPages = Page.readInt(lrdata, OFFSET_NUMPAGES);
    	// Only for the non-size tree are owner-cache entries for the run cleared before the
    	// segment restores it; with first page 500 and count 4, the 4-page range from 500 is
    	// cleared.
    	if (!isSizeTree) {
    		session.getServer().getOwnerCache().removeRange(firstPage, numPages);
    	}
        segment.undoRemoveFromLeaf(session, isSizeTree, firstPage, numPages, prevLSN);
    }

    void redoWithSegment(TransactionSession session, TreeSegment segment, byte[] lrdata, long lsn, long pageid) {
        int key = Page.readUnsignedShort(lrdata, OFFSET_KEY);
        boolean isSizeTree = Page.unpack1(lrdata, OFFSET_SIZETREE) != 0;

        // First page and count are not read on redo; they serve undo only.
        segment.redoRemoveFromLeaf(lsn, pageid, key, isSizeTree);
    }
}
