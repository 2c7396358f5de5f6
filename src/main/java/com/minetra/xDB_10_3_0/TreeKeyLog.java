/*
 * Logs the removal of a keyed entry from a TreeSegment tree as a 27-byte type-49 record. The
 * 16-bit key is at 24, and the byte at 26 is 1 for the size tree and 0 for the other. redoTree
 * reads both back and calls removeTreeEntry for the header page with the record's LSN.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.TreeSegment;

public final class TreeKeyLog extends NoRedoLogRecord
{

    public static long writeKeyChange(TransactionSession session, long pageid, int key, boolean isSizeTree, long prevLSN)
    {
        byte[] record = session.getLogRecordBuffer(27);

        setRecordType(record, 49);
        setPrevLSN(record, prevLSN);
        setPageId(record, pageid);
        Page.writeShort(record, 24, key);
        Page.writeByte(record, 26, isSizeTree ? 1 : 0);
        return logPageUpdate(record, 27, session, pageid);
    }

    @Override
    int getType()
    {
        return 49;
    }

    @Override
    void redoTree(TransactionSession session, TreeSegment segment, byte[] record, long lsn, long pageid)
    {
        final int key = Page.readUnsignedShort(record, 24);
        final boolean isSizeTree = (Page.unpack1(record, 26) != 0);
        segment.removeTreeEntry(lsn, pageid, key, isSizeTree);
    }

}
