/*
 * Writes and replays a fixed 38-byte record that names a key position, a tree kind and a page
 * extent on a tree page. The caller supplies prevLSN, so the record is chained wherever the caller
 * decides rather than to the session's last LSN. As a RedoOnlyLogRecord it has no rollback step.
 * Recovery goes through redoInSegment, which passes every stored field to the segment's
 * insertLeafEntry.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.TreeSegment;

// Redo-only record for an extent at a key position.
public final class ExtentDeleteLogRecord extends RedoOnlyLogRecord {

    private static final int TYPE = 47;
    private static final int KEY_OFFSET = 24;
    private static final int IS_SIZE_TREE_OFFSET = KEY_OFFSET + 2;
    private static final int FIRST_PAGE_OFFSET = IS_SIZE_TREE_OFFSET + 1;
    private static final int NUM_PAGES_OFFSET = FIRST_PAGE_OFFSET + 7;
    /**
     * Body layout: key at 24..25, flag at 26, first page id in 7 bytes at 27..33, page count as a
     * 4-byte int at 34..37, so SIZE is 38.
     */
    private static final int SIZE = NUM_PAGES_OFFSET + 4;

    public static long logExtentDelete(
                                    TransactionSession ctx,
                                    long pageID,
                                    int atKey,
                                    boolean isSizeTree,
                                    long newPageID,
                                    int pages,
                                    long prevLSN)
    {
        String segmId = ctx.getSegmentRefForPage(pageID).getId();
        // If pageID's segment is not logged, the no-logging LSN comes back and nothing is
        // appended.
        if (ctx.isNoLoggingSegment(segmId)) {
            return ctx.getNoLoggingLsn();
        }
        byte[] buffer = ctx.getLogRecordBuffer(SIZE);
        setType(buffer, TYPE);
        setPrevLsn(buffer, prevLSN);
        setPageId(buffer, pageID);
        // The key is stored in 2 bytes and read back unsigned, so key positions are handled as
        // 0..65535, while the page count gets a full int.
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

    /**
     * Redo inserts the extent at the key position from the stored first page and count.
     */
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
        long newPageID = Page.readLong7(pageData, FIRST_PAGE_OFFSET);
        int pages = Page.readInt(pageData, NUM_PAGES_OFFSET);
        // The key position and tree kind come from the record, and the target page comes from the
        // header id passed in as pageID.
        segm.insertLeafEntry(
                lsn, pageID, atKey, isSizeTree, newPageID, pages, ctx.getContext());
    }
}
