package com.minetra.kernel.logrecords;

import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.QueueSegment;

/**
 * Logrecord indicating site when queue is extended with a new queuesegment. Not undone. For redo, see
 * {@link QueueSegment#redoLastpage(TransactionSession, long, long, long, long)}.
 */
public final class LrLastpage extends LogRecordWithPageid {
	private static final byte LOGTYPE_LASTPAGE = (byte) 10;
	private static final int LOGOFFSET_LASTPAGE_SUPERID = 24; // 7 bytes superid
	private static final int LOGOFFSET_LASTPAGE_OLDALLOC = 31; // 7 bytes oldalloc
	/**
	 * Total length is 24 + 7 (super id) + 7 (old alloc) = 38.
	 */
	private static final int LOGOFFSET_LASTPAGE_SIZE = 38;

	/**
	 * Logrecord indicating site: create queuesegment.
	 */
	public static long createLogRecordLastpage(TransactionSession session, long pageid, long superId, long oldAlloc, long prevLSN) {
		byte[] record = session.getLogRecordBuffer(LOGOFFSET_LASTPAGE_SIZE);
		LogRecord.setType(record, LOGTYPE_LASTPAGE);
		LogRecord.setPrevLSN(record, prevLSN);
		LogRecordWithPageid.setPageId(record, pageid);
		Page.pack7(record, LOGOFFSET_LASTPAGE_SUPERID, superId);
		// Both ids are packed into 7 bytes each, so they must fit in that width.
		Page.pack7(record, LOGOFFSET_LASTPAGE_OLDALLOC, oldAlloc);
		return addLogRecord(record, LOGOFFSET_LASTPAGE_SIZE, session, pageid);
	}

	int getType() {
		return LOGTYPE_LASTPAGE;
	}

	void undo(TransactionSession session, byte[] record, long lsn, long prevLSN, boolean forceRecovery) {
		// no undo
	}

	void redoWithPageid(TransactionSession session, byte[] record, long lsn, long pageid) {
		long superId = Page.unpack7(record, LOGOFFSET_LASTPAGE_SUPERID);
		long oldAlloc = Page.unpack7(record, LOGOFFSET_LASTPAGE_OLDALLOC);

		QueueSegment.redoLastpage(session, lsn, pageid, superId, oldAlloc);
	}

}
