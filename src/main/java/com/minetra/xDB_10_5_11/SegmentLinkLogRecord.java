/*
 * Logs and replays popping a page off a tree segment's allocation stack: the record names the head
 * page and the next page id, and redo passes both with the LSN to popAllocStack. Rollback does
 * nothing, since this class extends TreeLogRecord directly rather than TreeSegmentLogRecord.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.TreeSegment;

public final class SegmentLinkLogRecord extends TreeLogRecord {
	
	private static final int RECORD_TYPE = 38;
	
	private static final int NEXT_OFFSET = 24;
	
	private static final int SIZE = NEXT_OFFSET+7;
	
	
	/**
	 * Returns the no-logging LSN and writes nothing for segments that skip logging; otherwise
	 * appends a 31-byte record whose previous LSN is the one the caller passes and whose next id
	 * is packed into 7 bytes at offset 24.
	 */
	public static long logSegmentLink(TransactionSession session, long head, long next, long prevLSN) {
		// no log record is written when logging is disabled for this segment
		String segmId = session.getSegmentRef(head).getId();
		if (session.isNoLoggingSegment(segmId)) {
			return session.getNoLoggingLsn();
		}
		byte[] buf = session.getLogRecordBuffer(SIZE);
		setType(buf, RECORD_TYPE);
		setPrevLsn(buf, prevLSN);
		setPageId(buf, head);
		Page.pack7(buf, NEXT_OFFSET, next);
		return appendRecord(buf, SIZE, session, head);
	}
	
	
	@Override
	int getType() {
		return RECORD_TYPE;
	}
	
	@Override
	void applyRollback(TransactionSession session, byte[] buf, long lsn, long prevLSN, boolean forceRecovery) {
		// nothing to do
	}
	
	@Override
	void redoInSegment(TransactionSession session, TreeSegment segment, byte[] buf, long lsn, long pageid) {
		long next = Page.readLong7(buf, NEXT_OFFSET);
		segment.popAllocStack(lsn, pageid, next, session.getContext());
	}
}
