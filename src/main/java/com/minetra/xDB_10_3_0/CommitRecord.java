/*
 * Writes a ten-byte log record of type 5 that carries a commit flag. In recovery, conditional redo
 * releases the transaction's locks and finishes a weak commit, while plain redo does nothing.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;

public final class CommitRecord extends LogRecord2 {

	public static long logCommit(TransactionSession session, boolean committed) {
		byte[] record = session.getLogRecordBuffer(10);
		setRecordType(record, 5);
		// Byte 9 holds the flag as 1 when committed and 0 otherwise, inside the ten bytes written
		// below.
		Page.writeByte(record, 9, committed?1:0);
		return session.writeLogRecord(record, 10);
	}

	@Override
	int getType() {
		return 5;
	}

	@Override
	void applyRedo(TransactionSession session, byte[] record, long lsn,
			long prevLSN, boolean forceRecovery) {
		// nothing to redo here
	}

	@Override
	boolean applyRedoIfNeeded(TransactionSession session, byte[] record, long lsn,
			boolean forceRecovery, MinetraFederationFactoryIf.PathMapper mapper) {
		// Release all locks we may have acquired during redo.
		session.releaseTransactionLocks();
		session.finishWeakCommit(true);
		return true;
	}

}
