/*
 * Logs a change to the left and right links of a node in a ConcurrentNamebaseImpl index as a
 * 51-byte type-33 record. The header page id is the parent page, while the root page is stored
 * separately and used both for logging and for finding the data file. redoPage rebuilds the index
 * view from the root page and reapplies the links under the record's LSN.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.kernel.Page;
import com.minetra.kernel.ConcurrentNamebaseImpl;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.SegmentFile;

public final class TreeNodeLinkLog extends TreeRecordBase
{

    public static long writeLink(TransactionSession session, long rootpage, long parentPage, int parentOffset, long leftPage, int leftOffset, long rightPage, int rightOffset)
    {
        // The layout is: parent offset at 31, after the root page field, then each link as a
        // 7-byte page plus a 2-byte offset. Left takes 33..41 and right takes 42..50, which gives
        // the 51 bytes.
        byte[] record = session.getLogRecordBuffer(51);
        setRecordType(record, 33);
        setPrevLSN(record, session.getLastLsn());
        setPageId(record, parentPage);
        setRootPage(record, rootpage);

        Page.writeShort(record, 31, parentOffset);                                                 // write parent node offset
        Page.pack7(record, 33, leftPage);                                                      // write left link
        Page.writeShort(record, 40, leftOffset);
        Page.pack7(record, 42, rightPage);                                                     // write right link
        Page.writeShort(record, 49, rightOffset);
        // The update is logged against the root page, not the parent page set in the header.
        return logPageUpdate(record, 51, session, rootpage);
    }

    @Override
    int getType()
    {
        return 33;
    }

    @Override
    void redoPage(TransactionSession session, byte[] record, long lsn, long pageid)
    {
        long rootPage = getRootPage(record);

        int parentOffset = Page.readUnsignedShort(record, 31);        //read parent node offset
        long leftPage = Page.unpack7(record, 33);            //read left link
        int leftOffset = Page.readUnsignedShort(record, 40);          //read its offset
        long rightPage = Page.unpack7(record, 42);           //read right link
        int rightOffset = Page.readUnsignedShort(record, 49);         //read its offset

        // A new ConcurrentNamebaseImpl is built on each redo. The page argument is the header's
        // parent page.
        new ConcurrentNamebaseImpl(session, rootPage).updateLink(pageid, parentOffset, leftPage, leftOffset, rightPage, rightOffset, lsn);     //update index
    }

    @Override
    SegmentFile getDatafile(TransactionSession session, byte[] record)
    {
        // The data file is resolved from the root page, which matches the page the record was
        // logged against.
        return session.getServer().getDataFile(getRootPage(record));
    }
}
