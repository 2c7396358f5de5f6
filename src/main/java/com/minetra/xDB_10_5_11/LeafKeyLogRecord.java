/*
 * A redo-only 27-byte record that names a key position and a tree kind on a tree page, chained to
 * the prevLSN the caller supplies. There is no rollback step. On recovery both fields are read
 * back and passed, with the page id and the LSN, to the segment's removeKey.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.TreeSegment;

// Redo-only record holding a key position and the tree kind for a page.
public final class LeafKeyLogRecord extends RedoOnlyLogRecord {

    private static final int TYPE = 49;
    private static final int KEY_OFFSET = 24;
    /**
     * The literal 26 equals KEY_OFFSET + 2 and places the flag right after the 2-byte key. If
     * KEY_OFFSET changes, this value has to change with it.
     */
    private static final int IS_SIZE_TREE_OFFSET = 26;
    private static final int SIZE = IS_SIZE_TREE_OFFSET + 1;

    public static long logLeafKey(
                                    TransactionSession ctx,
                                    long pageID,
                                    int key,
                                    boolean isSizeTree,
                                    long prevLSN)
    {
        String segmId = ctx.getSegmentRefForPage(pageID).getId();
        // Returns the no-logging LSN and writes nothing when the segment is not logged.
        if (ctx.isNoLoggingSegment(segmId)) {
            return ctx.getNoLoggingLsn();
        }
        byte[] buffer = ctx.getLogRecordBuffer(SIZE);
        setType(buffer, TYPE);
        setPrevLsn(buffer, prevLSN);
        setPageId(buffer, pageID);
        Page.writeShort(buffer, KEY_OFFSET, key);
        Page.writeByte(buffer, IS_SIZE_TREE_OFFSET, isSizeTree ? 1 : 0);
        return appendRecord(buffer, SIZE, ctx, pageID);
    }

    @Override
    int getType() {
        return TYPE;
    }

    @Override
    void redoInSegment(
                        TransactionSession ctx,
                        TreeSegment segm,
                        byte[] pageData,
                        long lsn,
                        long pageID)
    {
        int key = Page.readUnsignedShort(
                pageData,
                KEY_OFFSET);
        // Any nonzero byte counts as a size tree; logLeafKey itself writes only 0 or 1.
        boolean isSizeTree = Page.unpack1(
                pageData,
                IS_SIZE_TREE_OFFSET) != 0;
        segm.removeKey(
                lsn, pageID, key, isSizeTree, ctx.getContext());
    }

}
