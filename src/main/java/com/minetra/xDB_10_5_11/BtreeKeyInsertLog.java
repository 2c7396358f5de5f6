package com.minetra.xDB_10_5_11;

import com.minetra.kernel.BTreeIndex;
import com.minetra.kernel.DataFile;
import com.minetra.kernel.TransactionSession;

public final class BtreeKeyInsertLog extends BtreeLogRecord {

	private final static byte TYPE_KEY_INSERT = 20;

	/**
		Write a log entry for an index key insertion. When logging
		is suppressed for the segment of the page, nothing is logged
		and the last LSN of the session is returned.
	*/
	public static long logKeyInsert(TransactionSession session, long pageid, 
	long rootpage, byte[] searchKey, long prevPageLSN) {
		final String segmId = session.getSegmentRef(pageid).getId();
		if(session.isNoLoggingSegment(segmId)) {
			return session.getLastLsn();
		}

		final int size = getKeyRecordLength(searchKey);
		final byte[] record = session.getLogRecordBuffer(size);
		setType(record, TYPE_KEY_INSERT);
		// Chains to the session's previous LSN, while the undo record types take it from the
		// caller.
		setPrevLsn(record, session.getLastLsn());
		setPageId(record, pageid);
		setPrevPageLSN(record, prevPageLSN);
		setRootPage(record, rootpage);
		setSearchKey(record, searchKey);
		return appendRecord(record, size, session, pageid);
	}

	@Override
	int getType() {
		return TYPE_KEY_INSERT;
	}

	/**
		If an error occurs while forceRecovery is set, the error is
		handed to the recovery manager together with the datafile
		instead of being thrown.
	*/
	@Override
	void applyRollback(TransactionSession session, byte[] record, long lsn, long prevLSN, boolean forceRecovery) {
		final long pageid = getPageId(record);
		final long rootpage = getRootPage(record);
		final byte[] searchKey = getSearchKey(record);
		// Fetched before the try so the catch can report it. A failure of this lookup is not
		// caught, even with forceRecovery set.
		final DataFile datafile = session.getServer().getDataFile(pageid);
		try {
			final BTreeIndex index = new BTreeIndex(session, rootpage, true);
			// Rollback removes the key through deleteKey and passes prevLSN, not this record's
			// lsn.
			index.deleteKey(pageid, searchKey, prevLSN);
		} catch(RuntimeException e) {
			if(!forceRecovery)
				throw e;
			session.getServer().handleDataFileError(datafile, e, session.getContext());
		}
	}

	@Override
	void redoPage(TransactionSession session, byte[] record, long lsn, long pageid) {
		final long rootpage = getRootPage(record);
		final byte[] searchKey = getSearchKey(record);
		final BTreeIndex index = new BTreeIndex(session, rootpage, true);
		index.redoInsert(pageid, searchKey, lsn);
	}

	/**
		undo an index insert.
	*/
	@Override
	void applyUndo(long lsn, byte[] record, byte[] data) {
		// Insert records pass undo=false, and the insert undo record passes true.
		applySearchKey(record, data, false);
	}
}
