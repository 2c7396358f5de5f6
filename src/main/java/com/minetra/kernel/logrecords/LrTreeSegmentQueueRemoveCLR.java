/*
 * Writes and replays the compensation record for removing a queue entry from a tree segment. The
 * header holds the head page id and the body holds the two-byte position within that head page. On
 * redo the position is read back unsigned and passed with the page id to the segment's
 * redoQueueRemoveCLR. Undo is inherited and empty.
 */
package com.minetra.kernel.logrecords;

import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.TreeSegment;

/**
 * TreeSegment Compensation Log Record corresponding to LrTreeSegmentQueueRemove.
 */
public final class LrTreeSegmentQueueRemoveCLR extends LrTreeSegmentCLR {
	private static final int LOGTYPE_TREESEGMENT_QUEUE_REMOVE_CLR = 43;

	// Predefined offsets and lengths of the log record fields
	private static final int OFFSET_HEAD_IN_PAGE = 24;
	/**
	 * 24-byte header plus two bytes, 26 in all.
	 */
	private static final int SIZE = OFFSET_HEAD_IN_PAGE + 2;

	/**
	 * The caller passes prevLSN and chooses the LSN chain this compensation record joins.
	 */
	public static long createTreeSegmentQueueRemoveCLR(TransactionSession session, long headid, int headInPage, long prevLSN) {
		byte[] data = session.getLogRecordBuffer(SIZE);

		setType(data, LOGTYPE_TREESEGMENT_QUEUE_REMOVE_CLR);
		setPrevLSN(data, prevLSN);
		setPageId(data, headid);

		Page.writeShort(data, OFFSET_HEAD_IN_PAGE, headInPage);

		long logAddr = addLogRecord(data, SIZE, session, headid);
		return logAddr;
	}

	@Override
	int getType() {
		return LOGTYPE_TREESEGMENT_QUEUE_REMOVE_CLR;
	}

	@Override
	void redoWithSegment(TransactionSession session, TreeSegment segment, byte[] data, long logAddr, long pageid) {
		int headInPage = Page.readUnsignedShort(data, OFFSET_HEAD_IN_PAGE);

		segment.redoQueueRemoveCLR(logAddr, pageid, headInPage);
	}

}
