/*
 * Type-55 compensation record for segment updates. markClr only retags an existing update record
 * in place, so the layout stays the same: offset at 24, length at 28 and old bytes from 32.
 * redoPage writes those old bytes back with the record's LSN, and applyRedo does nothing.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Segment;

public class SegmentClrLog extends PageLogRecord
{

    static void markClr(byte[] record)
    {
        setRecordType(record, 55);
    }

    @Override
    int getType()
    {
        return 55;
    }

    @Override
    void redoPage(TransactionSession session, byte[] record, long lsn, long pageid)
    {
        Segment segment = session.getServer().getDataFile(pageid).getSegment();
        int offset = Page.readInt(record, 24);
        int length = Page.readInt(record, 28);
        segment.writeSuperBytesLatched(session, offset, record, 32, length, lsn, true);
    }

    @Override
    void applyRedo(TransactionSession session, byte[] record, long lsn, long prevLSN, boolean forceRecovery)
    {
    }
}
