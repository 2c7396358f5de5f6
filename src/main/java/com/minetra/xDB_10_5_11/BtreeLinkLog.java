/*
 * Writes a 24-byte record for a root page, chained to the caller's prevLSN, that carries no data
 * of its own; redoPage does nothing with it.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.TransactionSession;

public final class BtreeLinkLog extends NoRedoPageLogRecord {

	private final static byte TYPE_LINK = 19;

	public static long logLink(TransactionSession session, long rootpage, long prevLSN) {
		final String segmId = session.getSegmentRef(rootpage).getId();
		if(session.isNoLoggingSegment(segmId)) {
			return session.getLastLsn();
		}

		final byte[] record = session.getLogRecordBuffer(LINK_LENGTH);
		setType(record, TYPE_LINK);
		setPrevLsn(record, prevLSN);
		setPageId(record, rootpage);
		return appendRecord(record, LINK_LENGTH, session, rootpage);
	}

	/**
	 * 24 bytes leaves room only for what setType, setPrevLsn and setPageId write, with no fields
	 * of this class.
	 */
	private static final int LINK_LENGTH = 24;

	@Override
	int getType() {
		return TYPE_LINK;
	}
	
	@Override
	void redoPage(TransactionSession session, byte[] record, 
	long lsn, long pageid) {
		// No action.
	}
}
