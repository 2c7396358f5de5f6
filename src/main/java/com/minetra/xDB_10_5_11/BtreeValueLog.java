/*
 * Logs the value size and option bits for a B-tree whose root is the record's page id. Redo passes
 * them to the static BTreeIndex.redoInit. Rollback opens the index at that page and calls
 * logLinkChange with prevLSN. Under forceRecovery, a RuntimeException is handed to
 * handleDataFileError instead of being thrown.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.BTreeIndex;
import com.minetra.kernel.DataFile;
import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;

public final class BtreeValueLog extends PageLogRecord {

	private final static byte TYPE_VALUE = 18;

	public static long logValue(
	TransactionSession session, long pageid, int valuesize, int options, long prevLSN) {
		final String segmId = session.getSegmentRef(pageid).getId();
		if(session.isNoLoggingSegment(segmId)) {
			return session.getLastLsn();
		}

		final byte[] record = session.getLogRecordBuffer(VALUE_LOG_LENGTH);
		setType(record, TYPE_VALUE);
		setPrevLsn(record, prevLSN);
		setPageId(record, pageid);
		// The value size takes a single byte at 24 and is read back with unpack1.
		Page.writeByte(record, VALUE_SIZE_OFFSET, valuesize);
		Page.writeInt(record, OPTIONS_OFFSET, options);
		return appendRecord(record, VALUE_LOG_LENGTH, session, pageid);
	}

	/**
	 * Layout: value size 24, options 25..28, record length 29.
	 */
	private static final int VALUE_SIZE_OFFSET = 24;
	private static final int OPTIONS_OFFSET = VALUE_SIZE_OFFSET + 1;
	private static final int VALUE_LOG_LENGTH = OPTIONS_OFFSET + 4;

	@Override
	int getType() {
		return TYPE_VALUE;
	}

	@Override
	void applyRollback(TransactionSession session, byte[] record, 
	long lsn, long prevLSN, boolean forceRecovery) {
		// The page id serves as the root page of the index being rolled back.
		final long rootpage = getPageId(record);
		final DataFile datafile = session.getServer().getDataFile(rootpage);
		try {
			final BTreeIndex index = new BTreeIndex(session, rootpage, true);
			index.logLinkChange(prevLSN);
		} catch(RuntimeException e) {
			if(!forceRecovery)
				throw e;
			session.getServer().handleDataFileError(datafile, e, session.getContext());
		}

	}

	@Override
	void redoPage(TransactionSession session, byte[] record, 
	long lsn, long pageid) {
		final int valuesize = Page.unpack1(record, VALUE_SIZE_OFFSET);
		final int options = Page.readInt(record, OPTIONS_OFFSET);
		BTreeIndex.redoInit(session, lsn, pageid, valuesize, options);
	}
}
