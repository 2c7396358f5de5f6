package com.minetra.kernel.logrecords;

import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.TreeSegment;

/**
 * The LrTreeSegmentQueueRemove log record
 * It is a log record class that is a tree segment log record.
 * It is used by TreeSegment
 * It is written when removing an entry from the queue; it has to be undone.
 * So its data contains the position in the head page.
 */
public final class LrTreeSegmentQueueRemove extends LrTreeSegmentWithUndo {
	/**
	 * Type code stored in the record. It must differ from every other log record type.
	 */
	private static final int LOGTYPE_TREESEGMENT_QUEUE_REMOVE = 42;

	// Predefined offsets and lengths of the log record fields
	private static final int OFFSET_HEAD_IN_PAGE = 24;
	/**
	 * Only the head position is kept, 2 bytes at 24, so SIZE is 26.
	 */
	private static final int SIZE = OFFSET_HEAD_IN_PAGE + 2;

	/**
	 * prevLSN is the session's most recent LSN, so this record can be reached by undo. The record
	 * is logged against the head page.
	 */
	public static long createTreeSegmentQueueRemove(TransactionSession session, long headid, int headInPage) {

		byte[] data = session.getLogRecordBuffer(SIZE);

		setType(data, LOGTYPE_TREESEGMENT_QUEUE_REMOVE);
		setPrevLSN(data, session.getLastLsn());
		setPageId(data, headid);

		Page.writeShort(data, OFFSET_HEAD_IN_PAGE, headInPage);

		long logAddr = addLogRecord(data, SIZE, session, headid);
		return logAddr;
	}

	@Override
	int getType() {
		return LOGTYPE_TREESEGMENT_QUEUE_REMOVE;
	}

	@Override
	void undoWithSegment(TransactionSession session, TreeSegment segment, byte[] data, long pageid, long prevLsn) {
		int headInPage = Page.readUnsignedShort(data, OFFSET_HEAD_IN_PAGE);

		// Undo and redo both need only the head page id and the position within it.
		segment.undoQueueRemove(session, pageid, headInPage, prevLsn);
	}

	@Override
	void redoWithSegment(TransactionSession session, TreeSegment segment, byte[] data, long logAddr, long pageid) {
		int headInPage = Page.readUnsignedShort(data, OFFSET_HEAD_IN_PAGE);

		segment.redoQueueRemove(logAddr, pageid, headInPage);
	}

}
