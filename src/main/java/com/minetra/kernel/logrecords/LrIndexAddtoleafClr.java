package com.minetra.kernel.logrecords;

import com.minetra.kernel.LocalConcurrentIndexRef;
import com.minetra.kernel.TransactionSession;

/**
 * Undo CLR of {@link LrIndexAddtoleaf}.
 */
public final class LrIndexAddtoleafClr extends LrIndex {
	/**
	 * This type code is stored in the record. It differs from the forward record's 20, so the two
	 * can be told apart when read back.
	 */
	private static final byte LOGTYPE_INDEX_ADDTOLEAF_CLR = (byte) 21; // +41 + len bytes searchkey

	/**
	 * Undo CLR for add entry a to tree with rootpage.
	 */
	public static long createLogRecordIndexAddToLeafCLR(TransactionSession session, long pageid, long root, byte[] searchKey, long prevLSN, long prevPageLSN) {
		int size = LrIndex.getLeafSize(searchKey);
		byte[] record = session.getLogRecordBuffer(size);
		LogRecord.setType(record, LOGTYPE_INDEX_ADDTOLEAF_CLR);
		// The previous LSN comes from the caller, not from the session's most recent LSN.
		LogRecord.setPrevLSN(record, prevLSN);
		LogRecordWithPageid.setPageId(record, pageid);
		LrIndex.setPrevPageLSN(record, prevPageLSN);
		LrIndex.setRootPage(record, root);
		LrIndex.setLeafSearchKey(record, searchKey);
		return addLogRecord(record, size, session, pageid);
	}

	int getType() {
		return LOGTYPE_INDEX_ADDTOLEAF_CLR;
	}

	/**
	 * A compensation record is not itself undone, so this stays empty.
	 */
	void undo(TransactionSession session, byte[] record, long lsn, long prevLSN, boolean forceRecovery) {
	}

	void redoWithPageid(TransactionSession session, byte[] record, long lsn, long pageid) {
		long rootpage = LrIndex.getRootPage(record);
		byte[] searchKey = LrIndex.getLeafSearchKey(record);

		// use a ref, but pass pageid so it doesn't need to be walked
		new LocalConcurrentIndexRef(session, rootpage, true).redoAddToLeafCLR(pageid, searchKey, lsn);
	}

	/**
	 * Reverts the effect of this log record on an older version of the index leaf page.
	 */
	void modifyIndexPageVersion(long lsn, byte[] record, byte[] data) {
		// Passes undo=true, the reverse of LrIndexAddtoleaf.
		revertIndexLeafUpdate(record, data, true);
	}

}
