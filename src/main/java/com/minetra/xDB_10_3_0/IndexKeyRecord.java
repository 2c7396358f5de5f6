/*
 * Adds index-key fields after the common page-record header: a previous page LSN at 24, a
 * seven-byte root page id at 32, and a search key whose unsigned-short length sits at 39 with its
 * bytes from 41. Undo reads that key back and has the B-tree apply or reverse it on a page image.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.kernel.BTreeIndex;
import com.minetra.kernel.Page;

public abstract class IndexKeyRecord extends PageLogRecord {

	public static long getPrevPageLSN(byte[] record) {
		return Page.readLong(record, 24);
	}

	static void setPrevPageLSN(byte[] record, long prevPageLSN) {
		Page.writeLong(record, 24, prevPageLSN);
	}

	static long getRootPage(byte[] record) {
		return Page.readLong7(record, 32);
	}

	static void setRootPage(byte[] record, long rootpage) {
		Page.pack7(record, 32, rootpage);
	}

	static int getRecordLength(byte[] searchKey) {
		// The 41 bytes cover the fixed fields through the key length, so a 10-byte key gives a
		// 51-byte record.
		return 41 + searchKey.length;
	}

	static byte[] getSearchKey(byte[] record) {
		int len = Page.readUnsignedShort(record, 39);
		byte[] searchKey = new byte[len];
		System.arraycopy(record, 41, searchKey, 0, len);
		return searchKey;
	}

	static void setSearchKey(byte[] record, byte[] searchKey) {
		Page.writeShort(record, 39, searchKey.length);
		System.arraycopy(searchKey, 0, record, 41, searchKey.length);
	}

	final void undoSearchKey(byte[] record, byte[] data, boolean undo) {
		byte[] searchKey = getSearchKey(record);
		BTreeIndex.applyKeyChange(data, searchKey, undo, null);
	}

}
