/*
 * Base for tree-segment log records. Redo looks up the segment of the data file holding the
 * record's page, requires it to be a tree segment, and hands it to the subclass's redoWithSegment.
 * Because redoWithPageid is final, every subclass goes through this check.
 */
package com.minetra.kernel.logrecords;

import com.minetra.error.MinetraException;
import com.minetra.kernel.LocalServer;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Segment;
import com.minetra.kernel.TreeSegment;

abstract class LrTreeSegment extends LogRecordWithPageid {
    final void redoWithPageid(TransactionSession session, byte[] lrdata, long lsn, long pageid) {
        LocalServer server = session.getServer();
        Segment segment = server.getDataFile(pageid).getSegment();
        // Any other segment type stops redo with error code 2; the lsn is shown in hex, so lsn 255
        // prints as ff.
        if (!(segment instanceof TreeSegment))
            throw new MinetraException(2, "Log record for tree segment does not point to tree segment at lsn " + Long.toHexString(lsn));
        redoWithSegment(session, (TreeSegment) segment, lrdata, lsn, pageid);
    }

    abstract void redoWithSegment(TransactionSession session, TreeSegment segment, byte[] lrdata, long lsn, long pageid);
}
