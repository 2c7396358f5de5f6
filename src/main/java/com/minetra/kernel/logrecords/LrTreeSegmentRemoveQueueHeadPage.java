package com.minetra.kernel.logrecords;

import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.TreeSegment;

/**
 * The LrTreeSegmentRemoveQueueHeadPage log record
 * It is a log record class that is a tree segment log record.
 * It is written when removing the head page from a queue;
 * it has to be undone.
 * So its data contains: the pageid and the new head id.
 */
public final class LrTreeSegmentRemoveQueueHeadPage extends LrTreeSegmentWithUndo {
	/**
	 * Type code stored in the record. It must differ from every other log record type.
	 */
	private static final int LOGTYPE_TREE_SEGMENT_REMOVE_QUEUE_HEAD_PAGE = 44;

	private static final int OFFSET_NEXT_HEAD = 24;
	/**
	 * The next head id takes 7 bytes at 24, so SIZE is 31.
	 */
	private static final int SIZE = OFFSET_NEXT_HEAD + 7;

	public static long createTreeSegmentRemoveQueueHeadPage(TransactionSession session, long headId, long nextHeadId) {
		byte[] data = session.getLogRecordBuffer(SIZE);

		setType(data, LOGTYPE_TREE_SEGMENT_REMOVE_QUEUE_HEAD_PAGE);
		// prevLSN is the session's most recent LSN, so undo can reach this record.
		setPrevLSN(data, session.getLastLsn());
		setPageId(data, headId);

		Page.pack7(data, OFFSET_NEXT_HEAD, nextHeadId);

		return addLogRecord(data, SIZE, session, headId);
	}

	@Override
	int getType() {
		return LOGTYPE_TREE_SEGMENT_REMOVE_QUEUE_HEAD_PAGE;
	}

	@Override
	void undoWithSegment(TransactionSession session, TreeSegment segment, byte[] data, long pageid, long prevLSN) {
		// Undo uses only the page id of the removed head. The stored next head id is not read
		// here.
		segment.undoRemoveQueueHeadPage(session, pageid, prevLSN);
	}

	@Override
	void redoWithSegment(TransactionSession session, TreeSegment segment, byte[] data, long logAddr, long pageid) {
		long nextHeadId = Page.unpack7(data, OFFSET_NEXT_HEAD);
		// Redo uses only the stored next head id. The page id is not passed on.
		segment.redoRemoveQueueHeadPage(logAddr, nextHeadId);
	}

}
