/*
 * Logs a split in a TreeSegment tree as a 49-byte type-48 record. It carries the key, the
 * size-tree flag, the extent added (first page and count) and an undo extent. redoTree adds the
 * entry to the leaf. applyRedoTree reverses the split in one of two ways: for the size tree it
 * frees the undo extent, and for the other tree it puts the extent back through addExtentToTree.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.TreeSegment;

public final class TreeSplitLog extends TreeLogRecord
{

    public static long writeSplit(TransactionSession session, long leaf, int key, boolean isSizeTree, long firstPage, int numPages, long prevLSN, long undoFirstPage, int undoNumPages)
    {
        byte[] record = session.getLogRecordBuffer(49);
        setRecordType(record, 48);
        // The caller's prevLSN is kept only for the size tree; the other tree chains to the
        // session's last LSN.
        prevLSN = isSizeTree ? prevLSN : session.getLastLsn();
        setPrevLSN(record, prevLSN);
        setPageId(record, leaf);
        // The fields are: key at 24..25, flag at 26, first page at 27..33, page count at 34..37,
        // undo first page at 38..44 and undo count at 45..48, which gives 49 bytes.
        Page.writeShort(record, 24, key);
        Page.writeByte(record, 26, isSizeTree ? 1 : 0);
        Page.pack7(record, 27, firstPage);
        Page.writeInt(record, 34, numPages);
        Page.pack7(record, 38, undoFirstPage);
        Page.writeInt(record, 45, undoNumPages);
        return logPageUpdate(record, 49, session, leaf);
    }

    @Override
    int getType()
    {
        return 48;
    }


    @Override
    void applyRedoTree(TransactionSession session, TreeSegment segment, byte[] record, long pageid, long prevLSN)
    {
        final boolean isSizeTree = (Page.unpack1(record, 26) != 0);         // | read "isSizeTree" byte as boolean
        if (isSizeTree)
        {
            int undoNumPages = Page.readInt(record, 45);
            // A zero or negative undo count skips both the metrics call and the free.
            if (undoNumPages > 0)                                                           // | check if there are any undo pages
            {
                long undoFirstPage = Page.unpack7(record, 38);                  // | first undo page
                // Metrics are reported before the pages are freed, using the same extent.
                session.getServer().getMetrics().pagesFreed(undoFirstPage, undoNumPages);
                segment.freePages(session, undoFirstPage, undoNumPages, prevLSN);  // | free undo pages
            }
        }
        else
        {
            long firstPage = Page.unpack7(record, 27);             // | first page
            int numPages = Page.readInt(record, 34);                  // | number of pages
            // Inside this branch isSizeTree is always false, so the extent goes to the other tree.
            segment.addExtentToTree(session, isSizeTree, firstPage, numPages, prevLSN);
        }
    }

    @Override
    void redoTree(TransactionSession session, TreeSegment segment, byte[] record, long lsn, long pageid)
    {
        int key = Page.readUnsignedShort(record, 24);                        // | read the key
        final boolean isSizeTree = (Page.unpack1(record, 26) != 0);   // | read "isSizeTree" byte as boolean
        long firstPage = Page.unpack7(record, 27);             // | the first page...
        int numPages = Page.readInt(record, 34);                  // | ... and the number of pages
        // Redo inserts the same extent that applyRedoTree's else-branch restores, keyed under the
        // leaf page passed in.
        segment.addTreeEntry(lsn, pageid, key, isSizeTree, firstPage, numPages);
    }
}
