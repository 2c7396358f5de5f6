package com.minetra.kernel.logrecords;

import com.minetra.kernel.LocalConcurrentIndexRef;
import com.minetra.kernel.Page;

/**
 * Abstract base class for all log records for b+ tree indexes
 */
public abstract
class LrIndex extends LogRecordWithPageid {
	/**
	 * These offsets are fixed positions in the stored record, and records already in the log are
	 * read back with them, so they cannot move. Bytes from 39 on are laid out differently by each
	 * subclass.
	 */
	private static final int LOGOFFSET_INDEX_PREVPAGELSN = 24; // 8 bytes: previous page LSN
	private static final int LOGOFFSET_INDEX_ROOTPAGE = 32; // 7 bytes: rootpage
	private static final int LOGOFFSET_INDEX_LEAF_SEARCHKEY_LENGTH = 39; // 2 bytes length
	private static final int LOGOFFSET_INDEX_LEAF_SEARCHKEY = 41; // length bytes key

	public static long getPrevPageLSN(byte[] record) {
		return Page.readLong(record, LOGOFFSET_INDEX_PREVPAGELSN);
	}

	static void setPrevPageLSN(byte[] record, long prevPageLSN) {
		Page.writeLong(record, LOGOFFSET_INDEX_PREVPAGELSN, prevPageLSN);
	}

	static long getRootPage(byte[] record) {
		return Page.unpack7(record, LOGOFFSET_INDEX_ROOTPAGE);
	}

	static void setRootPage(byte[] record, long rootpage) {
		Page.pack7(record, LOGOFFSET_INDEX_ROOTPAGE, rootpage);
	}

	/**
	 * Total length of a leaf record. For example, a 10-byte key gives 41 + 10 = 51 bytes.
	 */
	static int getLeafSize(byte[] searchKey) {
		return LOGOFFSET_INDEX_LEAF_SEARCHKEY + searchKey.length;
	}

	/**
	 * Reads the 2-byte length written by setLeafSearchKey and copies that many bytes. A zero
	 * length yields an empty array.
	 */
	static byte[] getLeafSearchKey(byte[] record) {
		// read length
		int len = Page.readUnsignedShort(record, LOGOFFSET_INDEX_LEAF_SEARCHKEY_LENGTH);
		// extract key
		byte[] searchKey = new byte[len];
		System.arraycopy(record, LOGOFFSET_INDEX_LEAF_SEARCHKEY, searchKey, 0, len);
		return searchKey;
	}

	/**
	 * The record must already be at least getLeafSize(searchKey) bytes long, and the key length
	 * must fit the 2-byte length field.
	 */
	static void setLeafSearchKey(byte[] record, byte[] searchKey) {
		// store length
		Page.writeShort(record, LOGOFFSET_INDEX_LEAF_SEARCHKEY_LENGTH, searchKey.length);
		// store key
		System.arraycopy(searchKey, 0, record, LOGOFFSET_INDEX_LEAF_SEARCHKEY, searchKey.length);
	}

	/**
	 * Helper for reverting a leaf update on the given leaf data: removes the
	 * search key stored in the log record from the leaf data.
	 */
	final void revertIndexLeafUpdate(byte[] record, byte[] data, boolean undo) {
		// extract searchkey from log record
		byte[] searchKey = getLeafSearchKey(record);
		LocalConcurrentIndexRef.removeFromLeafData(data, searchKey, undo, null);
	}

}
