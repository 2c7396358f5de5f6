/*
 * Writes the compensation record for undoing an index creation; it holds only the root page id,
 * and redo does nothing for it.
 */
package com.minetra.kernel.logrecords;

import com.minetra.kernel.TransactionSession;

/**
 * Undo CLR of {@link LrIndexCreate}
 */
public final class LrIndexCreateClr extends LogRecordCLR {
	private static final byte LOGTYPE_INDEX_CREATE_CLR = (byte) 19;
	/**
	 * 24 bytes leaves room only for the shared header fields up to the page id, with no payload.
	 */
	private static final int LOGOFFSET_INDEX_CREATE_CLR_SIZE = 24;

	/**
	 * Undo CLR for create rootpage.
	 */
	public static long createLogRecordIndexCreateCLR(TransactionSession session, long rootpage, long prevLSN) {
		byte[] record = session.getLogRecordBuffer(LOGOFFSET_INDEX_CREATE_CLR_SIZE);
		setType(record, LOGTYPE_INDEX_CREATE_CLR);
		setPrevLSN(record, prevLSN);
		LogRecordWithPageid.setPageId(record, rootpage);
		return addLogRecord(record, LOGOFFSET_INDEX_CREATE_CLR_SIZE, session, rootpage);
	}

	int getType() {
		return LOGTYPE_INDEX_CREATE_CLR;
	}

	void redoWithPageid(TransactionSession session, byte[] record, long lsn, long pageid) {
		/* Nothing */
	}

}
