package com.minetra.xDB_10_5_11;

import com.minetra.kernel.BTreeIndex;
import com.minetra.kernel.DataFile;
import com.minetra.kernel.TransactionSession;

public final class BtreeKeyDeleteLog extends BtreeLogRecord {

	private final static byte TYPE_KEY_DELETE = 22;

	/**
		Write a log entry for an index key deletion. When logging
		is suppressed for the segment of the page, nothing is logged
		and the last LSN of the session is returned.
	*/
	public static long logKeyDelete(TransactionSession session, long pageid, 
	long rootpage, byte[] searchKey, long prevPageLSN) {
		final String segmId = session.getSegmentRef(pageid).getId();
		if(session.isNoLoggingSegment(segmId)) {
			return session.getLastLsn();
		}

		final int size = getKeyRecordLength(searchKey);
		final byte[] record = session.getLogRecordBuffer(size);
		setType(record, TYPE_KEY_DELETE);
		// Chains to the session's previous LSN, while the delete undo record takes it from the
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
		return TYPE_KEY_DELETE;
	}

	@Override
	void applyRollback(TransactionSession session, byte[] record, 
	long lsn, long prevLSN, boolean forceRecovery) {
		final long pageid = getPageId(record);
		final long rootpage = getRootPage(record);
		final byte[] searchKey = getSearchKey(record);
		// Looked up by root page, whereas the insert record uses the page id. Fetched before the
		// try so the catch can report it.
		final DataFile datafile = session.getServer().getDataFile(rootpage);

		try {
			final BTreeIndex index = new BTreeIndex(session, rootpage, true);
			// Rollback goes through undoInsert and passes prevLSN, not this record's lsn.
			index.undoInsert(pageid, searchKey, prevLSN);
		} catch(RuntimeException e) {
			if(!forceRecovery)
				throw e;
			session.getServer().handleDataFileError(datafile, e, session.getContext());
		}
	}

	@Override
	void redoPage(TransactionSession session, byte[] record, 
	long lsn, long pageid) {
		final long rootpage = getRootPage(record);
		final byte[] searchKey = getSearchKey(record);
		final BTreeIndex index = new BTreeIndex(session, rootpage, true);
		index.redoRemoveKey(pageid, searchKey, lsn);
	}

	/**
		undo an index delete.
	*/
	@Override
	void applyUndo(long lsn, byte[] record, byte[] data) {
		// Passes undo=true, and the delete undo record passes false.
		applySearchKey(record, data, true);
	}
}
