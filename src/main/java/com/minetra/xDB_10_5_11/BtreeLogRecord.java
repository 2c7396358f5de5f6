/*
 * Defines the shared layout for B-tree records that carry a previous page LSN, a root page and a
 * search key. Static getters and setters read and write these fields at fixed offsets. Subclasses
 * fill a record with the setters in their log methods and read it back in redo and rollback.
 * applySearchKey hands the stored key to BTreeIndex.applyKeyChange with the caller's undo flag.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.BTreeIndex;
import com.minetra.kernel.Page;

abstract public class BtreeLogRecord extends PageLogRecord {

	/**
	 * Layout: previous page LSN 24..31, root page 32..38 (7 bytes), key length 39..40, key from
	 * 41.
	 */
	private static final int PREV_PAGE_LSN_OFFSET = 24;
	private static final int ROOT_PAGE_OFFSET = PREV_PAGE_LSN_OFFSET + 8;
	private static final int KEY_LENGTH_OFFSET = ROOT_PAGE_OFFSET + 7;
	private static final int KEY_OFFSET = KEY_LENGTH_OFFSET + 2;
	// Note the variable length key data occupies the remainder of the logrecord.
	public static long getPrevPageLSN(byte[] record) {
		return Page.readLong(record, PREV_PAGE_LSN_OFFSET);
	}
	
	static void setPrevPageLSN(byte[] record, long prevPageLSN) {
		Page.writeLong(record, PREV_PAGE_LSN_OFFSET, prevPageLSN);
	}

	static long getRootPage(byte[] record) {
		return Page.readLong7(record, ROOT_PAGE_OFFSET);
	}
	
	static void setRootPage(byte[] record, long rootpage) {
		Page.pack7(record, ROOT_PAGE_OFFSET, rootpage);
	}
	
	/**
	 * Total record length for a key record: a 12-byte key gives 41 + 12 = 53 bytes.
	 */
	static int getKeyRecordLength(byte[] searchKey) {
		return KEY_OFFSET + searchKey.length;
	}
	
	static byte[] getSearchKey(byte[] record) {
		// The length is read unsigned from two bytes, so a key longer than 65535 bytes would not
		// round-trip.
		int len = Page.readUnsignedShort(record, KEY_LENGTH_OFFSET);
		byte[] searchKey = new byte[len];
		System.arraycopy(record, KEY_OFFSET, searchKey, 0, len);
		return searchKey;
	}

	static void setSearchKey(byte[] record, byte[] searchKey) {
		Page.writeShort(record, KEY_LENGTH_OFFSET, searchKey.length);
		System.arraycopy(searchKey, 0, record, KEY_OFFSET, searchKey.length);
	}

	/**
	 * Apply the search key specified in the logrecord to the data page.
	 */
	final void applySearchKey(byte[] record, byte[] data, boolean undo) {
		final byte[] searchKey = getSearchKey(record);
		BTreeIndex.applyKeyChange(data, searchKey, undo, null);
	}
}
