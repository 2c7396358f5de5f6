/*
 * Logs a page flush with a 25-byte record holding the page id. After the inherited usability and
 * creation-LSN checks pass, conditional recovery asks the page's segment to redo its super page at
 * the record's LSN.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.SegmentFile;

public final class PageFlushRecord extends PageLogRecord {

	public static long logPageFlush(TransactionSession session, long pageid) {
		byte[] record = session.getLogRecordBuffer(25);
		setRecordType(record, 14);
		setPrevLSN(record, session.getLastLsn());
		setPageId(record, pageid);
		// When the page's segment is not logged, nothing is written and the session's use-LSN is
		// returned.
		return logPageUpdate(record, 25, session, pageid);
	}

	@Override
	int getType() {
		return 14;
	}

	@Override
	void applyRedo(TransactionSession session, byte[] record, long lsn,
			long prevLSN, boolean forceRecovery) {
		// nothing to redo here
	}

	@Override
	void redoPage(TransactionSession session, byte[] record, long lsn, long pageid) {
		SegmentFile datafile = session.getServer().getDataFile(pageid);
		datafile.getSegment().redoSuperPage(session, pageid, lsn);
	}

}
