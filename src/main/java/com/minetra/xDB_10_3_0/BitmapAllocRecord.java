/*
 * Writes and replays type 7 bitmap allocation records: logBitmapAllocation packs the alloc id and
 * offset into a page update record, and redoPage reads them back at the same offsets for
 * AllocationMap.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.kernel.AllocationMap;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;

public final class BitmapAllocRecord extends PageRemoveRecord {

	public static long logBitmapAllocation(TransactionSession session, long pageid,
			long allocId, int allocOffset) {
		// 33 bytes: the 24-byte header, a 7-byte alloc id at 24 and a 2-byte offset at 31.
		byte[] record = session.getLogRecordBuffer(33);
		setRecordType(record, 7);
		setPrevLSN(record, session.getLastLsn());
		setPageId(record, pageid);
		Page.pack7(record, 24, allocId);
		Page.writeShort(record, 31, allocOffset);

		return logPageUpdate(record, 33, session, pageid);
	}

	@Override
	int getType() {
		return 7;
	}

	@Override
	void redoPage(TransactionSession session, byte[] record, long lsn, long pageid) {
		long allocId = Page.readLong7(record, 24);
		int allocOffset = Page.readUnsignedShort(record, 31);
		AllocationMap.redoBitmapAllocation(session, lsn, allocId, allocOffset);
	}

}
