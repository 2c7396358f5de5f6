/*
 * Logs a tree node split as a variable-length record under the parent page. The fixed fields hold
 * the child, the new page, the parent key number, a split extent, the split key and the tree kind,
 * and a block of node bytes follows them. logNodeSplit sizes the buffer as 56 plus the data length
 * and copies the data in after the fixed fields. applyRollback is empty, so the record matters
 * only for recovery. There, redoInSegment decodes every fixed field and passes the record array
 * itself, with the data offset and length, to splitNode.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.TreeSegment;

// Logs a node split against the parent page. The new node data of "newDataLength"
// bytes is stored at the end of the record.
public final class NodeSplitLogRecord extends TreeLogRecord {

    private static final int TYPE = 51;
    private static final int CHILD_OFFSET = 24;
    /**
     * Offsets: child 24, new page 31, parent key 38, extent first page 40, extent page count 47,
     * split key 51, flag 53, data length 54, data 56.
     */
    private static final int NEW_PAGE_OFFSET = CHILD_OFFSET + 7;
    private static final int PARENT_KEYNUM_OFFSET = NEW_PAGE_OFFSET + 7;
    private static final int SPLIT_EXTENT_FIRST_PAGE_OFFSET = PARENT_KEYNUM_OFFSET + 2;
    private static final int SPLIT_EXTENT_NUM_PAGES_OFFSET = SPLIT_EXTENT_FIRST_PAGE_OFFSET + 7;
    private static final int SPLIT_KEY_OFFSET = SPLIT_EXTENT_NUM_PAGES_OFFSET + 4;
    private static final int IS_SIZE_TREE_OFFSET = SPLIT_KEY_OFFSET + 2;
    private static final int NEW_DATA_LENGTH_OFFSET = IS_SIZE_TREE_OFFSET + 1;
    private static final int NEW_DATA_OFFSET = NEW_DATA_LENGTH_OFFSET + 2;
    /**
     * EXTRA_SIZE covers only the fixed part. Adding origDataLength gives the record size, so 200
     * data bytes make a 256-byte record.
     */
    private static final int EXTRA_SIZE = NEW_DATA_OFFSET;

    public static long logNodeSplit(
                                    TransactionSession ctx,
                                    long parentID,
                                    long childID,
                                    long newPageID,
                                    int parentKeyNumber,
                                    long splitExtentFirstPage,
                                    int splitExtentNumPages,
                                    int splitKey,
                                    byte[] origData,
                                    int origDataLength,
                                    boolean isSizeTree,
                                    long prevLSN)
    {
        String segmId = ctx.getSegmentRefForPage(parentID).getId();
        // If the parent's segment is not logged, the no-logging LSN is returned and origData is
        // never read.
        if (ctx.isNoLoggingSegment(segmId)) {
            return ctx.getNoLoggingLsn();
        }
        int size = EXTRA_SIZE + origDataLength;
        byte[] buffer = ctx.getLogRecordBuffer(size);
        setType(buffer, TYPE);
        // The record is chained to the caller's prevLSN, not to the session's last LSN.
        setPrevLsn(buffer, prevLSN);
        setPageId(buffer, parentID);
        Page.pack7(buffer, CHILD_OFFSET, childID);
        Page.pack7(buffer, NEW_PAGE_OFFSET, newPageID);
        Page.writeShort(buffer, PARENT_KEYNUM_OFFSET, parentKeyNumber);
        Page.pack7(buffer, SPLIT_EXTENT_FIRST_PAGE_OFFSET, splitExtentFirstPage);
        Page.writeInt(buffer, SPLIT_EXTENT_NUM_PAGES_OFFSET, splitExtentNumPages);
        Page.writeShort(buffer, SPLIT_KEY_OFFSET, splitKey);
        Page.writeByte(buffer, IS_SIZE_TREE_OFFSET, isSizeTree ? 1 : 0);
        // The length is stored in 2 bytes and read back unsigned, so origDataLength must be at
        // most 65535. arraycopy throws if origData has fewer than origDataLength bytes.
        Page.writeShort(buffer, NEW_DATA_LENGTH_OFFSET, origDataLength);
        System.arraycopy(origData, 0, buffer, NEW_DATA_OFFSET, origDataLength);

        return appendRecord(buffer, size, ctx, parentID);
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
        long childID = Page.readLong7(pageData, CHILD_OFFSET);
        long newPageID = Page.readLong7(pageData, NEW_PAGE_OFFSET);
        int parentKeyNumber = Page.readUnsignedShort(
                pageData,
                PARENT_KEYNUM_OFFSET);
        long splitExtentFirstPage = Page.readLong7(
                pageData,
                SPLIT_EXTENT_FIRST_PAGE_OFFSET);
        int splitExtentNumPages = Page.readInt(
                pageData,
                SPLIT_EXTENT_NUM_PAGES_OFFSET);
        int splitKey = Page.readUnsignedShort(
                pageData,
                SPLIT_KEY_OFFSET);
        boolean isSizeTree = Page.unpack1(
                pageData,
                IS_SIZE_TREE_OFFSET) != 0;
        // This is the count written at offset 54. For example, 200 means the node bytes span
        // offsets 56..255 of the record.
        int newDataLength = Page.readUnsignedShort(
                pageData,
                NEW_DATA_LENGTH_OFFSET);

        // splitNode receives pageData plus NEW_DATA_OFFSET rather than a copy, so it reads the
        // node bytes straight out of the record array.
        segm.splitNode(
                lsn,
                pageID,
                childID,
                newPageID,
                parentKeyNumber,
                splitExtentFirstPage,
                splitExtentNumPages,
                splitKey,
                isSizeTree,
                pageData,
                NEW_DATA_OFFSET, // newDataOffset
                newDataLength, // newDataLength
                ctx.getContext());
    }
}
