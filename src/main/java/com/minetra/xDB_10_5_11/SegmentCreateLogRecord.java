package com.minetra.xDB_10_5_11;

import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.TreeSegment;

public final class SegmentCreateLogRecord extends TreeSegmentLogRecord {
	
	private static final int RECORD_TYPE = 37;
	
	private static final int NEXT_OFFSET = 24;
	
	/**
	 * Record size is 31 bytes: a 24-byte header, then the 7-byte next page id at NEXT_OFFSET.
	 */
	private static final int SIZE = NEXT_OFFSET+7;
	
	
	public static long logSegmentCreate(TransactionSession session, long head, long next) {
		// no log record is written when logging is disabled for this segment
		String segmId = session.getSegmentRef(head).getId();
		if (session.isNoLoggingSegment(segmId)) {
			return session.getNoLoggingLsn();
		}
		byte[] buf = session.getLogRecordBuffer(SIZE);
		setType(buf, RECORD_TYPE);
		// The previous LSN is the session's most recent LSN. A link record instead takes its
		// previous LSN from the caller.
		setPrevLsn(buf, session.getLastLsn());
		setPageId(buf, head);
		Page.pack7(buf, NEXT_OFFSET, next);
		return appendRecord(buf, SIZE, session, head);
	}
	
	
	@Override
	int getType() {
		return RECORD_TYPE;
	}
	
	@Override
	void undoOnSegment(TransactionSession session, TreeSegment segment, byte[] buf, long pageid, long prevLSN) {
		// TreeSegmentLogRecord.applyRollback calls this. It pushes the page back onto the segment's
		// allocation stack, together with the record's previous LSN.
		segment.pushAllocPage(session, pageid, prevLSN);
	}
	
	@Override
	void redoInSegment(TransactionSession session, TreeSegment segment, byte[] buf, long lsn, long pageid) {
		long next = Page.readLong7(buf, NEXT_OFFSET);
		// The stored next page becomes the head of the allocation stack, stamped with this
		// record's LSN.
		segment.setAllocStackHead(lsn, next, session.getContext());
	}
}
