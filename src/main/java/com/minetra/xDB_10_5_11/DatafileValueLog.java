/*
 * Logs a long value for the data file that holds a page, and on redo applies it with the record's
 * LSN. Nothing is written, and the session's last LSN is returned, when the page's segment is not
 * logged. Otherwise the previous LSN comes from the session.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.DataFile;
import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;

/**
 * The value is 8 bytes at 24, 32 bytes in all. applyRollback does nothing, and replay sets it as the
 * data file's max size.
 */
public final class DatafileValueLog extends PageLogRecord {

	private final static byte TYPE_DATAFILE_VALUE = 15;

	public static long logDatafileValue(TransactionSession session, long pageid, long value) {
		final String segmId = session.getSegmentRef(pageid).getId();
		if(session.isNoLoggingSegment(segmId)) {
			return session.getLastLsn();
		}

		final byte[] record = session.getLogRecordBuffer(VALUE_LENGTH);
		setType(record, TYPE_DATAFILE_VALUE);
		setPrevLsn(record, session.getLastLsn());
		setPageId(record, pageid);
		Page.writeLong(record, VALUE_OFFSET, value);
		return appendRecord(record, VALUE_LENGTH, session, pageid);
	}

	private final static int VALUE_OFFSET = 24;
	private final static int VALUE_LENGTH = VALUE_OFFSET + 8;

	@Override
	int getType() {
		return TYPE_DATAFILE_VALUE;
	}

	@Override
	void applyRollback(TransactionSession session, byte[] record, 
	long lsn, long prevLSN, boolean forceRecovery) {
	}

	@Override
	void redoPage(TransactionSession session, byte[] record, 
	long lsn, long pageid) {
		final long value = Page.readLong(record, VALUE_OFFSET);
		// The data file is found again from the record's page id, since the record stores no other
		// reference to it.
		final DataFile datafile = session.getServer().getDataFile(pageid);
		datafile.applyMaxSize(session, lsn, value);
	}
}
