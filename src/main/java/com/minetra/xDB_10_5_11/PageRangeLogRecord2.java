/*
 * Logs a page range inserted at a key of a size or map tree, plus a second range kept only for
 * undo, in a fixed 49-byte record. How the record is chained and undone depends on the tree kind.
 * For size trees it is chained to the caller's prevLSN; on undo, the undo range is dropped from
 * the page accessor and logged as allocated, when it is non-empty. For map trees it is chained to
 * the session's last LSN; on undo, the main range is removed from the free extents. Redo inserts
 * the main range at the key for either kind.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.TreeSegment;

public final class PageRangeLogRecord2 extends TreeSegmentLogRecord {

    private static final int TYPE = 48;
    private static final int KEY_OFFSET = 24;
    /**
     * The literal 26 equals KEY_OFFSET + 2. The rest follows: first page 27..33, count 34..37,
     * undo first page 38..44, undo count 45..48, SIZE 49.
     */
    private static final int IS_SIZE_TREE_OFFSET = 26;
    private static final int FIRST_PAGE_OFFSET = IS_SIZE_TREE_OFFSET + 1;
    private static final int NUM_PAGES_OFFSET = FIRST_PAGE_OFFSET + 7;
    private static final int UNDO_FIRST_PAGE_OFFSET = NUM_PAGES_OFFSET + 4;
    private static final int UNDO_NUM_PAGES_OFFSET = UNDO_FIRST_PAGE_OFFSET + 7;
    private static final int SIZE = UNDO_NUM_PAGES_OFFSET + 4;

    public static long logPageRange(
                                    TransactionSession ctx,
                                    long pageID,
                                    int key,
                                    boolean isSizeTree,
                                    long first,
                                    int pages,
                                    long prevLSN,
                                    long undoFirst,
                                    int undoPages)
    {
        String segmId = ctx.getSegmentRefForPage(pageID).getId();
        // A segment that is not logged gets the no-logging LSN and no record.
        if (ctx.isNoLoggingSegment(segmId)) {
            return ctx.getNoLoggingLsn();
        }
        byte[] buffer = ctx.getLogRecordBuffer(SIZE);
        setType(buffer, TYPE);
        // Size trees chain to the given prevLSN, map trees to the session's last LSN.
        long recPrevLSN = 0;
        if (isSizeTree) {
            recPrevLSN = prevLSN;
        }
        else {
            // For map trees the prevLSN argument is not used.
            recPrevLSN = ctx.getLastLsn();
        }
        setPrevLsn(buffer, recPrevLSN);
        setPageId(buffer, pageID);
        Page.writeShort(buffer, KEY_OFFSET, key);
        Page.writeByte(buffer, IS_SIZE_TREE_OFFSET, isSizeTree ? 1 : 0);
        Page.pack7(buffer, FIRST_PAGE_OFFSET, first);
        Page.writeInt(buffer, NUM_PAGES_OFFSET, pages);
        Page.pack7(buffer, UNDO_FIRST_PAGE_OFFSET, undoFirst);
        Page.writeInt(buffer, UNDO_NUM_PAGES_OFFSET, undoPages);
        return appendRecord(buffer, SIZE, ctx, pageID);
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
        boolean isSizeTree = Page.unpack1(
                pageData,
                IS_SIZE_TREE_OFFSET) != 0;
        if (isSizeTree) {
            int pages = Page.readInt(pageData, UNDO_NUM_PAGES_OFFSET);
            // An undo count of zero or less leaves nothing to reclaim, so size-tree undo then does
            // nothing at all.
            if (pages > 0) {
                long first = Page.readLong7(pageData, UNDO_FIRST_PAGE_OFFSET);
                // The pages leave the page accessor first, and then logPagesAllocated is called
                // for the same first page and count.
                ctx.getServer().getPageAccessor().removeRange(first, pages);
                segm.logPagesAllocated(ctx, first, pages, attemptID);
            }
        }
        else {
            // Map-tree undo ignores the undo range and uses the main range, passing false as the
            // tree kind to removeFreeExtent.
            long first = Page.readLong7(pageData, FIRST_PAGE_OFFSET);
            int pages = Page.readInt(pageData, NUM_PAGES_OFFSET);
            segm.removeFreeExtent(ctx, false, first, pages, attemptID);
        }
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
        boolean isSizeTree = Page.unpack1(
                pageData,
                IS_SIZE_TREE_OFFSET) != 0;
        long first = Page.readLong7(pageData, FIRST_PAGE_OFFSET);
        int pages = Page.readInt(pageData, NUM_PAGES_OFFSET);
        // Redo never reads the undo fields; they exist only for size-tree undo.
        segm.insertExtent(
                lsn, pageID, key, isSizeTree, first, pages, ctx.getContext());
    }

}
