/*
 * Logs an image of a B-tree page without its first 19 bytes and replays it by handing the stored
 * bytes to BTreeIndex.redoNewPage for the same page. Rollback does nothing, so the record takes
 * effect only during redo.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.BTreeIndex;
import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;

public final class BtreePageRewriteLog extends BtreeLogRecord {

	private final static byte TYPE_PAGE_REWRITE = 24;

	/**
		Log the contents of a page. The first 19 bytes of the
		page contents are not logged.
	 */
	public static long logPageRewrite(
	TransactionSession session, long newpageid, long rootpage,
	byte[] newpagecontents, long prevLSN) {
		final String segmId = session.getSegmentRef(newpageid).getId();
		if(session.isNoLoggingSegment(segmId)) {
			return session.getLastLsn(); 
		}

		// A 4096-byte page logs 4077 bytes in a record of 41 + 4077 = 4118 bytes; the length field
		// is two bytes read back unsigned.
		final int dataLength = newpagecontents.length - 19;
		final int size = CONTENTS_OFFSET + dataLength;
		final byte[] record = session.getLogRecordBuffer(size);
		setType(record, TYPE_PAGE_REWRITE);
		setPrevLsn(record, prevLSN);
		setPageId(record, newpageid);
		setRootPage(record, rootpage);
		Page.writeShort(record, CONTENTS_LENGTH_OFFSET, dataLength);
		System.arraycopy(newpagecontents, 19, record, CONTENTS_OFFSET, dataLength);
		return appendRecord(record, size, session, newpageid);
	}

	/**
	 * Contents length at 39..40 and contents from 41, after BtreeLogRecord's previous page LSN and
	 * root page fields; the previous page LSN is not written here.
	 */
	private static final int CONTENTS_LENGTH_OFFSET = 39;
	private static final int CONTENTS_OFFSET = CONTENTS_LENGTH_OFFSET + 2;

	@Override
	int getType() {
		return TYPE_PAGE_REWRITE;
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
		final int len = Page.readUnsignedShort(record, CONTENTS_LENGTH_OFFSET);
		final byte[] newpagecontents = new byte[len];
		System.arraycopy(record, CONTENTS_OFFSET, newpagecontents, 0, len);
		final BTreeIndex index = new BTreeIndex(session, rootpage, true);
		index.redoNewPage(pageid, newpagecontents, lsn);
	}
}
