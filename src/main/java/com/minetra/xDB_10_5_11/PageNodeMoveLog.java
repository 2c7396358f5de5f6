/*
 * Logs a rotation in a NameCodeTree: the grandparent's child offset, the parent and child node
 * positions, three node codes, the color positions and the parent's old color. logNodeMove files
 * the record under the grandparent page id and stores the tree root separately. redoPage reads
 * every field back in the same order and passes them, with the LSN, to redoRotation on a tree
 * opened at the logged root.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.NameCodeTree;
import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;

/**
 * Log record for the movement of nodes during a rotation.
 */
public final class PageNodeMoveLog extends RootPageLogRecord {
    private static final byte NODE_MOVE_TYPE = 34;

    private static final int NODE_MOVE_GP_CHILD_OFFSET = 31;
    private static final int NODE_MOVE_PARENT_PAGE_OFFSET = NODE_MOVE_GP_CHILD_OFFSET + 2;
    private static final int NODE_MOVE_PARENT_MIDDLE_OFFSET = NODE_MOVE_PARENT_PAGE_OFFSET + 7;
    private static final int NODE_MOVE_CHILD_PAGE_OFFSET = NODE_MOVE_PARENT_MIDDLE_OFFSET + 2;
    private static final int NODE_MOVE_CHILD_PARENT_OFFSET = NODE_MOVE_CHILD_PAGE_OFFSET + 7;
    private static final int NODE_MOVE_PARENT_CODE_OFFSET = NODE_MOVE_CHILD_PARENT_OFFSET + 2;
    private static final int NODE_MOVE_CHILD_CODE_OFFSET = NODE_MOVE_PARENT_CODE_OFFSET + 4;
    private static final int NODE_MOVE_MIDDLE_CODE_OFFSET = NODE_MOVE_CHILD_CODE_OFFSET + 4;
    private static final int NODE_MOVE_PARENT_COLOR_OFFSET = NODE_MOVE_MIDDLE_CODE_OFFSET + 4;
    private static final int NODE_MOVE_OLD_PARENT_COLOR_OFFSET = NODE_MOVE_PARENT_COLOR_OFFSET + 2;
    private static final int NODE_MOVE_CHILD_COLOR_OFFSET = NODE_MOVE_OLD_PARENT_COLOR_OFFSET + 1;
    /**
     * The layout starts at 31: grandparent child offset 2 bytes, parent page 7, parent middle
     * offset 2, child page 7, child parent offset 2, three 4-byte codes at 51, 55 and 59, parent
     * color offset 2 at 63, old parent color 1 byte at 65 and child color offset 2 at 66, for 68
     * bytes in all.
     */
    private static final int NODE_MOVE_SIZE = NODE_MOVE_CHILD_COLOR_OFFSET + 2;

    /*
     * Write a LOG_NODE_MOVE record.
     */
    public static long logNodeMove(final TransactionSession session,
                            final long rootpage, final long gpPage, final int gpOffsetChild,
                            final long parentPage, final int parentOffsetMiddle,
                            final long childPage, final int childOffsetParent,
                            final int parentCode, final int childCode, final int middleCode,
                            final int parentOffsetColor, final int oldParentColor,
                            final int childOffsetColor) {
        // Both the no-logging check and appendRecord use the grandparent page here, whereas
        // NodeLinkLog uses the root page for them.
        final String segmId = session.getSegmentRef(gpPage).getId();
        if (session.isNoLoggingSegment(segmId)) // the segment has already been destroyed
            return session.getLastLsn();

        final byte log[] = session.getLogRecordBuffer(NODE_MOVE_SIZE);
        setType(log, NODE_MOVE_TYPE);
        // The previous LSN comes from the session, not from a caller argument as in
        // PageAllocationLog.
        setPrevLsn(log, session.getLastLsn());
         // Store the data in the page that the data goes into, not in the root page.
        setPageId(log, gpPage);
        setRootPage(log, rootpage);
        Page.writeShort(log, NODE_MOVE_GP_CHILD_OFFSET, gpOffsetChild);
        Page.pack7(log, NODE_MOVE_PARENT_PAGE_OFFSET, parentPage);
        Page.writeShort(log, NODE_MOVE_PARENT_MIDDLE_OFFSET, parentOffsetMiddle);
        Page.pack7(log, NODE_MOVE_CHILD_PAGE_OFFSET, childPage);
        Page.writeShort(log, NODE_MOVE_CHILD_PARENT_OFFSET, childOffsetParent);
        Page.writeInt(log, NODE_MOVE_PARENT_CODE_OFFSET, parentCode);
        Page.writeInt(log, NODE_MOVE_CHILD_CODE_OFFSET, childCode);
        Page.writeInt(log, NODE_MOVE_MIDDLE_CODE_OFFSET, middleCode);
        Page.writeShort(log, NODE_MOVE_PARENT_COLOR_OFFSET, parentOffsetColor);
        // The old parent color gets a single byte, so only its low 8 bits are kept.
        Page.writeByte(log, NODE_MOVE_OLD_PARENT_COLOR_OFFSET, oldParentColor);
        Page.writeShort(log, NODE_MOVE_CHILD_COLOR_OFFSET, childOffsetColor);

        return appendRecord(log, NODE_MOVE_SIZE, session, gpPage);
    }

    @Override
    int getType() {
        return NODE_MOVE_TYPE;
    }

    /*
     * Move nodes during rotation.
     */
    @Override
    void redoPage(final TransactionSession session, final byte[] record, final long lsn, final long pageid) {
        // The pageid argument is the grandparent page set by setPageId, and redoRotation takes it
        // as its first argument.
        final long rootpage = getRootPage(record);
        final int gpOffsetChild = Page.readUnsignedShort(record, NODE_MOVE_GP_CHILD_OFFSET);
        final long parentPage = Page.readLong7(record, NODE_MOVE_PARENT_PAGE_OFFSET);
        final int parentOffsetMiddle = Page.readUnsignedShort(record, NODE_MOVE_PARENT_MIDDLE_OFFSET);
        final long childPage = Page.readLong7(record, NODE_MOVE_CHILD_PAGE_OFFSET);
        final int childOffsetParent = Page.readUnsignedShort(record, NODE_MOVE_CHILD_PARENT_OFFSET);
        // The codes are read back as 4-byte ints, while the page offsets above are read as
        // unsigned shorts from 0 to 65535.
        final int parentCode = Page.readInt(record, NODE_MOVE_PARENT_CODE_OFFSET);
        final int childCode = Page.readInt(record, NODE_MOVE_CHILD_CODE_OFFSET);
        final int middleCode = Page.readInt(record, NODE_MOVE_MIDDLE_CODE_OFFSET);
        final int parentOffsetColor = Page.readUnsignedShort(record, NODE_MOVE_PARENT_COLOR_OFFSET);
        final int oldParentColor = Page.unpack1(record, NODE_MOVE_OLD_PARENT_COLOR_OFFSET);
        final int childOffsetColor = Page.readUnsignedShort(record, NODE_MOVE_CHILD_COLOR_OFFSET);
        (new NameCodeTree(session, rootpage)).redoRotation(pageid,
                gpOffsetChild,
                parentPage, parentOffsetMiddle,
                childPage, childOffsetParent,
                parentCode, childCode, middleCode,
                parentOffsetColor,oldParentColor,childOffsetColor,
                lsn);
    }
}
