/*
 * Builds and replays a 34-byte record that links a child page under a key of its parent.
 * logChildLink packs the child page id, the parent key number and the tree-kind flag after the
 * common header, then appends the record under the parent page id. redoInSegment reads back the
 * key number and flag to merge the node. undoOnSegment reads only the child id. Both read the
 * record bytes at the same offsets logChildLink wrote them to.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.TreeSegment;

// Logged against the parent page; undo returns the child page to the segment.
public final class ChildLinkLogRecord extends TreeSegmentLogRecord {

    private static final int TYPE = 53;
    /**
     * Body layout: child id in 7 bytes at 24..30, key number in 2 bytes at 31..32, flag byte at
     * 33, so SIZE is 34.
     */
    private static final int CHILD_OFFSET = 24;
    private static final int PARENT_KEYNUM_OFFSET = CHILD_OFFSET + 7;
    private static final int IS_SIZE_TREE_OFFSET = PARENT_KEYNUM_OFFSET + 2;
    private static final int SIZE = IS_SIZE_TREE_OFFSET + 1;

    public static long logChildLink(
                                    TransactionSession ctx,
                                    long parentID,
                                    long childID,
                                    int keyNumber,
                                    boolean isSizeTree)
    {
        String segmId = ctx.getSegmentRefForPage(parentID).getId();
        // When the parent's segment is not logged, the session's no-logging LSN is returned and no
        // record is written.
        if (ctx.isNoLoggingSegment(segmId)) {
            return ctx.getNoLoggingLsn();
        }
        byte[] buffer = ctx.getLogRecordBuffer(SIZE);
        setType(buffer, TYPE);
        // The record is chained to the session's last LSN, not to an LSN passed in by the caller.
        setPrevLsn(buffer, ctx.getLastLsn());
        setPageId(buffer, parentID);
        Page.pack7(buffer, CHILD_OFFSET, childID);
        // The key number is written as a short and read back unsigned, so it is treated as
        // 0..65535.
        Page.writeShort(buffer, PARENT_KEYNUM_OFFSET, keyNumber);
        Page.writeByte(buffer, IS_SIZE_TREE_OFFSET, isSizeTree ? 1 : 0);
        return appendRecord(buffer, SIZE, ctx, parentID);
    }

    @Override
    int getType() {
        return TYPE;
    }

    @Override
    void undoOnSegment(
                        TransactionSession ctx,
                        TreeSegment segm,
                        byte[] pageData,
                        long pageID,
                        long attemptID)
    {
        long childID = Page.readLong7(pageData, CHILD_OFFSET);
        segm.pushFreePage(ctx, childID, attemptID);
    }

    @Override
    void redoInSegment(
                        TransactionSession ctx,
                        TreeSegment segm,
                        byte[] pageData,
                        long lsn,
                        long pageID)
    {
        int keyNumber = Page.readUnsignedShort(
                pageData,
                PARENT_KEYNUM_OFFSET);
        boolean isSizeTree = Page.unpack1(
                pageData,
                IS_SIZE_TREE_OFFSET) != 0;
        // Redo does not need the child id; only undo reads it.
        segm.mergeNode(lsn, pageID, keyNumber, isSizeTree, ctx.getContext());
    }

}
