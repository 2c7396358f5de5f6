package com.minetra.kernel.logrecords;

import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.TreeSegment;

/**
 * The LrTreeSegmentStackRelease log record
 * It is a log record class that is a tree segment log record.
 * It is used by TreeSegment
 * It is written when releasing to the stack; it is not undone.
 * So its data contains the next page id.
 */
public final class LrTreeSegmentStackRelease extends LrTreeSegment {
	/**
	 * Type code stored in the record. It must differ from every other log record type.
	 */
	private static final int LOGTYPE_TREESEGMENT_STACK_RELEASE = 38;

	// Predefined offsets and lengths of the log record fields
	private static final int OFFSET_NEXT = 24;
	/**
	 * The next page id takes 7 bytes at 24, so SIZE is 31.
	 */
	private static final int SIZE = OFFSET_NEXT + 7;

	/**
	 * prevLSN comes from the caller, not from the session's most recent LSN.
	 */
	public static long createLrTreeSegmentStackRelease(TransactionSession session, long head, long next, long prevLSN) {
		byte[] data = session.getLogRecordBuffer(SIZE);

		setType(data, LOGTYPE_TREESEGMENT_STACK_RELEASE);
		setPrevLSN(data, prevLSN);
		setPageId(data, head);

		Page.pack7(data, OFFSET_NEXT, next);

		return addLogRecord(data, SIZE, session, head);
	}

	@Override
	int getType() {
		return LOGTYPE_TREESEGMENT_STACK_RELEASE;
	}

	/**
	 * A release to the stack is never undone. This class extends LrTreeSegment, not
	 * LrTreeSegmentWithUndo, and leaves undo empty.
	 */
	@Override
	void undo(TransactionSession session, byte[] data, long logAddr, long prevLsn, boolean forceRecovery) {
	}

	@Override
	void redoWithSegment(TransactionSession session, TreeSegment segment, byte[] data, long logAddr, long pageid) {
		long next = Page.unpack7(data, OFFSET_NEXT);
		// Redo passes both the head page id and the next pointer.
		segment.redoStackRelease(logAddr, pageid, next);
	}

}
