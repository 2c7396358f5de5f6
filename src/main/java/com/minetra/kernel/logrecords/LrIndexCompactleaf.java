package com.minetra.kernel.logrecords;

import com.minetra.kernel.LocalConcurrentIndexRef;
import com.minetra.kernel.TransactionSession;

/**
 * Logrecord indicating that a leaf was compacted. Not undone.
 */
public final class LrIndexCompactleaf extends LrIndex {
	private static final byte LOGTYPE_INDEX_COMPACTLEAF = (byte) 26; // length: 39 bytes
	/**
	 * The record ends right after the 7-byte root page at 32, so it carries no key section.
	 */
	private static final int LOGOFFSET_INDEX_COMPACTLEAF_LENGTH = 39;

	public static long createLogRecordIndexCompactLeaf(TransactionSession session, long pageid, long rootpage) {

		byte[] record = session.getLogRecordBuffer(LOGOFFSET_INDEX_COMPACTLEAF_LENGTH);
		LogRecord.setType(record, LOGTYPE_INDEX_COMPACTLEAF);
		LogRecord.setPrevLSN(record, session.getLastLsn());
		LogRecordWithPageid.setPageId(record, pageid);
		LrIndex.setRootPage(record, rootpage);

		return addLogRecord(record, LOGOFFSET_INDEX_COMPACTLEAF_LENGTH, session, pageid);
	}

	int getType() {
		return LOGTYPE_INDEX_COMPACTLEAF;
	}

	/**
	 * Compaction is not undone, as the class description states; only redo replays it.
	 */
	void undo(TransactionSession session, byte[] record, long lsn, long prevLSN, boolean forceRecovery) {
		// do nothing
	}

	void redoWithPageid(TransactionSession session, byte[] record, long lsn, long pageid) {
		long rootpage = LrIndex.getRootPage(record);

		// use a ref, but pass pageid so it doesn't need to be walked
		new LocalConcurrentIndexRef(session, rootpage, true).redoCompactLeaf(pageid, lsn);
	}

}
