/*
 * Routes page redo for tree log records: the final redoPage finds the segment of the data file
 * holding the logged page and passes tree segments, already cast, to the subclass's redoTree, so
 * subclasses never do this lookup or type check themselves.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.error.MinetraException;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Segment;
import com.minetra.kernel.TreeSegment;

abstract class TreeSegmentLog extends PageLogRecord
{

    /**
     * Redo applies only to tree segments; any other segment raises error 2 naming the lsn in hex.
     */
    @Override
    final void redoPage(TransactionSession session, byte[] record, long lsn, long pageid)
    {
        Segment segment = session.getServer().getDataFile(pageid).getSegment();
        if (segment instanceof TreeSegment)
        {
            redoTree(session, (TreeSegment) segment, record, lsn, pageid);
        }
        else
        {
            throw new MinetraException(2, "Log record for tree segment does not point to tree segment at lsn " + Long.toHexString(lsn));
        }
    }

    /**
     * Receives the record, lsn and page id unchanged from redoPage.
     */
    abstract void redoTree(TransactionSession session, TreeSegment segment, byte[] record, long lsn, long pageid);
}
