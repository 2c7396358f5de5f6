/*
 * Logs how a parent node in a NameCodeTree links to its left and right nodes, each given as a page
 * id packed into 7 bytes plus a 2-byte offset. logNodeLink files the record under the parent
 * page's id, while the no-logging check, the root page field and appendRecord use the tree's root
 * page. redoPage reads the fields back and calls redoFlipColors on a tree opened at that root.
 * getDataFile resolves the data file from the root page rather than from the record's page id.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.DataFile;
import com.minetra.kernel.NameCodeTree;
import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;

/**
 * Log record for the links from a parent node to its left and right nodes.
 */
public final class NodeLinkLog extends RootPageLogRecord {
    private static final byte NODE_LINK_TYPE = 33;

    private static final int NODE_LINK_PARENT_OFFSET = 31;
    private static final int NODE_LINK_LEFT_PAGE_OFFSET = NODE_LINK_PARENT_OFFSET + 2;
    private static final int NODE_LINK_LEFT_OFFSET = NODE_LINK_LEFT_PAGE_OFFSET + 7;
    private static final int NODE_LINK_RIGHT_PAGE_OFFSET = NODE_LINK_LEFT_OFFSET + 2;
    private static final int NODE_LINK_RIGHT_OFFSET = NODE_LINK_RIGHT_PAGE_OFFSET + 7;
    /**
     * The layout starts at 31: parent offset 2 bytes, left page 7, left offset 2, right page 7,
     * right offset 2, ending at 51.
     */
    private static final int NODE_LINK_SIZE = NODE_LINK_RIGHT_OFFSET + 2;

    /*
     * Write a LOG_NODE_LINK record.
     */
    public static long logNodeLink(final TransactionSession session, final long rootpage, final long parentPage, final int parentOffset, final long leftPage, final int leftOffset, final long rightPage, final int rightOffset) {
        final String segmId = session.getSegmentRef(rootpage).getId();
        if (session.isNoLoggingSegment(segmId)) // the segment has already been destroyed
            return session.getLastLsn();

        final byte log[] = session.getLogRecordBuffer(NODE_LINK_SIZE);
        setType(log, NODE_LINK_TYPE);
        setPrevLsn(log, session.getLastLsn());
         // Store the data in the parent page, not in the root page.
        setPageId(log, parentPage);
        setRootPage(log, rootpage);
        Page.writeShort(log, NODE_LINK_PARENT_OFFSET, parentOffset);
        Page.pack7(log, NODE_LINK_LEFT_PAGE_OFFSET, leftPage);
        Page.writeShort(log, NODE_LINK_LEFT_OFFSET, leftOffset);
        Page.pack7(log, NODE_LINK_RIGHT_PAGE_OFFSET, rightPage);
        Page.writeShort(log, NODE_LINK_RIGHT_OFFSET, rightOffset);

        return appendRecord(log, NODE_LINK_SIZE, session, rootpage);
    }

    @Override
    int getType() {
        return NODE_LINK_TYPE;
    }

    /*
     * Set link to left node and link to right node.
     */
    @Override
    void redoPage(final TransactionSession session, final byte[] record, final long lsn, final long pageid) {
        // The pageid passed in is the parent page recorded by setPageId. redoFlipColors receives
        // it together with both child positions and the record's LSN.
        final long rootPage = getRootPage(record);
        final int parentOffset = Page.readUnsignedShort(record, NODE_LINK_PARENT_OFFSET);
        final long leftPage = Page.readLong7(record, NODE_LINK_LEFT_PAGE_OFFSET);
        final int leftOffset = Page.readUnsignedShort(record, NODE_LINK_LEFT_OFFSET);
        final long rightPage = Page.readLong7(record, NODE_LINK_RIGHT_PAGE_OFFSET);
        final int rightOffset = Page.readUnsignedShort(record, NODE_LINK_RIGHT_OFFSET);
        (new NameCodeTree(session, rootPage)).redoFlipColors(pageid, parentOffset, leftPage, leftOffset, rightPage, rightOffset, lsn);
    }

    /*
     * The data file of the root page of the NameCodeTree.
     */
    @Override
    DataFile getDataFile(final TransactionSession session, final byte[] record) {
        // This lookup makes the data file follow the root page stored by setRootPage, not the
        // parent page named in the record's page id.
        return session.getServer().getDataFile(getRootPage(record));
    }
}
