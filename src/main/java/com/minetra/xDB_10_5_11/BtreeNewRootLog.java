/*
 * Logs a split of a NameCodeTree page against its parent page and replays it with
 * NameCodeTree.redoSplitPage. After the root page it stores the new page id, its one-byte level
 * and an int code. The record has no variable part, so CONTENTS_OFFSET, 43, is its whole length.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.NameCodeTree;
import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;

public final class BtreeNewRootLog extends RootPageLogRecord {

	private final static byte TYPE_NEW_ROOT = 32;

	/**
	 * Both the segment check and the record's page id use parent, so redo applies the record to
	 * the parent page.
	 */
	public static long logNewRoot(
			TransactionSession session,
			long rootpage,
			long parent,
			long newPageId,
			int newPageLevel,
			int code,
			long prevLSN) {
		final String segmId = session.getSegmentRef(parent).getId();
		if (session.isNoLoggingSegment(segmId))
			return session.getLastLsn();
		final byte[] record = session.getLogRecordBuffer(CONTENTS_OFFSET);
		setType(record, TYPE_NEW_ROOT);
		setPrevLsn(record, prevLSN);
		setPageId(record, parent);
		setRootPage(record, rootpage);
		Page.pack7(record, NEW_PAGE_OFFSET, newPageId);
		Page.writeByte(record, NEW_PAGE_LEVEL_OFFSET, newPageLevel);
		Page.writeInt(record, CODE_OFFSET, code);
		return appendRecord(record, CONTENTS_OFFSET, session, parent);
	}

	/**
	 * Offsets follow the 7-byte root page at 24: new page 31..37, level 38, code 39..42.
	 */
	private final static int NEW_PAGE_OFFSET = 31;
	private final static int NEW_PAGE_LEVEL_OFFSET = NEW_PAGE_OFFSET + 7;
	private final static int CODE_OFFSET = NEW_PAGE_LEVEL_OFFSET + 1;
	private final static int CONTENTS_OFFSET = CODE_OFFSET + 4;

	@Override
	int getType() {
		return TYPE_NEW_ROOT;
	}

	@Override
	void redoPage(
			TransactionSession session,
			byte[] record,
			long lsn,
			long pageid) {
		final long rootpage = getRootPage(record);
		final long newPageId = Page.readLong7(record, NEW_PAGE_OFFSET);
		final int newPageLevel = Page.unpack1(record, NEW_PAGE_LEVEL_OFFSET);
		final int code = Page.readInt(record, CODE_OFFSET);

		final NameCodeTree tree = new NameCodeTree(session, rootpage);
		tree.redoSplitPage(pageid, newPageId, newPageLevel, code, lsn);
	}
}
