/*
 * Writes and replays a compensation record for a btree remove-from-leaf. The create method lays
 * out key, tree flag, first page and page count in a session log buffer and appends it through
 * addLogRecord. Redo reaches redoWithSegment through the inherited LrTreeSegment check for a tree
 * segment, then decodes the same fields and hands them to the segment.
 */
package com.minetra.kernel.logrecords;

import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.TreeSegment;

/**
 * Compensation for a remove-from-leaf. It has the same offsets as that record (38 bytes), and its
 * redo, unlike the original's, needs the range.
 */
public final class LrTreeSegmentBtreeRemoveFromLeafCLR extends LrTreeSegmentCLR {

    private static final int LOGTYPE_TREE_SEGMENT_BTREE_REMOVE_FROM_LEAF_CLR = 0x2f;

    private static final int OFFSET_KEY = 24;
    private static final int OFFSET_SIZETREE = OFFSET_KEY + 2; // 1 byte boolean
    private static final int OFFSET_FIRSTPAGE = OFFSET_SIZETREE + 1;
    private static final int OFFSET_NUMPAGES = OFFSET_FIRSTPAGE + 7;
    private static final int SIZE = OFFSET_NUMPAGES + 4;

    public static long createTreeSegmentBtreeRemoveFromLeafCLR(TransactionSession session, long leaf, int key, 
    		boolean isSizeTree, long firstPage, int numpages,long prevRecordLSN) {
        byte[] lr = session.getLogRecordBuffer(SIZE);
        setType(lr, LOGTYPE_TREE_SEGMENT_BTREE_REMOVE_FROM_LEAF_CLR);
        // Chains to the caller-given LSN, not to the session's latest.
        setPrevLSN(lr, prevRecordLSN);
        setPageId(lr, leaf);
        Page.writeShort(lr, OFFSET_KEY, key);
        // The flag takes one byte, 1 for a size tree and 0 otherwise, and redo treats any nonzero
        // byte as true.
        Page.writeByte(lr, OFFSET_SIZETREE, isSizeTree ? 1 : 0);
        Page.pack7(lr, OFFSET_FIRSTPAGE, firstPage);
        Page.writeInt(lr, OFFSET_NUMPAGES, numpages);
        return addLogRecord(lr, SIZE, session, leaf);
    }

    int getType() {
        return LOGTYPE_TREE_SEGMENT_BTREE_REMOVE_FROM_LEAF_CLR;
    }

    void redoWithSegment(TransactionSession session, TreeSegment segment, byte[] lrdata, long lsn, long pageid) {
        int key = Page.readUnsignedShort(lrdata, OFFSET_KEY);
        boolean isSizeTree = Page.unpack1(lrdata, OFFSET_SIZETREE) != 0;
    	// The range is read from the same offsets it was written to, 27 for the 7-byte first page
    	// and 34 for the 4-byte count, so the create and redo methods must change together.
    	long firstPage = Page.unpack7(lrdata, OFFSET_FIRSTPAGE);
    	int numPages = Page.readInt(lrdata, OFFSET_NUMPAGES);
        segment.redoRemoveFromLeafCLR(lsn, pageid, key, isSizeTree, firstPage, numPages);
    }

}
