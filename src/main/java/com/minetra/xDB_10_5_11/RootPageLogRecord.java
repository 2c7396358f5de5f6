/*
 * Base for records that keep a 7-byte root page at byte 24, with subclass fields starting at 31.
 * Rollback is final and does nothing, so no subclass can add an undo action.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;

abstract class RootPageLogRecord extends PageLogRecord {

	private static final int ROOT_PAGE_OFFSET = 24;

	static long getRootPage(byte[] record) {
		return Page.readLong7(record, ROOT_PAGE_OFFSET);
	}

	static void setRootPage(byte[] record, long rootpage) {
		Page.pack7(record, ROOT_PAGE_OFFSET, rootpage);
	}

	@Override
	final void applyRollback(TransactionSession session, byte[] record,
			long lsn, long prevLSN, boolean forceRecovery) {
		// No action.
	}
}
