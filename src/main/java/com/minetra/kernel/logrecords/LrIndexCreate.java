/*
 * Writes and replays the log record for creating an index: a 29-byte record holding the page id, a
 * one-byte value size and four bytes of options. Redo reads those fields back and hands them to
 * the static redoCreateConcurrentIndex. Undo opens an index ref on the logged page, used as the
 * root page, and calls undoCreateConcurrentIndex with the record's prevLSN.
 */
package com.minetra.kernel.logrecords;

import com.minetra.kernel.DataFile;
import com.minetra.kernel.LocalConcurrentIndexRef;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;

/**
 * Logrecord indicating site when an index is created.
 */
public final class LrIndexCreate extends LogRecordWithPageid {
	private static final byte LOGTYPE_INDEX_CREATE = (byte) 18;
	private static final int LOGOFFSET_INDEX_CREATE_VALUESIZE = 24; // 1 byte
	private static final int LOGOFFSET_INDEX_CREATE_OPTIONS = 25; // 4 bytes
	/**
	 * 29 is the options offset (25) plus its 4 bytes, so the record ends right after the options.
	 */
	private static final int LOGOFFSET_INDEX_CREATE_SIZE = 29;

	/**
	 * Logrecord indicating site: create index.
	 */
	public static long createLogRecordIndexCreate(TransactionSession session, long pageid, int valuesize, int options, long prevLSN) {
		byte[] record = session.getLogRecordBuffer(LOGOFFSET_INDEX_CREATE_SIZE);
		LogRecord.setType(record, LOGTYPE_INDEX_CREATE);
		LogRecord.setPrevLSN(record, prevLSN);
		LogRecordWithPageid.setPageId(record, pageid);
		Page.writeByte(record, LOGOFFSET_INDEX_CREATE_VALUESIZE, valuesize);
		Page.writeInt(record, LOGOFFSET_INDEX_CREATE_OPTIONS, options);
		return addLogRecord(record, LOGOFFSET_INDEX_CREATE_SIZE, session, pageid);
	}

	int getType() {
		return LOGTYPE_INDEX_CREATE;
	}

	void undo(TransactionSession session, byte[] record, long lsn, long prevLSN, boolean forceRecovery) {
		// The page id stored in the record is the index's root page, so no tree walk is needed to
		// find it.
		long rootpage = LogRecordWithPageid.getPageId(record);
		DataFile datafile = session.getServer().getDataFile(rootpage);
		try {
			// use a ref, but pass rootpage so it doesn't need to be walked
			new LocalConcurrentIndexRef(session, rootpage, true).undoCreateConcurrentIndex(prevLSN);

		} catch (RuntimeException ex) {
			// Without forceRecovery the failure propagates; with it, the error goes to the
			// server's data-file error handler and undo returns normally.
			if (!forceRecovery) {
				throw ex;
			}

			session.getServer().handleDataFileError(datafile, ex, session.getContext());
		}
	}

	void redoWithPageid(TransactionSession session, byte[] record, long lsn, long pageid) {
		int valuesize = Page.unpack1(record, LOGOFFSET_INDEX_CREATE_VALUESIZE);
		int options = Page.readInt(record, LOGOFFSET_INDEX_CREATE_OPTIONS);

		LocalConcurrentIndexRef.redoCreateConcurrentIndex(session, lsn, pageid, valuesize, options);
	}

}
