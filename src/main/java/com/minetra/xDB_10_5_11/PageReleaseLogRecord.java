/*
 * Logs the release of a page as a 25-byte record that holds only the header and the 7-byte page
 * id. Rollback does nothing. Redo runs through PageLogRecord only for a usable datafile created no
 * later than the record, and it stamps the record's LSN on the page's super page.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.DataFile;
import com.minetra.kernel.TransactionSession;

public final class PageReleaseLogRecord extends PageLogRecord
{
	// Type identifier
	private static final byte PAGE_RELEASE_TYPE = 14;

	// PageRelease log record
	private static final int PAGE_RELEASE_SIZE = 25;

	// Write a PAGE_RELEASE_TYPE log record.
	public static long logPageRelease(TransactionSession session, long pageId)
	{
		// For a segment that is not logged, nothing is written and the session's last LSN is
		// returned instead.
		String segId = session.getSegmentRef(pageId).getId();
		// No log record is written for an unlogged segment
		if (session.isNoLoggingSegment(segId))
			return session.getLastLsn();

		// Write the log record
		byte[] data = session.getLogRecordBuffer(PAGE_RELEASE_SIZE);
		setType(data, PAGE_RELEASE_TYPE);
		// Links this record to the session's previous record.
		setPrevLsn(data, session.getLastLsn());
		setPageId(data, pageId);

		return appendRecord(data, PAGE_RELEASE_SIZE, session, pageId);
	}

	@Override
	int getType()
	{
		return PAGE_RELEASE_TYPE;
	}

	@Override
	void applyRollback(TransactionSession session, byte[] data, long lsn, long prevLSN, boolean allowHealing)
	{
	}

	@Override
	void redoPage(TransactionSession session, byte[] data, long lsn, long pageId)
	{
		DataFile dataFile = session.getServer().getDataFile(pageId);

		dataFile.getSegment().updateSuperPageLsn(session, pageId, lsn);
	}
}
