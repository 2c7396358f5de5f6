package com.minetra.xDB_10_5_11;

import com.minetra.kernel.Page;
import com.minetra.kernel.QueueSegment;
import com.minetra.kernel.TransactionSession;

/**
 * applyRollback does nothing here. The free-page push happens only via redoPage.
 */
public final class PageAllocLogRecord extends NoRedoPageLogRecord
{
	// Type identifier
	private static final byte PAGE_ALLOC_TYPE = 9;

	// Offsets of the fields in a page alloc log record
	private static final int ALLOC_ID_OFFSET = 24;
	private static final int ALLOC_OFFSET_OFFSET = 31;
	/**
	 * Layout: alloc id in bytes 24-30, 2-byte alloc offset in 31-32, 8-byte page LSN in 33-40, for
	 * 41 bytes in all.
	 */
	private static final int PAGE_LSN_OFFSET = 33;

	// Size of a page alloc log record
	private static final int PAGE_ALLOC_SIZE = 41;

	public static long logPageAlloc(TransactionSession session, long superPageId, long allocPageId, int allocOffset, long persistedPageLsn, long prevLSN)
	{
		String segId = session.getSegmentRef(superPageId).getId();
		// No log record is written for an unlogged segment
		if (session.isNoLoggingSegment(segId))
			return session.getLastLsn();

		// Write the log record
		byte[] data = session.getLogRecordBuffer(PAGE_ALLOC_SIZE);
		setType(data, PAGE_ALLOC_TYPE);
		// Unlike the other records, the prev LSN here comes from the caller instead of
		// session.getLastLsn().
		setPrevLsn(data, prevLSN);
		setPageId(data, superPageId);
		Page.pack7(data, ALLOC_ID_OFFSET, allocPageId);
		// The offset is stored in 2 bytes and read back unsigned, so it must stay within 0-65535.
		Page.writeShort(data, ALLOC_OFFSET_OFFSET, allocOffset);
		Page.writeLong(data, PAGE_LSN_OFFSET, persistedPageLsn);

		return appendRecord(data, PAGE_ALLOC_SIZE, session, superPageId);
	}

	@Override
	int getType()
	{
		return PAGE_ALLOC_TYPE;
	}

	@Override
	void redoPage(TransactionSession session, byte[] data, long lsn, long pageId)
	{
		long allocPageId = Page.readLong7(data, ALLOC_ID_OFFSET);
		int allocOffset = Page.readUnsignedShort(data, ALLOC_OFFSET_OFFSET);
		QueueSegment.redoWriteFreeEntry(session, lsn, pageId, allocPageId, allocOffset);
	}
}
