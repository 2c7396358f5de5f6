/*
 * Logs a change of a TreeSegment queue's tail as a 31-byte type-41 record. The header page id is
 * the new tail, and the old tail id is packed at 24..30. redoTree relinks them through
 * linkQueueTail. applyRedo is empty, so this record undoes nothing.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.TreeSegment;

public final class TreeTailLog extends TreeSegmentLog
{

    public static long writeTailChange(TransactionSession session, long newTailId, long oldTailId, long prevLSN)
    {
        byte[] record = session.getLogRecordBuffer(31);
        setRecordType(record, 41);
        setPrevLSN(record, prevLSN);
        setPageId(record, newTailId);
        Page.pack7(record, 24, oldTailId);
        return logPageUpdate(record, 31, session, newTailId);
    }


    @Override
    int getType()
    {
        return 41;
    }


    @Override
    void applyRedo(TransactionSession session, byte[] record, long lsn, long prevLSN, boolean forceRecovery)
    {
    }


    @Override
    void redoTree(TransactionSession session, TreeSegment segment, byte[] record, long lsn, long pageid)
    {
        long oldTailId = Page.unpack7(record, 24);
        segment.linkQueueTail(lsn, pageid, oldTailId);
    }

}
