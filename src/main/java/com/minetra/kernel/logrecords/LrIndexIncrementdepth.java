package com.minetra.kernel.logrecords;

import com.minetra.kernel.LocalConcurrentIndexRef;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;

/**
 * Logrecord indicating site of incrementdepth of tree with rootpage on the page with pageid. Data contains the new contents of that
 * page.
 */
public final class LrIndexIncrementdepth extends LrIndex {
	private static final byte LOGTYPE_INDEX_INCREMENTDEPTH = (byte) 24;

	private static final int LOGOFFSET_INDEX_NEWPAGECONTENTS_LENGTH = 39; // 2 bytes length
	/**
	 * The page contents start here, after the 2-byte length, without their first 19 bytes.
	 */
	private static final int LOGOFFSET_INDEX_NEWPAGECONTENTS = 41;

	/**
	 * Logrecord indicating site of incrementdepth of tree with rootpage root.
	 */
	public static long createLogRecordIndexIncrementDepth(TransactionSession session, long newpageid, long rootpage, byte[] newpagecontents, long prevLSN) {

		// the first 19 bytes of the page contents are not logged
		int dataLength = newpagecontents.length - 19;
		// For example, 100 bytes of page contents log 81 bytes, giving a record of 41 + 81 = 122
		// bytes.
		int size = LOGOFFSET_INDEX_NEWPAGECONTENTS + dataLength;
		byte[] record = session.getLogRecordBuffer(size);
		LogRecord.setType(record, LOGTYPE_INDEX_INCREMENTDEPTH);
		LogRecord.setPrevLSN(record, prevLSN);
		LogRecordWithPageid.setPageId(record, newpageid);
		LrIndex.setRootPage(record, rootpage);
		// newpagecontents must be at least 19 bytes long, and the remaining length must fit the
		// 2-byte field.
		Page.writeShort(record, LOGOFFSET_INDEX_NEWPAGECONTENTS_LENGTH, dataLength);
		System.arraycopy(newpagecontents, 19, record, LOGOFFSET_INDEX_NEWPAGECONTENTS, dataLength);
		return addLogRecord(record, size, session, newpageid);
	}

	int getType() {
		return LOGTYPE_INDEX_INCREMENTDEPTH;
	}

	/**
	 * Increasing the depth is not undone; only redo replays it.
	 */
	void undo(TransactionSession session, byte[] record, long lsn, long prevLSN, boolean forceRecovery) {
		/* Nothing */
	}

	void redoWithPageid(TransactionSession session, byte[] record, long lsn, long pageid) {
		long rootpage = LrIndex.getRootPage(record);
		int len = Page.readUnsignedShort(record, LOGOFFSET_INDEX_NEWPAGECONTENTS_LENGTH);
		// Redo gets only the logged bytes, without the first 19 bytes of the original contents.
		byte[] newpagecontents = new byte[len];
		System.arraycopy(record, LOGOFFSET_INDEX_NEWPAGECONTENTS, newpagecontents, 0, len);

		// use a ref, but pass pageid so it doesn't need to be walked
		new LocalConcurrentIndexRef(session, rootpage, true).redoIncrementDepth(pageid, newpagecontents, lsn);
	}
}
