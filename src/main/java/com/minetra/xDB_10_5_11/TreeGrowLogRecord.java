/*
 * Logs the growth of a tree under a new root as a 33-byte record filed under the new root page. It
 * holds the old root id, the old depth and the tree-kind flag, and is chained to the caller's
 * prevLSN. Rollback does nothing for this record. On recovery, redoInSegment decodes the three
 * fields and passes them, with the new root id and the LSN, to raiseRoot.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.TreeSegment;

// Logged against the new root page; stores the old root and the old tree depth.
public final class TreeGrowLogRecord extends TreeLogRecord {

    private static final int TYPE = 50;
    private static final int OLD_ROOT_OFFSET = 24;
    private static final int OLD_DEPTH_OFFSET = OLD_ROOT_OFFSET + 7;
    private static final int IS_SIZE_TREE_OFFSET = OLD_DEPTH_OFFSET + 1;
    /**
     * Body layout: old root 24..30, depth byte 31, flag byte 32, so SIZE is 33.
     */
    private static final int SIZE = IS_SIZE_TREE_OFFSET + 1;

    public static long logTreeGrow(
                                    TransactionSession ctx,
                                    long newRootPageID,
                                    long oldRootID,
                                    int oldDepth,
                                    boolean isSizeTree,
                                    long prevLSN)
    {
        String segmId = ctx.getSegmentRefForPage(newRootPageID).getId();
        // A segment that is not logged gets the no-logging LSN and no record.
        if (ctx.isNoLoggingSegment(segmId)) {
            return ctx.getNoLoggingLsn();
        }
        byte[] buffer = ctx.getLogRecordBuffer(SIZE);
        setType(buffer, TYPE);
        setPrevLsn(buffer, prevLSN);
        setPageId(buffer, newRootPageID);
        Page.pack7(buffer, OLD_ROOT_OFFSET, oldRootID);
        // The depth gets a single byte, so the caller's oldDepth has to fit in one byte.
        Page.writeByte(buffer, OLD_DEPTH_OFFSET, oldDepth);
        Page.writeByte(buffer, IS_SIZE_TREE_OFFSET, isSizeTree ? 1 : 0);
        return appendRecord(buffer, SIZE, ctx, newRootPageID);
    }

    @Override
    int getType() {
        return TYPE;
    }

    @Override
    void applyRollback(
                    TransactionSession ctx,
                    byte[] buffer,
                    long lsn,
                    long prevLSN,
                    boolean force)
    {
    }

    @Override
    void redoInSegment(
                        TransactionSession ctx,
                        TreeSegment segm,
                        byte[] pageData,
                        long lsn,
                        long pageID)
    {
        long oldRootID = Page.readLong7(pageData, OLD_ROOT_OFFSET);
        // The depth is read with the same one-byte reader used for the flag.
        int oldDepth = Page.unpack1(
                pageData,
                OLD_DEPTH_OFFSET);
        boolean isSizeTree = Page.unpack1(
                pageData,
                IS_SIZE_TREE_OFFSET) != 0;
        segm.raiseRoot(
                lsn,
                pageID,
                oldRootID,
                oldDepth, isSizeTree, ctx.getContext());
    }

}
