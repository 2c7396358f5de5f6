package com.minetra.xDB_10_3_0;

import com.minetra.kernel.ByteUtil;
import com.minetra.kernel.ConcurrentNamebaseImpl;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.SegmentFile;

/**
 * Record type 33, 51 bytes. Offset 31 holds the parent offset (2 bytes), 33 the left page (7), 40
 * the left offset (2), 42 the right page (7) and 49 the right offset (2).
 */
public final class TreeNodeLinkLog extends TreeRecordBase
{

    public static long writeLink(TransactionSession session, long rootpage, long parentPage, int parentOffset, long leftPage, int leftOffset, long rightPage, int rightOffset)
    {
        byte[] record = session.getRecordBuffer(51);
        setRecordType(record, 33);
        setPrevLSN(record, session.getNextLsn());
        setPageId(record, parentPage);
        setRootPage(record, rootpage);

        ByteUtil.writeShort(record, 31, parentOffset);                                                 // write parent node offset
        ByteUtil.writePage(record, 33, leftPage);                                                      // write left link
        ByteUtil.writeShort(record, 40, leftOffset);
        ByteUtil.writePage(record, 42, rightPage);                                                     // write right link
        ByteUtil.writeShort(record, 49, rightOffset);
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

        int parentOffset = ByteUtil.readShort(record, 31);        //read parent node offset
        long leftPage = ByteUtil.readPage(record, 33);            //read left link
        int leftOffset = ByteUtil.readShort(record, 40);          //read its offset
        long rightPage = ByteUtil.readPage(record, 42);           //read right link
        int rightOffset = ByteUtil.readShort(record, 49);         //read its offset

        // Redo rebuilds the namebase from the root page kept in the record and replays the link
        // update at this lsn.
        new ConcurrentNamebaseImpl(session, rootPage).updateLink(pageid, parentOffset, leftPage, leftOffset, rightPage, rightOffset, lsn);     //update index
    }

    @Override
    SegmentFile getDatafile(TransactionSession session, byte[] record)
    {
        return session.getServer().getDataFile(getRootPage(record));
    }
}
