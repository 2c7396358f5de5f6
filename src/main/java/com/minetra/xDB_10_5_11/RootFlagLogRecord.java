/*
 * Logs a new tree root as a 25-byte record: the new root page id goes in the header and a one-byte
 * tree-kind flag in the body, chained to the session's last LSN. Undo returns the root page to the
 * segment as a free page. Redo resets the tree of that kind with the replayed LSN, without passing
 * the page id.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.TreeSegment;

public final class RootFlagLogRecord extends TreeSegmentLogRecord {

    private static final int TYPE = 52;
    private static final int IS_SIZE_TREE_OFFSET = 24;
    /**
     * The flag byte sits at offset 24, so SIZE is 25.
     */
    private static final int SIZE = IS_SIZE_TREE_OFFSET + 1;

    public static long logRootFlag(
                                    TransactionSession ctx,
                                    long newTreeRoot,
                                    boolean isSizeTree)
    {
        String segmId = ctx.getSegmentRefForPage(newTreeRoot).getId();
        // If the root page's segment is not logged, the no-logging LSN is returned and nothing is
        // written.
        if (ctx.isNoLoggingSegment(segmId)) {
            return ctx.getNoLoggingLsn();
        }
        byte[] buffer = ctx.getLogRecordBuffer(SIZE);
        setType(buffer, TYPE);
        setPrevLsn(buffer, ctx.getLastLsn());
        setPageId(buffer, newTreeRoot);
        Page.writeByte(buffer, IS_SIZE_TREE_OFFSET, isSizeTree ? 1 : 0);
        return appendRecord(buffer, SIZE, ctx, newTreeRoot);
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
        // Uses the page id from the header; the record body is not read on undo.
        segm.pushFreePage(ctx, pageID, attemptID);
    }

    @Override
    void redoInSegment(
                        TransactionSession ctx,
                        TreeSegment segm,
                        byte[] pageData,
                        long lsn,
                        long pageID)
    {
        boolean isSizeTree = Page.unpack1(
                pageData,
                IS_SIZE_TREE_OFFSET) != 0;

        // Only the flag and the LSN reach resetTree; the logged page id is not passed.
        segm.resetTree(lsn, isSizeTree, ctx.getContext());
    }

}
