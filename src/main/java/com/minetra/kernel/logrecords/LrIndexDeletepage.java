package com.minetra.kernel.logrecords;

import com.minetra.kernel.LocalConcurrentIndexRef;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;

/**
 * Logrecord indicating site of deletion of a page on an index. Not undone.
 */
public final class LrIndexDeletepage extends LrIndex {
	private static final byte LOGTYPE_INDEX_DELETEPAGE = (byte) 27; // length: 55 bytes
	private static final int LOGOFFSET_INDEX_DELETEPAGE_KEYNUM = 39; // 2 bytes
	private static final int LOGOFFSET_INDEX_DELETEPAGE_BACK = 41; // 7 bytes
	private static final int LOGOFFSET_INDEX_DELETEPAGE_FORW = 48; // 7 bytes
	/**
	 * Total length is 39 + 2 (keynum) + 7 (back) + 7 (forw) = 55.
	 */
	private static final int LOGOFFSET_INDEX_DELETEPAGE_LENGTH = 55;

	/**
	 * Logrecord indicating site of deletion of a page on the index with the given rootpage; logged on the ancestor page.
	 */
	public static long createLogRecordIndexDeletePage(TransactionSession session, long rootpage, long ancestor, int keynum, long back, long forw,
			long prevLSN) {

		byte[] record = session.getLogRecordBuffer(LOGOFFSET_INDEX_DELETEPAGE_LENGTH);
		LogRecord.setType(record, LOGTYPE_INDEX_DELETEPAGE);
		LogRecord.setPrevLSN(record, prevLSN);
		// The record is filed under the ancestor page, not the deleted one, so redo receives the
		// ancestor as pageid.
		LogRecordWithPageid.setPageId(record, ancestor);
		LrIndex.setRootPage(record, rootpage);
		// keynum must fit in 2 bytes, and back and forw must fit in 7 bytes each.
		Page.writeShort(record, LOGOFFSET_INDEX_DELETEPAGE_KEYNUM, keynum);
		Page.pack7(record, LOGOFFSET_INDEX_DELETEPAGE_BACK, back);
		Page.pack7(record, LOGOFFSET_INDEX_DELETEPAGE_FORW, forw);

		return addLogRecord(record, LOGOFFSET_INDEX_DELETEPAGE_LENGTH, session, ancestor);
	}

	int getType() {
		return LOGTYPE_INDEX_DELETEPAGE;
	}

	/**
	 * Page deletion is not undone, as the class description states.
	 */
	void undo(TransactionSession session, byte[] record, long lsn, long prevLSN, boolean forceRecovery) {
		// do nothing
	}

	void redoWithPageid(TransactionSession session, byte[] record, long lsn, long pageid) {
		long rootpage = LrIndex.getRootPage(record);
		int keynum = Page.readUnsignedShort(record, LOGOFFSET_INDEX_DELETEPAGE_KEYNUM);
		long back = Page.unpack7(record, LOGOFFSET_INDEX_DELETEPAGE_BACK);
		long forw = Page.unpack7(record, LOGOFFSET_INDEX_DELETEPAGE_FORW);

		// use a ref, but pass pageid so it doesn't need to be walked
		new LocalConcurrentIndexRef(session, rootpage, true).redoDeletePage(pageid, keynum, back, forw, lsn);
	}

}
