/*
 * Writes and replays the compensation record for a queue release on a tree segment. The header
 * holds the tail page id and the body holds only the position within that tail page. On redo that
 * position is read back and given to the segment's redoQueueReleaseCLR. Undo is the empty final
 * one from the CLR base class.
 */
package com.minetra.kernel.logrecords;

import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.TreeSegment;

/**
 * TreeSegment Compensation Log Record corresponding to LrTreeSegmentQueueRelease.
 */
public final class LrTreeSegmentQueueReleaseCLR extends LrTreeSegmentCLR {
	private static final int LOGTYPE_TREESEGMENT_QUEUE_RELEASE_CLR = 40;

	// Predefined offsets and lengths of the log record fields
	private static final int OFFSET_TAILINPAGE = 24;
	/**
	 * The record is 26 bytes: the 24-byte header plus the two-byte tail position.
	 */
	private static final int SIZE = OFFSET_TAILINPAGE + 2;

	/**
	 * prevLSN is supplied by the caller, whereas the matching release record takes the session's
	 * last LSN.
	 */
	public static long createTreeSegmentQueueReleaseCLR(TransactionSession session, long tailid, int tailInPage, long prevLSN) {
		byte[] data = session.getLogRecordBuffer(SIZE);

		setType(data, LOGTYPE_TREESEGMENT_QUEUE_RELEASE_CLR);
		setPrevLSN(data, prevLSN);
		setPageId(data, tailid);

		Page.writeShort(data, OFFSET_TAILINPAGE, tailInPage);

		return addLogRecord(data, SIZE, session, tailid);
	}

	@Override
	int getType() {
		return LOGTYPE_TREESEGMENT_QUEUE_RELEASE_CLR;
	}

	@Override
	void redoWithSegment(TransactionSession session, TreeSegment segment, byte[] data, long logAddr, long pageid) {
		int tailInPage = Page.readUnsignedShort(data, OFFSET_TAILINPAGE);

		segment.redoQueueReleaseCLR(logAddr, pageid, tailInPage);
	}

}
