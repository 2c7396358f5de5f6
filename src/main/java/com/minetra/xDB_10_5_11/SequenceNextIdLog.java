/*
 * Logs the next id for the index rooted at a page and replays it by opening a BTreeIndex at that
 * page and calling redoSetNextId with the record's LSN. The record is 32 bytes, with the id as a
 * long at 24, chained to the session's last LSN. Rollback does nothing, and nothing is logged for
 * a segment that is not logged.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.BTreeIndex;
import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;

public final class SequenceNextIdLog extends PageLogRecord {

	private final static byte TYPE_NEXT_ID = 35;

	public static long logNextId(TransactionSession session, long rootpage, long nextId) {
		final String segmId = session.getSegmentRef(rootpage).getId();
		if(session.isNoLoggingSegment(segmId)) {
			return session.getLastLsn();
		}

		final byte[] record = session.getLogRecordBuffer(NEXT_ID_LENGTH);
		setType(record, TYPE_NEXT_ID);
		setPrevLsn(record, session.getLastLsn());
		setPageId(record, rootpage);
		Page.writeLong(record, NEXT_ID_OFFSET, nextId);
		return appendRecord(record, NEXT_ID_LENGTH, session, rootpage);
	}

	/**
	 * next id 24..31, total length 32 bytes.
	 */
	private final static int NEXT_ID_OFFSET = 24;
	private final static int NEXT_ID_LENGTH = NEXT_ID_OFFSET + 8;

	@Override
	int getType() {
		return TYPE_NEXT_ID;
	}

	@Override
	void applyRollback(TransactionSession session, byte[] record, 
	long lsn, long prevLSN, boolean forceRecovery) {
		// No action.
	}

	@Override
	void redoPage(TransactionSession session, byte[] record, 
	long lsn, long pageid) {
		final long nextId = Page.readLong(record, NEXT_ID_OFFSET);
		final BTreeIndex index = new BTreeIndex(session, pageid, true);
		index.redoSetNextId(nextId, lsn);
	}
}
