/*
 * Logs a B-tree node split against the parent page and replays it with BTreeIndex.redoSplit. The
 * record holds the old, new and next child page ids, the key number in the parent, the split key,
 * and the new child's contents without their first 19 bytes. redoPage copies those bytes back out,
 * so redoSplit receives the trimmed page data. Rollback does nothing.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.BTreeIndex;
import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;

public final class BtreeNodeSplitLog extends BtreeLogRecord {

	private final static byte TYPE_NODE_SPLIT = 25;

	public static long logNodeSplit(
	TransactionSession session, long rootpage, long parent,
	long oldchild, long newchild, long nextchild, int parentkeynum, 
	byte[] splitKey, byte[] newchildData, long prevLSN) {
		// The segment check and the record's page id both use parent.
		final String segmId = session.getSegmentRef(parent).getId();
		if(session.isNoLoggingSegment(segmId)) {
			return session.getLastLsn();
		}

		// the first 19 bytes of the new child data are not logged
		final int maxSize = VARIABLE_DATA_OFFSET + splitKey.length + 
			newchildData.length - 19;
		// A 10-byte split key and 4096 bytes of child data give 66 + 10 + 4077 = 4153 bytes;
		// newchildData needs at least 19 bytes.
		final byte[] record = session.getLogRecordBuffer(maxSize);
		setType(record, TYPE_NODE_SPLIT);
		setPrevLsn(record, prevLSN);
		setPageId(record, parent);
		setRootPage(record, rootpage);
		Page.pack7(record, OLD_CHILD_OFFSET, oldchild);
		Page.pack7(record, NEW_CHILD_OFFSET, newchild);
		Page.pack7(record, NEXT_CHILD_OFFSET, nextchild);
		Page.writeShort(record, PARENT_KEYNUM_OFFSET, parentkeynum);
		Page.writeShort(record, SPLIT_KEY_LENGTH_OFFSET, splitKey.length);
		// Both lengths are written in two bytes and read back unsigned; redo finds the child data
		// right after the split key by adding the stored key length to 66.
		Page.writeShort(record, NEW_CHILD_DATA_LENGTH_OFFSET, newchildData.length - 19);
		System.arraycopy(splitKey, 0, record, VARIABLE_DATA_OFFSET, splitKey.length);
		System.arraycopy(newchildData, 19, record, 
			VARIABLE_DATA_OFFSET + splitKey.length,
			newchildData.length - 19);
		return appendRecord(record, record.length, session, parent);
	}

	/**
	 * Offsets after the root page field: old child 39..45, new child 46..52, next child 53..59,
	 * parent key number 60..61, key length 62..63, data length 64..65, variable data from 66.
	 */
	private final static int OLD_CHILD_OFFSET = 39;
	private final static int NEW_CHILD_OFFSET = OLD_CHILD_OFFSET + 7;
	private final static int NEXT_CHILD_OFFSET = NEW_CHILD_OFFSET + 7;
	private final static int PARENT_KEYNUM_OFFSET = NEXT_CHILD_OFFSET + 7;
	private final static int SPLIT_KEY_LENGTH_OFFSET = PARENT_KEYNUM_OFFSET + 2;
	private final static int NEW_CHILD_DATA_LENGTH_OFFSET = SPLIT_KEY_LENGTH_OFFSET + 2;
	private final static int VARIABLE_DATA_OFFSET = NEW_CHILD_DATA_LENGTH_OFFSET + 2;

	@Override
	int getType() {
		return TYPE_NODE_SPLIT;
	}

	@Override
	void applyRollback(TransactionSession session, byte[] record, 
	long lsn, long prevLSN, boolean forceRecovery) {
		// No action.
	}

	@Override
	void redoPage(TransactionSession session, byte[] record, 
	long lsn, long pageid) {
		final long rootpage = getRootPage(record);
		final long oldchild = Page.readLong7(record, OLD_CHILD_OFFSET);
		final long newchild = Page.readLong7(record, NEW_CHILD_OFFSET);
		final long nextchild = Page.readLong7(record, NEXT_CHILD_OFFSET);
		final int parentkeynum = Page.readUnsignedShort(record, PARENT_KEYNUM_OFFSET);
		final int keylen = Page.readUnsignedShort(record, SPLIT_KEY_LENGTH_OFFSET);
		final byte[] splitKey = new byte[keylen];
		System.arraycopy(record, VARIABLE_DATA_OFFSET, splitKey, 0, keylen);
		final int len = Page.readUnsignedShort(record, NEW_CHILD_DATA_LENGTH_OFFSET);
		final byte[] newchildData = new byte[len];
		System.arraycopy(record, VARIABLE_DATA_OFFSET + keylen, newchildData, 0, len);
		final BTreeIndex index = new BTreeIndex(session, rootpage, true);
		index.redoSplit(pageid, 
			oldchild, newchild, nextchild, 
			parentkeynum, splitKey, newchildData, lsn);
	}
}
