/*
 * Writes a fixed-size record that pairs a page with superId and oldAlloc, and replays it by
 * unpacking both ids at the same offsets and handing them, with the page and LSN, to QueueSegment.
 * Callers must supply the previous LSN themselves.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.Page;
import com.minetra.kernel.QueueSegment;
import com.minetra.kernel.TransactionSession;

/**
 * Super id at 24 and old alloc at 31, 7 bytes each, 38 bytes in all. applyRollback does nothing, and
 * replay goes through QueueSegment in redoPage.
 */
public final class SpaceAllocLog extends PageLogRecord {

	private final static byte TYPE_SPACE_ALLOC = 10;

	public static long logSpaceAlloc(TransactionSession session, long pageid, 
	long superId, long oldAlloc, long prevLSN) {
		final String segmId = session.getSegmentRef(pageid).getId();
		// When logging is off for the page's segment, no record is written and the session's last
		// LSN is returned instead.
		if(session.isNoLoggingSegment(segmId)) {
			return session.getLastLsn();
		}

		final byte[] record = session.getLogRecordBuffer(SPACE_ALLOC_LENGTH);
		setType(record, TYPE_SPACE_ALLOC);
		// Chains to the caller's prevLSN, not the session's last LSN as the data file value and
		// next id records do.
		setPrevLsn(record, prevLSN);
		setPageId(record, pageid);
		// Each id gets a seven-byte field, so only values that fit in it read back intact through
		// readLong7.
		Page.pack7(record, SUPER_ID_OFFSET, superId);
		Page.pack7(record, OLD_ALLOC_OFFSET, oldAlloc);
		return appendRecord(record, SPACE_ALLOC_LENGTH, session, pageid);
	}

	private final static int SUPER_ID_OFFSET = 24;
	private final static int OLD_ALLOC_OFFSET = SUPER_ID_OFFSET + 7;
	private final static int SPACE_ALLOC_LENGTH = OLD_ALLOC_OFFSET + 7;

	@Override
	int getType() {
		return TYPE_SPACE_ALLOC;
	}

	@Override
	void applyRollback(TransactionSession session, byte[] record, 
	long lsn, long prevLSN, boolean forceRecovery) {
	}

	@Override
	void redoPage(TransactionSession session, byte[] record, 
	long lsn, long pageid) {
		final long superId = Page.readLong7(record, SUPER_ID_OFFSET);
		final long oldAlloc = Page.readLong7(record, OLD_ALLOC_OFFSET);
		QueueSegment.redoAppendNewAllocPage(session, lsn, pageid, superId, oldAlloc);
	}
}
