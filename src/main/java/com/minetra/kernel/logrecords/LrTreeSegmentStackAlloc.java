/*
 * Logs a page allocation from a tree segment's stack, recording the head page id and the next page
 * id. Undo goes through the base class, which finds the tree segment owning the page and calls
 * undoTreeSegmentAllocStack.
 */
package com.minetra.kernel.logrecords;

import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.TreeSegment;

public final class LrTreeSegmentStackAlloc extends LrTreeSegmentWithUndo {
	private static final int LOGTYPE_TREESEGMENT_STACK_ALLOC = 37;

	// Offsets in log record
	private static final int OFFSET_NEXT = 24;
	private static final int SIZE = OFFSET_NEXT + 7;

	public static long createLrTreeSegmentAllocStack(TransactionSession session, long head, long next) {
		byte[] data = session.getLogRecordBuffer(SIZE);

		setType(data, LOGTYPE_TREESEGMENT_STACK_ALLOC);
		// The record chains to the session's last LSN instead of a caller-supplied one.
		setPrevLSN(data, session.getLastLsn());
		setPageId(data, head);

		Page.pack7(data, OFFSET_NEXT, next);

		return addLogRecord(data, SIZE, session, head);
	}

	@Override
	int getType() {
		return LOGTYPE_TREESEGMENT_STACK_ALLOC;
	}

	@Override
	void undoWithSegment(TransactionSession session, TreeSegment segment, byte[] data, long pageid, long prevLsn) {
		segment.undoTreeSegmentAllocStack(session, pageid, prevLsn);
	}

	@Override
	void redoWithSegment(TransactionSession session, TreeSegment segment, byte[] data, long logAddr, long pageid) {
		long next = Page.unpack7(data, OFFSET_NEXT);
		// Redo uses only the logged next id; the page id argument is not passed on.
		segment.redoStackAlloc(logAddr, next);
	}

}
