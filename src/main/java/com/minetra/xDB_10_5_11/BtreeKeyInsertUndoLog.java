/*
 * Writes and replays the record logged when a key insertion is undone. Its previous LSN is the
 * caller's prevLSN rather than the session's last LSN. Rollback skips it, redo goes through
 * BTreeIndex.redoDelete, and applyUndo runs the shared key change with the undo flag true.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.BTreeIndex;
import com.minetra.kernel.TransactionSession;

public final class BtreeKeyInsertUndoLog extends BtreeLogRecord {

	private final static byte TYPE_KEY_INSERT_UNDO = 21;

	/**
	 * prevLSN becomes the record's previous LSN; when the page's segment is not logged, nothing is
	 * written and the session's last LSN is returned.
	 */
	public static long logKeyInsertUndo(
	TransactionSession session, 
	long pageid, long rootpage, byte[] searchKey, 
	long prevLSN, long prevPageLSN) {
		final String segmId = session.getSegmentRef(pageid).getId();
		if(session.isNoLoggingSegment(segmId)) {
			return session.getLastLsn();
		}

		final int size = getKeyRecordLength(searchKey);
		final byte[] record = session.getLogRecordBuffer(size);
		setType(record, TYPE_KEY_INSERT_UNDO);
		setPrevLsn(record, prevLSN);
		setPageId(record, pageid);
		setPrevPageLSN(record, prevPageLSN);
		setRootPage(record, rootpage);
		setSearchKey(record, searchKey);
		return appendRecord(record, size, session, pageid);
	}

	@Override
	int getType() {
		return TYPE_KEY_INSERT_UNDO;
	}

	/**
		Rollback does not apply: an undo record is not undone again.
	*/
	@Override
	void applyRollback(TransactionSession session, byte[] record, 
	long lsn, long prevLSN, boolean forceRecovery) {
	}

	@Override
	void redoPage(TransactionSession session, byte[] record, 
	long lsn, long pageid) {
		final long rootpage = getRootPage(record);
		final byte[] searchKey = getSearchKey(record);
		final BTreeIndex index = new BTreeIndex(session, rootpage, true);
		index.redoDelete(pageid, searchKey, lsn);
	}

	@Override
	void applyUndo(long lsn, byte[] record, byte[] data) {
		applySearchKey(record, data, true);
	}
}
