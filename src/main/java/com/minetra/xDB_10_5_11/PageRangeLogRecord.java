package com.minetra.xDB_10_5_11;

import com.minetra.kernel.DataFile;
import com.minetra.kernel.LocalServer;
import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;

/*
 * This class represents the PAGE_RANGE_TYPE record that covers a range of pages of a segment.
 */
public final class PageRangeLogRecord extends PageLogRecord
{
	// Type identifier
	private static final byte PAGE_RANGE_TYPE = 36;

	// Offsets of the fields in a page range log record with the pageId at its default offset
	private static final int FIRST_PAGE_OFFSET = 24;
	/**
	 * First page id takes bytes 24-30 and the 4-byte page count bytes 31-34, so the record size is
	 * 35.
	 */
	private static final int NUM_PAGES_OFFSET = 31;

	// Size of a page range log record
	private static final int PAGE_RANGE_SIZE = 35;

	/*
	 * Write a PAGE_RANGE_TYPE log record.
	 */
	public static long logPageRange(TransactionSession session, long pageId, long firstPageId, int pageCount)
	{
		String segId = session.getSegmentRef(pageId).getId();
		// No log record is written for an unlogged segment
		if (session.isNoLoggingSegment(segId))
			return session.getLastLsn();

		// Write the log record
		byte[] data = session.getLogRecordBuffer(PAGE_RANGE_SIZE);
		setType(data, PAGE_RANGE_TYPE);
		setPrevLsn(data, session.getLastLsn());
		setPageId(data, pageId);
		Page.pack7(data, FIRST_PAGE_OFFSET, firstPageId);
		Page.writeInt(data, NUM_PAGES_OFFSET, pageCount);

		return appendRecord(data, PAGE_RANGE_SIZE, session, pageId);
	}

	@Override
	int getType()
	{
		return PAGE_RANGE_TYPE;
	}

	@Override
	void applyRollback(TransactionSession session, byte[] data, long pos, long prevLSN, boolean allowHealing)
	{
		// This overrides the default no-op. The range leaves the accessor whenever the record is
		// replayed; like single-page deallocation, an unusable segment is skipped.
		LocalServer server = session.getServer();
		long headerId = getPageId(data);
		DataFile dataFile = server.getDataFile(headerId);

		long firstPageId = Page.readLong7(data, FIRST_PAGE_OFFSET);
		int pageCount = Page.readInt(data, NUM_PAGES_OFFSET);
		// The count is read as a signed int.
		server.getPageAccessor().removeRange(firstPageId, pageCount);

		try
		{
			if (dataFile != null && dataFile.getSegment().isUsable())
				dataFile.getSegment().logPagesAllocated(session, firstPageId, pageCount, prevLSN);
		}
		catch (RuntimeException e)
		{
			if (allowHealing)
				session.getServer().handleDataFileError(dataFile, e, session.getContext());
			else
				throw e;
		}
	}

	@Override
	void redoPage(TransactionSession session, byte[] data, long lsn, long pageId)
	{
		long firstPageId = Page.readLong7(data, FIRST_PAGE_OFFSET);
		int pageCount = Page.readInt(data, NUM_PAGES_OFFSET);

		// Here pageId is the header page id from byte 17, not the first page of the range.
		DataFile.updatePageCount(session, lsn, pageId, firstPageId, pageCount);
	}
}
