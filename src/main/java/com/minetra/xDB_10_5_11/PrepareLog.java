/*
 * Writes and replays the prepare step of an XA transaction. logPrepare serializes the Xid's global
 * transaction id and branch qualifier with one-byte lengths, followed by its format id and the
 * session's prepared-state wait timeout. applyRedoWithMapper reads these back in the same order,
 * rebuilds a GlobalXid and puts the session into the prepared state. Rollback ignores the record.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;

import javax.transaction.xa.Xid;

/**
 * Prepares a transaction for commit.
 */
public final class PrepareLog extends LogRecord {
    static final byte PREPARE_TYPE = 16;

    private static final int PREPARE_HEADER_SIZE = 17;

    /**
     * Prepare a transaction for commit.
     * @param session the transaction
     * @param xid the identification of the global transaction
     */
    public static long logPrepare(final TransactionSession session, final Xid xid) {
        // fields that must be logged
        final byte[] gtrid = xid.getGlobalTransactionId();
        final byte[] bqual = xid.getBranchQualifier();
        final int formatId = xid.getFormatId();
        final long timeout = session.getWaitInPreparedStateTimeout();

        // serialize prepare log record
        final int size = PREPARE_HEADER_SIZE + 1 + 1 + gtrid.length + bqual.length + 4 + 8;
        // The size is the 17-byte header, two length bytes, both ids, 4 bytes for the format id
        // and 8 for the timeout. An 8-byte gtrid and a 4-byte bqual give 17 + 2 + 8 + 4 + 12 = 43.
        final byte log[] = session.getLogRecordBuffer(size);

        setType(log, PREPARE_TYPE);
        // No page id is set, and the record goes straight to session.appendLogRecord rather than
        // through appendRecord.
        setPrevLsn(log, session.getLastLsn());
        // Each length is stored in a single byte. Xid limits both ids to 64 bytes, so they fit.
        Page.writeByte(log, PREPARE_HEADER_SIZE, gtrid.length);
        Page.writeByte(log, PREPARE_HEADER_SIZE + 1, bqual.length);
        System.arraycopy(gtrid, 0, log, PREPARE_HEADER_SIZE + 1 + 1, gtrid.length);
        System.arraycopy(bqual, 0, log, PREPARE_HEADER_SIZE + 1 + 1 + gtrid.length, bqual.length);
        Page.writeInt(log, PREPARE_HEADER_SIZE + 1 + 1 + gtrid.length + bqual.length, formatId);
        Page.writeLong(log, PREPARE_HEADER_SIZE + 1 + 1 + gtrid.length + bqual.length + 4, timeout);

        return session.appendLogRecord(log, size);
    }

    @Override
    int getType() {
        return PREPARE_TYPE;
    }

    @Override
    void applyRollback(final TransactionSession session, final byte[] record, final long lsn, final long prevLSN, final boolean forceRecovery) {
        // do nothing
    }

    /*
     * Redo a prepare log record.
     * Set the xaOption boolean to TRUE and mark the transaction prepared.
     */
    @Override
    boolean applyRedoWithMapper(final TransactionSession session, final byte[] record, final long lsn, final boolean forceRecovery, final MinetraFederationFactoryIf.PathMapper mapper) {
        // unserialize prepare log record
        final int gtridLen = Page.unpack1(record, PREPARE_HEADER_SIZE);
        final int bqualLen = Page.unpack1(record, PREPARE_HEADER_SIZE + 1);
        final byte gtrid[] = new byte[gtridLen];
        final byte bqual[] = new byte[bqualLen];
        System.arraycopy(record, PREPARE_HEADER_SIZE + 1 + 1, gtrid, 0, gtridLen);
        System.arraycopy(record, PREPARE_HEADER_SIZE + 1 + 1 + gtridLen, bqual, 0, bqualLen);
        final int formatId = Page.readInt(record, PREPARE_HEADER_SIZE + 1 + 1 + gtridLen + bqualLen);
        final long timeout = Page.readLong(record, PREPARE_HEADER_SIZE + 1 + 1 + gtridLen + bqualLen + 4);
        final GlobalXid xid = new GlobalXid(gtrid, bqual, formatId);

        // mark transaction prepared
        session.setXaOption(true);
        // The logged timeout, the LSN of this prepare record and the rebuilt Xid are restored on
        // the session along with the XA flag, marking the transaction as prepared.
        session.setWaitInPreparedStateTimeout(timeout);
        session.setPrepareLsn(lsn);
        session.setXid(xid);
        return false;
    }
}
