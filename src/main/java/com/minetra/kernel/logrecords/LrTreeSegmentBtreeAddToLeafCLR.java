/*
 * Writes and replays a compensation record for a btree add-to-leaf. The create method fills a
 * session log buffer with type, previous LSN, page id, key and tree flag, appends it through
 * addLogRecord and returns that call's result. On redo, the inherited LrTreeSegment path finds the
 * page's tree segment and calls redoWithSegment.
 */
package com.minetra.kernel.logrecords;

import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.TreeSegment;

/**
 * Compensation for an add-to-leaf. It holds only key and tree flag: key at 24, flag at 26, so the
 * record is 27 bytes.
 */
public final class LrTreeSegmentBtreeAddToLeafCLR extends LrTreeSegmentCLR {

    private static final int LOGTYPE_TREE_SEGMENT_BTREE_ADD_TO_LEAF_CLR = 0x31;

    private static final int OFFSET_KEY = 24;
    private static final int OFFSET_SIZETREE = OFFSET_KEY + 2; // boolean is stored as 1 byte
    private static final int SIZE = OFFSET_SIZETREE + 1;

    public static long createTreeSegmentBtreeAddToLeafCLR(TransactionSession session, long pageId, int key, boolean isSizeTree, long prevRecordLSN) {
        byte[] lr = session.getLogRecordBuffer(SIZE);
        setType(lr, LOGTYPE_TREE_SEGMENT_BTREE_ADD_TO_LEAF_CLR);
        // The previous LSN comes from the caller, so the CLR links to whatever record the undo
        // names rather than to the session's latest one.
        setPrevLSN(lr, prevRecordLSN);
        setPageId(lr, pageId);
        // Redo reads the key back as an unsigned short, so only keys from 0 to 65535 come back
        // unchanged.
        Page.writeShort(lr, OFFSET_KEY, key);
        Page.writeByte(lr, OFFSET_SIZETREE, isSizeTree ? 1 : 0);
        return addLogRecord(lr, SIZE, session, pageId);
    }

    int getType() {
        return LOGTYPE_TREE_SEGMENT_BTREE_ADD_TO_LEAF_CLR;
    }

    void redoWithSegment(TransactionSession session, TreeSegment segment, byte[] lrdata, long lsn, long pageid) {
        int key = Page.readUnsignedShort(lrdata, OFFSET_KEY);
        boolean isSizeTree = Page.unpack1(lrdata, OFFSET_SIZETREE) != 0;
        segment.redoAddToLeafCLR(lsn, pageid, key, isSizeTree);
    }

}
