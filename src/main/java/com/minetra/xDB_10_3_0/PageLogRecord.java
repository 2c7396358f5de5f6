package com.minetra.xDB_10_3_0;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentFile;

/**
 * Abstract base class for all kernel log records that update a page. All of
 * these log records have a page-id field, and are only reapplied when the data
 * file is usable and was created at or before the lsn of the log record.
 */
public abstract class PageLogRecord extends LogRecord2 {
	public static long getPageId(byte[] record) {
		return Page.readLong7(record, 17);
	}

	public static void setPageId(byte[] record, long pageid) {
		Page.pack7(record, 17, pageid);
	}

	@Override
	final boolean applyRedoIfNeeded(TransactionSession session, byte[] record,
			long lsn, boolean forceRecovery, MinetraFederationFactoryIf.PathMapper mapper) {

		long pageid = getPageId(record);
		SegmentFile datafile = getDataFile(session, record);
		try {
			// Records are skipped when the data file is missing or not usable.
			if (datafile != null && datafile.getSegment().isUsable()) {
				long creationLSN = datafile.getCreationLsn();
				// Records logged before the data file's creation LSN are not replayed onto it.
				if (lsn >= creationLSN) {
					redoPage(session, record, lsn, pageid);
				}
			}
		} catch (RuntimeException e) {
			// With forceRecovery, the server handles the failure and redo continues.
			if (!forceRecovery) {
				throw e;
			}
			session.getServer().handleDataFileException(datafile, e);
		}
		// Page records never ask for the page image to be refreshed.
		return false;
	}

	SegmentFile getDataFile(TransactionSession session, byte[] record) {
		return session.getServer().getDataFile(getPageId(record));
	}

	/** reapplies the given log record to the given page. */
	abstract void redoPage(TransactionSession session, byte[] record, long lsn,
			long pageid);

	/*
	 * Writes the record to the log, unless the segment of the page is not
	 * logged; then the session's current LSN is returned instead.
	 */
	public static long logPageUpdate(byte[] record, int length,
			TransactionSession session, long pageid) {
		String segmId = session.getSegmentRef(pageid).getId();
		// For a no-log segment nothing is written, and the session's current LSN is returned so
		// callers always get an LSN.
		if (!session.isNoLogSegment(segmId)) {
			long lsn = session.writeLogRecord(record, length);
			return lsn;
		} else {
			return session.getUseLSN();
		}
	}

}
