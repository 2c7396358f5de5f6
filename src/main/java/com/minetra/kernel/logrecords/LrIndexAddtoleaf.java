package com.minetra.kernel.logrecords;

import com.minetra.kernel.DataFile;
import com.minetra.kernel.LocalConcurrentIndexRef;
import com.minetra.kernel.TransactionSession;

/**
 * Logrecord indicating the addition of a search key to a leaf of a tree-index.
 */
public final class LrIndexAddtoleaf extends LrIndex {
	/**
	 * This type code is stored in every record of this kind, so it must not change.
	 */
	private static final byte LOGTYPE_INDEX_ADDTOLEAF = (byte) 20; // +41 + len bytes searchkey

	/**
	 * Logrecord indicating site: add searchKey to tree with rootpage root.
	 */
	public static long createLogRecordIndexAddToLeaf(TransactionSession session, long pageid, long root, byte[] searchKey, long prevPageLSN) {
		int size = LrIndex.getLeafSize(searchKey);
		byte[] record = session.getLogRecordBuffer(size);
		LogRecord.setType(record, LOGTYPE_INDEX_ADDTOLEAF);
		// Links the record to the session's previous log record. The CLR variant takes this link
		// from its caller instead.
		LogRecord.setPrevLSN(record, session.getLastLsn());
		LogRecordWithPageid.setPageId(record, pageid);
		LrIndex.setPrevPageLSN(record, prevPageLSN);
		LrIndex.setRootPage(record, root);
		LrIndex.setLeafSearchKey(record, searchKey);
		return addLogRecord(record, size, session, pageid);
	}

	int getType() {
		return LOGTYPE_INDEX_ADDTOLEAF;
	}

	void undo(TransactionSession session, byte[] record, long lsn, long prevLSN, boolean forceRecovery) {
		long pageid = LogRecordWithPageid.getPageId(record);
		long rootpage = LrIndex.getRootPage(record);
		byte[] searchKey = LrIndex.getLeafSearchKey(record);

		// The datafile is resolved before the try, so a failed lookup propagates even during force
		// recovery.
		DataFile datafile = session.getServer().getDataFile(pageid);
		try {
			// use a ref, but pass pageid so it doesn't need to be walked
			new LocalConcurrentIndexRef(session, rootpage, true).undoAddToLeaf(pageid, searchKey, prevLSN);

		} catch (RuntimeException ex) {
			// Outside force recovery an undo failure is rethrown. During force recovery it is
			// passed to the server and not rethrown.
			if (!forceRecovery) {
				throw ex;
			}

			session.getServer().handleDataFileError(datafile, ex, session.getContext());
		}
	}

	/**
	 * Redo uses the page id passed in rather than reading it from the record.
	 */
	void redoWithPageid(TransactionSession session, byte[] record, long lsn, long pageid) {
		long rootpage = LrIndex.getRootPage(record);
		byte[] searchKey = LrIndex.getLeafSearchKey(record);

		// use a ref, but pass pageid so it doesn't need to be walked
		new LocalConcurrentIndexRef(session, rootpage, true).redoAddToLeaf(pageid, searchKey, lsn);
	}

	/**
	 * Reverts the effect of this log record on an older version of the index leaf page.
	 */
	void modifyIndexPageVersion(long lsn, byte[] record, byte[] data) {
		// Passes undo=false, while LrIndexAddtoleafClr passes true for the same revert.
		revertIndexLeafUpdate(record, data, false);
	}

}
