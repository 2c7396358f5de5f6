package com.minetra.kernel.logrecords;

import com.minetra.kernel.LocalConcurrentIndexRef;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;

/**
 * Logrecord indicating site of splitting a page on an index.
 */
public final class LrIndexSplitpage extends LrIndex {
	private static final byte LOGTYPE_INDEX_SPLITPAGE = (byte) 25;

	private static final int LOGOFFSET_INDEX_SPLIT_OLDCHILD = 39; // 7 bytes oldchild
	private static final int LOGOFFSET_INDEX_SPLIT_NEWCHILD = LOGOFFSET_INDEX_SPLIT_OLDCHILD + 7; // 7 bytes newchild
	private static final int LOGOFFSET_INDEX_SPLIT_NEXTCHILD = LOGOFFSET_INDEX_SPLIT_NEWCHILD + 7; // 7 bytes nextchild
	private static final int LOGOFFSET_INDEX_SPLIT_KEYNUM = LOGOFFSET_INDEX_SPLIT_NEXTCHILD + 7; // 2 bytes keynum
	private static final int LOGOFFSET_INDEX_SPLIT_KEY_LENGTH = LOGOFFSET_INDEX_SPLIT_KEYNUM + 2; // 2 bytes length
	private static final int LOGOFFSET_INDEX_SPLIT_DATA_LENGTH = LOGOFFSET_INDEX_SPLIT_KEY_LENGTH + 2; // 2 bytes length
	/**
	 * The fields sit at offsets 39, 46, 53, 60, 62 and 64. The key bytes start at 66, and the
	 * child data follows directly after the key.
	 */
	private static final int LOGOFFSET_INDEX_SPLIT_KEY = LOGOFFSET_INDEX_SPLIT_DATA_LENGTH + 2; // key + data

	/**
	 * Logrecord indicating site of splitting key from child oldchild on rootpage rootpage to ancestor.
	 */
	public static long createLogRecordIndexSplitPage(TransactionSession session, long rootpage, long ancestor, long oldchild, long newchild,
			long nextchild, int keynum, byte[] key, byte[] newData, long prevLSN) {

		// the first 19 bytes of the new child data are not logged
		int maxSize = LOGOFFSET_INDEX_SPLIT_KEY + key.length + newData.length - 19;
		// For example, a 12-byte key and 200 bytes of child data give 66 + 12 + 181 = 259 bytes.
		byte[] record = session.getLogRecordBuffer(maxSize);
		LogRecord.setType(record, LOGTYPE_INDEX_SPLITPAGE);
		LogRecord.setPrevLSN(record, prevLSN);
		// The record is filed under the ancestor page, which redo then receives as pageid.
		LogRecordWithPageid.setPageId(record, ancestor);
		LrIndex.setRootPage(record, rootpage);
		Page.pack7(record, LOGOFFSET_INDEX_SPLIT_OLDCHILD, oldchild);
		Page.pack7(record, LOGOFFSET_INDEX_SPLIT_NEWCHILD, newchild);
		Page.pack7(record, LOGOFFSET_INDEX_SPLIT_NEXTCHILD, nextchild);
		// keynum, the key length and the data length each take 2 bytes, so their values must fit.
		Page.writeShort(record, LOGOFFSET_INDEX_SPLIT_KEYNUM, keynum);
		// store key length
		Page.writeShort(record, LOGOFFSET_INDEX_SPLIT_KEY_LENGTH, key.length);
		// store newdata length
		Page.writeShort(record, LOGOFFSET_INDEX_SPLIT_DATA_LENGTH, newData.length - 19);
		// copy bytes
		System.arraycopy(key, 0, record, LOGOFFSET_INDEX_SPLIT_KEY, key.length);
		// The child data is copied from offset 19 on, so newData must be at least 19 bytes long.
		System.arraycopy(newData, 19, record, LOGOFFSET_INDEX_SPLIT_KEY + key.length, newData.length - 19);
		return addLogRecord(record, record.length, session, ancestor);
	}

	int getType() {
		return LOGTYPE_INDEX_SPLITPAGE;
	}

	/**
	 * Splits are not undone; only redo replays them.
	 */
	void undo(TransactionSession session, byte[] record, long lsn, long prevLSN, boolean forceRecovery) {
		/* Nothing */
	}

	void redoWithPageid(TransactionSession session, byte[] record, long lsn, long pageid) {
		long rootpage = LrIndex.getRootPage(record);
		long oldchild = Page.unpack7(record, LOGOFFSET_INDEX_SPLIT_OLDCHILD);
		long newchild = Page.unpack7(record, LOGOFFSET_INDEX_SPLIT_NEWCHILD);
		long nextchild = Page.unpack7(record, LOGOFFSET_INDEX_SPLIT_NEXTCHILD);
		int parentkeynum = Page.readUnsignedShort(record, LOGOFFSET_INDEX_SPLIT_KEYNUM);
		int keylen = Page.readUnsignedShort(record, LOGOFFSET_INDEX_SPLIT_KEY_LENGTH);
		byte[] splitKey = new byte[keylen];
		System.arraycopy(record, LOGOFFSET_INDEX_SPLIT_KEY, splitKey, 0, keylen);
		int len = Page.readUnsignedShort(record, LOGOFFSET_INDEX_SPLIT_DATA_LENGTH);
		byte[] newchildData = new byte[len];
		// The child data begins right after the key, so the key length has to be read first.
		System.arraycopy(record, LOGOFFSET_INDEX_SPLIT_KEY + keylen, newchildData, 0, len);

		// use a ref, but pass pageid so it doesn't need to be walked
		new LocalConcurrentIndexRef(session, rootpage, true).redoSplitPage(pageid, oldchild, newchild, nextchild, parentkeynum, splitKey,
				newchildData, lsn);
	}

}
