/*
 * Logs a data-page change with a 24-byte record that holds only the page id, stored where page log
 * records keep theirs. In conditional recovery it truncates that page's data file back to the
 * record's LSN, and plain redo does nothing.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.SegmentFile;

public final class PageChangeRecord extends LogRecord2 {

	public static long logDataPageChange(TransactionSession session, long pageid) {
		byte[] record = session.getLogRecordBuffer(24);
		setRecordType(record, 13);
		setPrevLSN(record, session.getLastLsn());
		PageLogRecord.setPageId(record, pageid);

		return PageLogRecord.logPageUpdate(record, 24, session, pageid);
	}

	@Override
	int getType() {
		return 13;
	}

	@Override
	void applyRedo(TransactionSession session, byte[] record, long lsn,
			long prevLSN, boolean forceRecovery) {
		// nothing to redo here
	}

	@Override
	boolean applyRedoIfNeeded(TransactionSession session, byte[] record, long lsn,
			boolean forceRecovery, MinetraFederationFactoryIf.PathMapper mapper) {
		long pageid = PageLogRecord.getPageId(record);
		SegmentFile datafile = session.getServer().getDataFile(pageid);
		try {
			// A missing file or a segment that is not usable is skipped. A failure is rethrown
			// unless force recovery is set, in which case the server handles it and redo goes on.
			if (datafile != null && datafile.getSegment().isUsable()) {
				datafile.truncate(session, lsn);
			}
		} catch (RuntimeException e) {
			if (!forceRecovery) {
				throw e;
			}
			session.getServer().handleDataFileException(datafile, e);
		}
		return false;
	}

}
