/*
 * Records an extent inserted at a key position of a size or map tree, using the same 38-byte
 * layout as the extent-delete record. logExtentInsert chains the record to the session's last LSN
 * and appends it under pageID. undoOnSegment reads the tree kind and the extent, drops the
 * extent's pages from the page accessor for map trees, and then hands the extent to the segment's
 * addFreeExtent. redoInSegment needs only the key position and tree kind, and removes the leaf
 * entry.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.TreeSegment;

// Logs an extent inserted at a key position; undo takes the extent out of the segment again.
public final class ExtentInsertLogRecord extends TreeSegmentLogRecord {

    private static final int TYPE = 46;
    private static final int KEY_OFFSET = 24;
    private static final int IS_SIZE_TREE_OFFSET = KEY_OFFSET + 2;
    private static final int FIRST_PAGE_OFFSET = IS_SIZE_TREE_OFFSET + 1;
    private static final int NUM_PAGES_OFFSET = FIRST_PAGE_OFFSET + 7;
    /**
     * Body layout: key at 24..25, flag at 26, first page at 27..33, count at 34..37, so SIZE is
     * 38.
     */
    private static final int SIZE = NUM_PAGES_OFFSET + 4;

    public static long logExtentInsert(
                                    TransactionSession ctx,
                                    long pageID,
                                    int atKey,
                                    boolean isSizeTree,
                                    long newPageID,
                                    int pages)
    {
        String segmId = ctx.getSegmentRefForPage(pageID).getId();
        // Writes nothing for a segment that is not logged, and returns the no-logging LSN instead.
        if (ctx.isNoLoggingSegment(segmId)) {
            return ctx.getNoLoggingLsn();
        }
        byte[] buffer = ctx.getLogRecordBuffer(SIZE);
        setType(buffer, TYPE);
        setPrevLsn(buffer, ctx.getLastLsn());
        setPageId(buffer, pageID);
        Page.writeShort(buffer, KEY_OFFSET, atKey);
        Page.writeByte(buffer, IS_SIZE_TREE_OFFSET, isSizeTree ? 1 : 0);
        Page.pack7(buffer, FIRST_PAGE_OFFSET, newPageID);
        Page.writeInt(buffer, NUM_PAGES_OFFSET, pages);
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
        // Undo never reads the key position. The extent is identified only by its first page and
        // its page count.
        long newPageID = Page.readLong7(pageData, FIRST_PAGE_OFFSET);
        int pages = Page.readInt(pageData, NUM_PAGES_OFFSET);
        // Size-tree undo only puts the extent back into the tree and releases no pages.
        if (!isSizeTree) {
            // map trees also release the extent's pages
            ctx.getServer().getPageAccessor().removeRange(newPageID, pages);
        }
        // This call runs for both tree kinds. For map trees it runs after removeRange, and the
        // flag is passed through unchanged.
        segm.addFreeExtent(
                ctx,
                isSizeTree,
                newPageID,
                pages, attemptID);
    }

    @Override
    void redoInSegment(
                        TransactionSession ctx,
                        TreeSegment segm,
                        byte[] pageData,
                        long lsn,
                        long pageID)
    {
        int atKey = Page.readUnsignedShort(
                pageData,
                KEY_OFFSET);
        boolean isSizeTree = Page.unpack1(
                pageData,
                IS_SIZE_TREE_OFFSET) != 0;
        // Redo reads neither the first page nor the count; only undo uses them.
        segm.removeLeafEntry(lsn, pageID, atKey, isSizeTree, ctx.getContext());
    }

}
