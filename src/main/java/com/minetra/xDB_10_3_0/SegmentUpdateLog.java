/*
 * Logs a byte-range change in a segment's super area as a type-54 record that holds both old and
 * new bytes. redoPage reapplies the new bytes. applyRedo first turns the record into a
 * SegmentClrLog compensation record and logs it, then writes the old bytes back under that new
 * LSN.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.kernel.Page;
import com.minetra.kernel.FederationServer;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Segment;
import com.minetra.kernel.SegmentFile;

public class SegmentUpdateLog extends PageLogRecord
{

    public static long writeSegmentUpdate(TransactionSession session, long superid, int offset, byte[] newValue, int length, byte[] oldValue)
    {
        // Both values are stored at full length. For length 4 the size is 32 + 8 = 40: old bytes
        // at 32..35 and new bytes at 36..39.
        final int size = 32 + 2 * length;
        byte[] record = session.getLogRecordBuffer(size);

        setRecordType(record, 54);
        setPrevLSN(record, session.getLastLsn());
        setPageId(record, superid);
        Page.writeInt(record, 24, offset);
        Page.writeInt(record, 28, length);
        System.arraycopy(oldValue, 0, record, 32, length);
        System.arraycopy(newValue, 0, record, 32 + length, length);
        return logPageUpdate(record, size, session, superid);
    }

    @Override
    int getType()
    {
        return 54;
    }

    @Override
    void redoPage(TransactionSession session, byte[] record, long lsn, long pageid)
    {
        Segment segment = session.getServer().getDataFile(pageid).getSegment();
        int offset = Page.readInt(record, 24);
        int length = Page.readInt(record, 28);
        // The new value starts at 32 + length, right after the old value.
        segment.writeSuperBytes(session, offset, record, 32 + length, length, lsn);
    }

    @Override
    void applyRedo(TransactionSession session, byte[] record, long lsn, long prevLSN, boolean forceRecovery)
    {
        FederationServer server = session.getServer();
        long pageid = getPageId(record);
        SegmentFile datafile = server.getDataFile(pageid);
        try
        {
            if (datafile != null && datafile.getSegment().isUsable())
            {
                Segment segment = datafile.getSegment();
                int offset = Page.readInt(record, 24);        // | read offset
                int length = Page.readInt(record, 28);

                // Retagging changes the type in place, so the logged compensation record keeps the
                // old bytes at 32, where SegmentClrLog.redoPage expects them.
                SegmentClrLog.markClr(record);                                                 // | mark record as a CLR
                // The compensation record must be logged before the write, because its LSN is
                // stamped on the restored bytes. The whole record array is appended.
                long clrLSN = logPageUpdate(record, record.length, session, pageid);  // | log the CLR

                segment.writeSuperBytesLatched(session, offset, record, 32, length, clrLSN, true);   // | write back the old value
            }
        }
        catch (RuntimeException e)
        {
            if (!forceRecovery)
            {
                throw e;
            }
            session.getServer().handleDataFileException(datafile, e);
        }
    }
}
