/*
 * Writes and replays the compensation record for removing the head page of a tree segment queue.
 * It stores the old head page id in the header and the next head id as a seven-byte field. On redo
 * it hands both to the segment's redoRemoveQueueHeadPageCLR. Undo is inherited and does nothing.
 */
package com.minetra.kernel.logrecords;

import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.TreeSegment;

/**
 * The LrTreeSegmentRemoveQueueHeadPageCLR corresponding to LrTreeSegmentRemoveQueueHeadPage.
 */
public final class LrTreeSegmentRemoveQueueHeadPageCLR extends LrTreeSegmentCLR {
	private static final int LOGTYPE_TREE_SEGMENT_REMOVE_QUEUE_HEAD_PAGE_CLR = 45;

	private static final int OFFSET_NEXT_HEAD = 24;
	/**
	 * 24-byte header plus the seven-byte next head id gives 31 bytes.
	 */
	private static final int SIZE = OFFSET_NEXT_HEAD + 7;

	public static long createTreeSegmentRemoveQueueHeadPageCLR(TransactionSession session, long headId, long nextHeadId, long prevLSN) {
		byte[] data = session.getLogRecordBuffer(SIZE);

		setType(data, LOGTYPE_TREE_SEGMENT_REMOVE_QUEUE_HEAD_PAGE_CLR);
		setPrevLSN(data, prevLSN);
		setPageId(data, headId);

		Page.pack7(data, OFFSET_NEXT_HEAD, nextHeadId);

		return addLogRecord(data, SIZE, session, headId);
	}

	@Override
	int getType() {
		return LOGTYPE_TREE_SEGMENT_REMOVE_QUEUE_HEAD_PAGE_CLR;
	}

	@Override
	void redoWithSegment(TransactionSession session, TreeSegment segment, byte[] data, long logAddr, long pageid) {
		long nextHeadId = Page.unpack7(data, OFFSET_NEXT_HEAD);
		// Unlike the non-compensation redo, which passes only the next head id, this call also
		// passes the page id.
		segment.redoRemoveQueueHeadPageCLR(logAddr, pageid, nextHeadId);
	}

}
