/*
 * Writes and replays the record that closes a transaction. logCommit fills a 10-byte buffer with
 * the type and a committed flag, and LogRecord.isTransactionEnd recognizes the record by
 * COMMIT_TYPE.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;

public final class CommitLogRecord extends LogRecord
{
	// Type identifiers
	public static final byte COMMIT_TYPE = 5;

	private static final int COMMITTED_OFFSET = 9;
	private static final int COMMIT_SIZE = 10;

	public static long logCommit(TransactionSession session, boolean committed)
	{
		byte[] data = session.getLogRecordBuffer(COMMIT_SIZE);
		setType(data, COMMIT_TYPE);
		// The flag is stored as a single byte, 1 for committed and 0 otherwise.
		Page.writeByte(data, COMMITTED_OFFSET, committed ? 1 : 0);

		return session.appendLogRecord(data, COMMIT_SIZE);
	}

	@Override
	int getType()
	{
		return COMMIT_TYPE;
	}

	@Override
	void applyRollback(
		TransactionSession session,
		byte[] data,
		long lsn,
		long prevLSN,
		boolean allowHealing)
	{
	}

	@Override
	boolean applyRedoWithMapper(TransactionSession session, byte[] data, long pos, boolean allowHealing, MinetraFederationFactoryIf.PathMapper pathMapper)
	{
		// Redo ends the transaction by releasing its locks before unregistering it. Returning true
		// sets this record apart from page records, whose redo returns false.
		session.releaseAllLocks();
		session.unregisterTransaction(true);
		return true;
	}
}
