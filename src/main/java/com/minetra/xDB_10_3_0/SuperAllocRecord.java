/*
 * Logs a super-page allocation against a page, storing the super id at 24 and the alloc id at 31
 * in seven bytes each, 38 bytes in all. Conditional redo replays the pairing through the
 * allocation map, and plain redo removes the page as its parent does.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.kernel.AllocationMap;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;

public final class SuperAllocRecord extends PageRemoveRecord {

	public static long logSuperAllocation(TransactionSession session, long pageid,
			long superId, long allocId) {
		byte[] record = session.getLogRecordBuffer(38);
		setRecordType(record, 8);
		setPrevLSN(record, session.getLastLsn());
		setPageId(record, pageid);
		Page.pack7(record, 24, superId);
		Page.pack7(record, 31, allocId);

		return logPageUpdate(record, 38, session, pageid);
	}

	@Override
	int getType() {
		return 8;
	}

	@Override
	void redoPage(TransactionSession session, byte[] record, long lsn, long pageid) {
		long superId = Page.readLong7(record, 24);
		long allocId = Page.readLong7(record, 31);
		AllocationMap.redoSuperAllocation(session, lsn, superId, allocId);
	}

}
