package com.minetra.xDB_10_5_11;

import com.minetra.kernel.Page;
import com.minetra.kernel.QueueSegment;
import com.minetra.kernel.TransactionSession;

public final class ExtentAllocLogRecord extends PageDeallocLogRecord
{
	// Type identifier
	private static final byte EXTENT_ALLOC_TYPE = 7;

	// Offsets of the fields in an extent alloc log record
	private static final int ALLOC_ID_OFFSET = 24;
	/**
	 * The alloc id takes bytes 24-30 and the 2-byte offset bytes 31-32, so the record size is 33.
	 */
	private static final int ALLOC_OFFSET_OFFSET = 31;

	// Size of an extent alloc log record
	private static final int EXTENT_ALLOC_SIZE = 33;

	public static long logExtentAlloc(TransactionSession session, long superPageId, long allocPageId, int allocOffset)
	{
		String segId = session.getSegmentRef(superPageId).getId();
		// No log record is written for an unlogged segment
		if (session.isNoLoggingSegment(segId))
			return session.getLastLsn();

		// Write the log record
		byte[] data = session.getLogRecordBuffer(EXTENT_ALLOC_SIZE);
		setType(data, EXTENT_ALLOC_TYPE);
		setPrevLsn(data, session.getLastLsn());
		setPageId(data, superPageId);
		Page.pack7(data, ALLOC_ID_OFFSET, allocPageId);
		Page.writeShort(data, ALLOC_OFFSET_OFFSET, allocOffset);

		return appendRecord(data, EXTENT_ALLOC_SIZE, session, superPageId);
	}

	@Override
	int getType()
	{
		return EXTENT_ALLOC_TYPE;
	}

	@Override
	void redoPage(TransactionSession session, byte[] data, long lsn, long pageId)
	{
		long suballocPageId = Page.readLong7(data, ALLOC_ID_OFFSET);
		// The offset is read unsigned, matching the 2-byte write.
		int allocOffset = Page.readUnsignedShort(data, ALLOC_OFFSET_OFFSET);
		QueueSegment.redoPopFreePage(session, lsn, suballocPageId, allocOffset);
	}
}
