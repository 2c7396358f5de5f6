/*
 * Base for tree log records. redoPage finds the segment that owns the page's data file, checks
 * that it is a tree segment, and only then hands the record to the subclass's redoInSegment.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.MinetraException;
import com.minetra.kernel.Segment;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.TreeSegment;

abstract class TreeLogRecord extends PageLogRecord {

    /**
     * Subclasses decode their fields from pageData at the offsets they wrote, then apply them to
     * the given tree segment.
     */
    abstract void redoInSegment(TransactionSession ctx, TreeSegment segm, byte[] pageData, long redoLSN, long pageID);


    /**
     * Declared final, so every subclass goes through the segment check below.
     */
    @Override
    final void redoPage(
                        TransactionSession ctx,
                        byte[] pageData,
                        long redoLSN,
                        long pageID)
    {
        Segment segm = ctx.getServer().getDataFile(pageID).getSegment();
        if (!(segm instanceof TreeSegment)) {
            // The error shows the LSN in hex; for example, an LSN of 255 appears as ff.
            throw new MinetraException(MinetraException.INTERNAL_ERROR,
                                        "Log record for tree segment does not point to tree segment at lsn " + Long.toHexString(redoLSN));
        }
        redoInSegment(ctx, (TreeSegment) segm, pageData, redoLSN, pageID);
    }

}
