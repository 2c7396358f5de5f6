package com.minetra.kernel.logrecords;

import com.minetra.kernel.LocalConcurrentIndexRef;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;

/**
 * Logrecord indicating setting NextId on a b+ tree index. Not undone
 */
public final class LrIndexSetnextid extends LogRecordWithPageid {
	private static final byte LOGTYPE_INDEX_SETNEXTID = (byte) 35; // 8 bytes nextId
	private static final int LOGOFFSET_INDEX_SETNEXTID_ID = 24;
	/**
	 * Total length is 24 + 8 (next id) = 32. There is no root page field, unlike the LrIndex
	 * records.
	 */
	private static final int LOGOFFSET_INDEX_SETNEXTID_LENGTH = 32;

	/**
	 * Logrecord indicating site: id to be set to nextId
	 */
	public static long createLogRecordIndexSetNextId(TransactionSession session, long rootpage, long nextId) {
		byte[] record = session.getLogRecordBuffer(LOGOFFSET_INDEX_SETNEXTID_LENGTH);
		LogRecord.setType(record, LOGTYPE_INDEX_SETNEXTID);
		LogRecord.setPrevLSN(record, session.getLastLsn());
		// The page id field holds the index root page, and redo builds the ref on that page.
		LogRecordWithPageid.setPageId(record, rootpage);
		Page.writeLong(record, LOGOFFSET_INDEX_SETNEXTID_ID, nextId);
		return addLogRecord(record, LOGOFFSET_INDEX_SETNEXTID_LENGTH, session, rootpage);
	}

	int getType() {
		return LOGTYPE_INDEX_SETNEXTID;
	}

	void undo(TransactionSession session, byte[] record, long lsn, long prevLSN, boolean forceRecovery) {
		// no undo, see class description
	}

	void redoWithPageid(TransactionSession session, byte[] record, long lsn, long pageid) {
		// The next id is applied to the root page that redo receives as pageid.
		long nextId = Page.readLong(record, LOGOFFSET_INDEX_SETNEXTID_ID);
		// use a ref, but pass pageid so it doesn't need to be walked
		new LocalConcurrentIndexRef(session, pageid, true).redoSetNextId(nextId, lsn);
	}

}
