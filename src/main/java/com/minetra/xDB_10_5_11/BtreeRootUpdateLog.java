/*
 * Logs a fixed 39-byte record holding only a page id and a root page, chained to the session's
 * last LSN, and replays it through BTreeIndex.redoPurge on that page; rollback does nothing.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.BTreeIndex;
import com.minetra.kernel.TransactionSession;

public final class BtreeRootUpdateLog extends BtreeLogRecord {

	private final static byte TYPE_ROOT_UPDATE = 26;

	public static long logRootUpdate(TransactionSession session, long pageid, long rootpage) {
		final String segmId = session.getSegmentRef(pageid).getId();
		if(session.isNoLoggingSegment(segmId)) {
			return session.getLastLsn();
		}

		final byte[] record = session.getLogRecordBuffer(ROOT_UPDATE_LENGTH);
		setType(record, TYPE_ROOT_UPDATE);
		setPrevLsn(record, session.getLastLsn());
		setPageId(record, pageid);
		setRootPage(record, rootpage);
		return appendRecord(record, ROOT_UPDATE_LENGTH, session, pageid);
	}

	/**
	 * 39 is where BtreeLogRecord's root page field ends, so there is no key, and the previous page
	 * LSN bytes are not written.
	 */
	private static final int ROOT_UPDATE_LENGTH = 39;

	@Override
	int getType() {
		return TYPE_ROOT_UPDATE;
	}

	@Override
	void applyRollback(TransactionSession session, byte[] record, 
	long lsn, long prevLSN, boolean forceRecovery) {
		// No action.
	}

	@Override
	void redoPage(TransactionSession session, byte[] record, 
	long lsn, long pageid) {
		final long rootpage = getRootPage(record);
		final BTreeIndex index = new BTreeIndex(session, rootpage, true);
		index.redoPurge(pageid, lsn);
	}
}
