/*
 * Logs a page allocation with its allocation map id, offset and page LSN. Conditional redo hands
 * the id and offset to the allocation map, and plain redo does nothing.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.kernel.AllocationMap;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;

public final class PageAllocRecord extends NoRedoPageRecord {

	public static long logPageAllocation(TransactionSession session, long pageid,
			long allocId, int allocOffset, long pagelsn, long prevLSN) {
		byte[] record = session.getLogRecordBuffer(41);
		setRecordType(record, 9);
		setPrevLSN(record, prevLSN);
		setPageId(record, pageid);
		Page.pack7(record, 24, allocId);
		// After the page id come a seven-byte alloc id at 24, a two-byte offset at 31 and an
		// eight-byte page LSN at 33, ending at 41.
		Page.writeShort(record, 31, allocOffset);
		Page.writeLong(record, 33, pagelsn);

		return logPageUpdate(record, 41, session, pageid);
	}

	@Override
	int getType() {
		return 9;
	}

	@Override
	void redoPage(TransactionSession session, byte[] record, long lsn, long pageid) {
		long allocId = Page.readLong7(record, 24);
		int allocOffset = Page.readUnsignedShort(record, 31);
		AllocationMap.redoPageAllocation(session, lsn, pageid, allocId, allocOffset);
	}

}
