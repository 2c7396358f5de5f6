/*
 * Builds and replays the log record for a B-tree page split in a tree segment. The creator writes
 * the parent page id into the header. It then packs the child page, new page, parent key number,
 * split extent, split key, a size-tree flag and a variable-length block of new data into a session
 * log buffer, and appends the record under the parent page id. On redo the same fixed offsets are
 * read back and passed to the segment's redoBtreeSplitPage, together with the position and length
 * of the data block. Undo does nothing.
 */
package com.minetra.kernel.logrecords;

import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.TreeSegment;

public final class LrTreeSegmentBtreeSplitPage extends LrTreeSegment {
	private static final int LOGTYPE_TREE_SEGMENT_BTREE_SPLIT_PAGE = 51;

	// Offsets in log record
	private static final int OFFSET_CHILD = 24;
	/**
	 * Page ids take seven bytes each, so the new page id starts at 31 and the parent key number at
	 * 38.
	 */
	private static final int OFFSET_NEWPAGE = OFFSET_CHILD + 7;
	private static final int OFFSET_PARENTKEYNUM = OFFSET_NEWPAGE + 7;
	private static final int OFFSET_SPLITEXTENTFIRSTPAGE = OFFSET_PARENTKEYNUM + 2;
	private static final int OFFSET_SPLITEXTENTNUMPAGES = OFFSET_SPLITEXTENTFIRSTPAGE + 7;
	private static final int OFFSET_SPLITKEY = OFFSET_SPLITEXTENTNUMPAGES + 4;
	private static final int OFFSET_SIZETREE = OFFSET_SPLITKEY + 2;
	private static final int OFFSET_NEWDATA_LENGTH = OFFSET_SIZETREE + 1;
	/**
	 * The fixed part ends at 56, and the new data bytes follow it directly.
	 */
	private static final int SIZE = OFFSET_NEWDATA_LENGTH + 2;

	/**
	 * prevLSN comes from the caller rather than from the session. The length field is two bytes
	 * wide and is read back unsigned.
	 */
	public static long createTreeSegmentBtreeSplitPage(TransactionSession session, long parent, long child, long newpage, int parentKeynum, long splitExtentFirstpage, int splitExtentNumpages, int splitKey, byte[] newData, int length, boolean sizeTree, long prevLSN) {
		// Example: 100 bytes of new data give a 156-byte record, with the data at offsets 56 to
		// 155.
		int size = SIZE + length;
		byte[] data = session.getLogRecordBuffer(size);

		setType(data, LOGTYPE_TREE_SEGMENT_BTREE_SPLIT_PAGE);
		setPrevLSN(data, prevLSN);
		setPageId(data, parent);

		Page.pack7(data, OFFSET_CHILD, child);
		Page.pack7(data, OFFSET_NEWPAGE, newpage);
		Page.writeShort(data, OFFSET_PARENTKEYNUM, parentKeynum);
		Page.pack7(data, OFFSET_SPLITEXTENTFIRSTPAGE, splitExtentFirstpage);
		Page.writeInt(data, OFFSET_SPLITEXTENTNUMPAGES, splitExtentNumpages);
		Page.writeShort(data, OFFSET_SPLITKEY, splitKey);
		// Redo treats any non-zero byte as true.
		Page.writeByte(data, OFFSET_SIZETREE, sizeTree ? 1 : 0);
		Page.writeShort(data, OFFSET_NEWDATA_LENGTH, length);
		System.arraycopy(newData, 0, data, SIZE, length);

		return addLogRecord(data, size, session, parent);
	}

	@Override
	int getType() {
		return LOGTYPE_TREE_SEGMENT_BTREE_SPLIT_PAGE;
	}

	@Override
	void undo(TransactionSession session, byte[] data, long logAddr, long prevLsn, boolean forceRecovery) {
	}

	@Override
	void redoWithSegment(TransactionSession session, TreeSegment segment, byte[] data, long logAddr, long pageid) {
		long child = Page.unpack7(data, OFFSET_CHILD);
		long newpage = Page.unpack7(data, OFFSET_NEWPAGE);
		int parentKeynum = Page.readUnsignedShort(data, OFFSET_PARENTKEYNUM);
		long splitExtentFirstpage = Page.unpack7(data, OFFSET_SPLITEXTENTFIRSTPAGE);
		int splitExtentNumpages = Page.readInt(data, OFFSET_SPLITEXTENTNUMPAGES);
		int splitKey = Page.readUnsignedShort(data, OFFSET_SPLITKEY);
		boolean sizeTree = (Page.unpack1(data, OFFSET_SIZETREE) != 0);
		int newDataLength = Page.readUnsignedShort(data, OFFSET_NEWDATA_LENGTH);

		// The whole record buffer is passed with offset SIZE, so the segment reads the new data in
		// place.
		segment.redoBtreeSplitPage(logAddr, pageid, child, newpage, parentKeynum, splitExtentFirstpage, splitExtentNumpages, splitKey, sizeTree, data, SIZE, newDataLength);
	}

}
