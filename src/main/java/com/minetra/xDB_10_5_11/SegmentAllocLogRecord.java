package com.minetra.xDB_10_5_11;

import com.minetra.kernel.Page;
import com.minetra.kernel.QueueSegment;
import com.minetra.kernel.TransactionSession;

public final class SegmentAllocLogRecord extends PageDeallocLogRecord
{
	// Type identifier
	private static final byte SEGMENT_ALLOC_TYPE = 8;

	// Offsets of the fields in a segment alloc log record
	private static final int SUPER_ID_OFFSET = 24;
	/**
	 * The super id takes bytes 24-30 and the alloc id bytes 31-37, so the record size is 31 + 7 =
	 * 38.
	 */
	private static final int ALLOC_ID_OFFSET = 31;

	// Size of a segment alloc log record
	private static final int SEGMENT_ALLOC_SIZE = 38;

	public static long logSegmentAlloc(TransactionSession session, long pageId, long firstSuperPageId, long firstAllocPageId)
	{
		// For an unlogged segment, no record is allocated and the current LSN is returned instead
		// of a new one.
		String segId = session.getSegmentRef(pageId).getId();
		// No log record is written for an unlogged segment
		if (session.isNoLoggingSegment(segId))
			return session.getLastLsn();

		// Write the log record
		byte[] data = session.getLogRecordBuffer(SEGMENT_ALLOC_SIZE);
		setType(data, SEGMENT_ALLOC_TYPE);
		setPrevLsn(data, session.getLastLsn());
		setPageId(data, pageId);
		Page.pack7(data, SUPER_ID_OFFSET, firstSuperPageId);
		Page.pack7(data, ALLOC_ID_OFFSET, firstAllocPageId);

		return appendRecord(data, SEGMENT_ALLOC_SIZE, session, pageId);
	}

	@Override
	int getType()
	{
		return SEGMENT_ALLOC_TYPE;
	}

	@Override
	void redoPage(TransactionSession session, byte[] data, long lsn, long pageId)
	{
		// Both ids are read from the same offsets they were written at.
		long firstSuperPageId = Page.readLong7(data, SUPER_ID_OFFSET);
		long firstAllocPageId = Page.readLong7(data, ALLOC_ID_OFFSET);
		QueueSegment.redoSetFirstAllocPage(session, lsn, firstSuperPageId, firstAllocPageId);
	}
}
