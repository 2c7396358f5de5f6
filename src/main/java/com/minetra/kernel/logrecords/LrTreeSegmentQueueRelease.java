package com.minetra.kernel.logrecords;

import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.TreeSegment;

/**
 * The LrTreeSegmentQueueRelease log record
 * It is a log record class that is a tree segment log record.
 * It is used by TreeSegment
 * It is written when releasing an extent to the queue; it has to be undone.
 * So its data contains the position in the tail page, the first page and the number of pages.
 */
public final class LrTreeSegmentQueueRelease extends LrTreeSegmentWithUndo {
	/**
	 * Type code stored in the record. It must differ from every other log record type.
	 */
	private static final int LOGTYPE_TREESEGMENT_QUEUE_RELEASE = 39;

	// Predefined offsets and lengths of the log record fields
	private static final int OFFSET_TAILINPAGE = 24;
	/**
	 * Layout: tailInPage 24..25, first page 26..32, page count 33..36, so SIZE is 37.
	 */
	private static final int OFFSET_FIRSTPAGE = OFFSET_TAILINPAGE + 2;
	private static final int OFFSET_NUMPAGES = OFFSET_FIRSTPAGE + 7;
	private static final int SIZE = OFFSET_NUMPAGES + 4;

	/**
	 * prevLSN is the session's most recent LSN, which chains this record into the session's undo
	 * chain. The record is logged against the tail page.
	 */
	public static long createTreeSegmentQueueRelease(TransactionSession session, long tailid, int tailInPage, long firstpage, int numberOfPages) {
		byte[] data = session.getLogRecordBuffer(SIZE);

		setType(data, LOGTYPE_TREESEGMENT_QUEUE_RELEASE);
		setPrevLSN(data, session.getLastLsn());
		setPageId(data, tailid);

		Page.writeShort(data, OFFSET_TAILINPAGE, tailInPage);
		Page.pack7(data, OFFSET_FIRSTPAGE, firstpage);
		Page.writeInt(data, OFFSET_NUMPAGES, numberOfPages);

		return addLogRecord(data, SIZE, session, tailid);
	}

	@Override
	int getType() {
		return LOGTYPE_TREESEGMENT_QUEUE_RELEASE;
	}

	@Override
	void undoWithSegment(TransactionSession session, TreeSegment segment, byte[] data, long pageid, long prevLsn) {
		// Undo needs only the tail position. The first page and page count are read only by redo.
		int tailInPage = Page.readUnsignedShort(data, OFFSET_TAILINPAGE);

		segment.undoReleaseExtent(session, pageid, tailInPage, prevLsn);
	}

	@Override
	void redoWithSegment(TransactionSession session, TreeSegment segment, byte[] data, long logAddr, long pageid) {
		int tailInPage = Page.readUnsignedShort(data, OFFSET_TAILINPAGE);
		long firstpage = Page.unpack7(data, OFFSET_FIRSTPAGE);
		int numberOfPages = Page.readInt(data, OFFSET_NUMPAGES);

		segment.redoQueueRelease(session, logAddr, pageid, tailInPage, firstpage, numberOfPages);
	}

}
