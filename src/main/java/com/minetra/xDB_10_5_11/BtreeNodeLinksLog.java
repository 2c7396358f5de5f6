/*
 * Logs the links set on an ancestor page during a B-tree merge: a key number plus back and forward
 * page ids, which redo passes to BTreeIndex.redoMerge. It uses BtreeLogRecord's root page field
 * but does not write its previous page LSN or search key. Its own fields therefore start at 39,
 * the place of the key length. Rollback does nothing.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.BTreeIndex;
import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;

public final class BtreeNodeLinksLog extends BtreeLogRecord {

	private final static byte TYPE_NODE_LINKS = 27;

	/**
	 * Chained to the caller's prevLSN; nothing is logged when the ancestor's segment is not
	 * logged.
	 */
	public static long logNodeLinks(TransactionSession session, long rootpage, long ancestor, 
	int keynum, long back, long forw, long prevLSN) {
		final String segmId = session.getSegmentRef(ancestor).getId();
		if(session.isNoLoggingSegment(segmId)) {
			return session.getLastLsn();
		}

		final byte[] record = session.getLogRecordBuffer(NODE_LINKS_LENGTH);
		setType(record, TYPE_NODE_LINKS);
		setPrevLsn(record, prevLSN);
		setPageId(record, ancestor);
		setRootPage(record, rootpage);
		Page.writeShort(record, KEYNUM_OFFSET, keynum);
		Page.pack7(record, BACK_OFFSET, back);
		Page.pack7(record, FORW_OFFSET, forw);
		return appendRecord(record, NODE_LINKS_LENGTH, session, ancestor);
	}

	/**
	 * keynum 39..40, back 41..47, forw 48..54, so the record is 55 bytes.
	 */
	private static final int KEYNUM_OFFSET = 39;
	private static final int BACK_OFFSET = KEYNUM_OFFSET + 2;
	private static final int FORW_OFFSET = BACK_OFFSET + 7;
	private static final int NODE_LINKS_LENGTH = FORW_OFFSET + 7;

	@Override
	int getType() {
		return TYPE_NODE_LINKS;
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
		final int keynum = Page.readUnsignedShort(record, KEYNUM_OFFSET);
		final long back = Page.readLong7(record, BACK_OFFSET);
		final long forw = Page.readLong7(record, FORW_OFFSET);
		final BTreeIndex index = new BTreeIndex(session, rootpage, true);
		index.redoMerge(pageid, keynum, back, forw, lsn);
	}
}
