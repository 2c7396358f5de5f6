/*
 * Logs and restores the XA prepare state of a session. writePrepare stores the Xid's global id and
 * branch qualifier with one-byte lengths, then its format id and the session's prepared-state wait
 * timeout. No page id is set, fields start at 17, and the record is appended directly.
 * applyRedoIfNeeded rebuilds a GlobalXid from those bytes and marks the session as XA with its
 * timeout, prepare LSN and xid, while applyRedo does nothing.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;
import com.minetra.xDB_10_5_11.GlobalXid;

import javax.transaction.xa.Xid;

public final class XaPrepareLog extends LogRecord2
{

    public static long writePrepare(TransactionSession session, Xid xid)
    {
        byte[] gtrid = xid.getGlobalTransactionId();
        byte[] bqual = xid.getBranchQualifier();
        int formatId = xid.getFormatId();
        long timeout = session.getWaitInPreparedStateTimeout();
        // For a 10-byte gtrid and a 4-byte bqual the size is 19 + 10 + 4 + 4 + 8 = 45: format id
        // at 33 and timeout at 37..44.
        final int size = 19 + gtrid.length + bqual.length + 4 + 8;
        byte[] log = session.getLogRecordBuffer(size);
        setRecordType(log, 16);
        setPrevLSN(log, session.getLastLsn());
        // Each length takes a single byte at 17 or 18, and the reader uses these to find every
        // later field.
        Page.writeByte(log, 17, gtrid.length);                                                  // | write gtrid length and bqual length
        Page.writeByte(log, 18, bqual.length);
        System.arraycopy(gtrid, 0, log, 19, gtrid.length);
        System.arraycopy(bqual, 0, log, 19 + gtrid.length, bqual.length);
        Page.writeInt(log, 19 + gtrid.length + bqual.length, formatId);                     // | write the format id
        Page.writeLong(log, 19 + gtrid.length + bqual.length + 4, timeout);
        // appendRecord is used instead of logPageUpdate because this record is tied to no page.
        return session.appendRecord(log, size);
    }

    @Override
    int getType()
    {
        return 16;
    }

    @Override
    void applyRedo(TransactionSession session, byte[] record, long lsn, long prevLSN, boolean forceRecovery)
    {
    }

    @Override
    boolean applyRedoIfNeeded(TransactionSession session, byte[] record, long lsn, boolean forceRecovery, MinetraFederationFactoryIf.PathMapper mapper)
    {
        int gtridLen = Page.unpack1(record, 17);                                       // | read the gtrid and the bqual lengths
        int bqualLen = Page.unpack1(record, 18);
        // Fresh arrays are filled, so the xid does not share bytes with the log record buffer.
        byte[] gtrid = new byte[gtridLen];
        byte[] bqual = new byte[bqualLen];
        System.arraycopy(record, 19, gtrid, 0, gtridLen);                                               // | read the gtrid
        System.arraycopy(record, 19 + gtridLen, bqual, 0, bqualLen);                                        // | read the bqual
        int formatId = Page.readInt(record, 19 + gtridLen + bqualLen);                      // | read the format id
        long timeout = Page.readLong(record, 19 + gtridLen + bqualLen + 4);
        GlobalXid xid = new GlobalXid(gtrid, bqual, formatId);
        // The session is marked as XA and given the logged timeout, this record's LSN as its
        // prepare LSN, and the rebuilt xid.
        session.setXaOption(true);
        session.setWaitInPreparedStateTimeout(timeout);
        session.setPrepareLSN(lsn);
        session.setXid(xid);
        return false;
    }
}
