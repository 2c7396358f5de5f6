/*
 * Writes a log record for inserting a key into a NameCodeTree page, with an int code and the
 * parent page and offset, and replays it through NameCodeTree.redoInsertKey. The logger writes its
 * fixed fields after the root page that RootPageLogRecord keeps at byte 24, then appends the
 * variable-length key. redoPage reads them back from the same offsets, so both sides depend on the
 * constants below. Rollback does nothing, as RootPageLogRecord makes it final and empty.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.NameCodeTree;
import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;

public final class BtreeEntryLinkLog extends RootPageLogRecord {

	private final static byte TYPE_ENTRY_LINK = 30;

	/**
	 * Returns the LSN from appendRecord, or the session's last LSN with nothing written when the
	 * entry page's segment has logging turned off; the record's previous LSN comes from the
	 * session.
	 */
	public static long logEntryLink(
			TransactionSession session,
			long entryPageId,
			long rootpage,
			int code,
			byte[] key,
			long parentPageId,
			int parentOffset) {
		final String segmId = session.getSegmentRef(entryPageId).getId();
		if (session.isNoLoggingSegment(segmId))
			return session.getLastLsn();
		// The record is the fixed part plus the key: a 10-byte key gives 46 + 10 = 56 bytes.
		final int size = CONTENTS_OFFSET + key.length;
		final byte[] record = session.getLogRecordBuffer(size);
		setType(record, TYPE_ENTRY_LINK);
		setPrevLsn(record, session.getLastLsn());
		setPageId(record, entryPageId);
		setRootPage(record, rootpage);
		Page.writeInt(record, CODE_OFFSET, code);
		Page.pack7(record, PARENT_PAGE_OFFSET, parentPageId);
		Page.writeShort(record, PARENT_OFFSET_OFFSET, parentOffset);
		// Key length and parent offset are written in two bytes and read back unsigned, so they
		// round-trip only up to 65535.
		Page.writeShort(record, KEY_LENGTH_OFFSET, key.length);
		System.arraycopy(key, 0, record, CONTENTS_OFFSET, key.length);
		return appendRecord(record, size, session, entryPageId);
	}

	/**
	 * Layout after the 7-byte root page at 24: code 31..34, parent page 35..41 (7 bytes), parent
	 * offset 42..43, key length 44..45, key from 46.
	 */
	private final static int CODE_OFFSET = 31;
	private final static int PARENT_PAGE_OFFSET = CODE_OFFSET + 4;
	private final static int PARENT_OFFSET_OFFSET = PARENT_PAGE_OFFSET + 7;
	private final static int KEY_LENGTH_OFFSET = PARENT_OFFSET_OFFSET + 2;
	private final static int CONTENTS_OFFSET = KEY_LENGTH_OFFSET + 2;

	@Override
	int getType() {
		return TYPE_ENTRY_LINK;
	}

	@Override
	void redoPage(
			TransactionSession session,
			byte[] record,
			long lsn,
			long pageid) {
		final long rootpage = getRootPage(record);
		final int code = Page.readInt(record, CODE_OFFSET);
		final long parentPageId = Page.readLong7(record, PARENT_PAGE_OFFSET);
		final int parentOffset = Page.readUnsignedShort(record, PARENT_OFFSET_OFFSET);
		final int keylen = Page.readUnsignedShort(record, KEY_LENGTH_OFFSET);
		final byte[] key = new byte[keylen];
		System.arraycopy(record, CONTENTS_OFFSET, key, 0, keylen);
		final NameCodeTree tree = new NameCodeTree(session, rootpage);
		tree.redoInsertKey(pageid, code, key, parentPageId, parentOffset, lsn);
	}
}
