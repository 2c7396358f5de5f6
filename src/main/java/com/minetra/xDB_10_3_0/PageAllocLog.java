/*
 * Logs and replays a page allocation from an allocation entry as a 41-byte type-11 record.
 * writeAllocSet stores the 7-byte allocation id at 24, the offset at 31 and a page LSN at 33,
 * after the header. redoPage reapplies the allocation through AllocRedo, while applyRedo reverses
 * it by releasing the extent back to the page's segment.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.kernel.AllocRedo;
import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.SegmentFile;

public final class PageAllocLog extends PageLogRecord
{

    public static long writeAllocSet(TransactionSession session, long pageid, long allocId, int allocOffset, long pagelsn, long prevLSN)
    {
        byte[] record = session.getLogRecordBuffer(41);
        setRecordType(record, 11);
        setPrevLSN(record, prevLSN);
        setPageId(record, pageid);

        Page.pack7(record, 24, allocId);
        Page.writeShort(record, 31, allocOffset);
        Page.writeLong(record, 33, pagelsn);
        return logPageUpdate(record, 41, session, pageid);
    }

    @Override
    int getType()
    {
        return 11;
    }

    @Override
    void applyRedo(TransactionSession session, byte[] record, long lsn, long prevLSN, boolean forceRecovery)
    {
        long pageid = getPageId(record);
        SegmentFile datafile = session.getServer().getDataFile(pageid);
        try
        {
            // A missing data file or an unusable segment turns the undo into a no-op instead of an
            // error.
            if (datafile != null && datafile.getSegment().isUsable())
            {
                long allocId = Page.unpack7(record, 24);
                int allocOffset = Page.readUnsignedShort(record, 31);
                datafile.getSegment().releaseExtent(session, allocId, allocOffset, prevLSN);
            }
        }
        catch (RuntimeException e)
        {
            // With forceRecovery set, the failure goes to the server's data-file handler so
            // recovery can go on; otherwise it is rethrown.
            if (!forceRecovery)
            {
                throw e;
            }
            session.getServer().handleDataFileException(datafile, e);
        }
    }


@Override
void redoPage(TransactionSession session, byte[] record, long lsn, long pageid)
{
    long allocId = Page.unpack7(record, 24);
    int allocOffset = Page.readUnsignedShort(record, 31);
    AllocRedo.redoPageAlloc(session, lsn, pageid, allocId, allocOffset);
}
}
