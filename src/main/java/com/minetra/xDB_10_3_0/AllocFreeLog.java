/*
 * Writes and replays a 33-byte type-12 record that frees an allocation entry. writeAllocFree packs
 * the allocation id and offset after the 24-byte header, and redoPage reads them from the same
 * offsets and passes them to AllocRedo.redoAllocFree.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.kernel.AllocRedo;
import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;

public final class AllocFreeLog extends NoRedoPageRecord
{

    public static long writeAllocFree(TransactionSession session, long allocId, int allocOffset, long prevLSN)
    {
        byte[] record = session.getLogRecordBuffer(33);
        setRecordType(record, 12);
        setPrevLSN(record, prevLSN);
        setPageId(record, allocId);

        // The allocation id also serves as the header page id. pack7 fills bytes 24..30, so the
        // offset short takes 31..32 and ends exactly at the 33-byte size.
        Page.pack7(record, 24, allocId);
        Page.writeShort(record, 31, allocOffset);
        return logPageUpdate(record, 33, session, allocId);
    }

    @Override
    int getType()
    {
        return 12;
    }

@Override
void redoPage(TransactionSession session, byte[] record, long lsn, long pageid)
{
    long allocId = Page.unpack7(record, 24);
    int allocOffset = Page.readUnsignedShort(record, 31);
    AllocRedo.redoAllocFree(session, lsn, allocId, allocOffset);
}
}
