/*
 * Handles type 3 records, which is what PageDeltaLogRecord's rollback turns its buffer into before
 * appending it. Redo applies the XOR delta under a write latch and stamps the page, rollback does
 * nothing, and undo of a page image leaves the cache alone and only reports the previous page LSN.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.BufferPool;
import com.minetra.kernel.CachedPage;
import com.minetra.kernel.LatchTable.Latch;
import com.minetra.kernel.LocalServer;
import com.minetra.kernel.TransactionSession;

/**
 * This logrecord is essentially a delta log record, ie. it applies the XOR-operation.
 *
 *
 */
public final class PageLSNLogRecord extends XorDeltaCodec {
	
	private static final byte RECORD_TYPE = 3;
	
	static void markAsLSNRecord(byte[] buf) {
		setType(buf, RECORD_TYPE);
	}
	
	
	@Override
	int getType() {
		return RECORD_TYPE;
	}
	
	@Override
	void applyRollback(TransactionSession session, byte[] buf, long lsn, long prevLSN, boolean forceRecovery) {
		// do nothing
	}
	
	@Override
	void redoPage(TransactionSession session, byte[] buf, long lsn, long pageid) {
		LocalServer server = session.getServer();
		BufferPool bufferPool = session.getBufferPool();
		CachedPage cachedPage = bufferPool.getPage(server, pageid, session.getContext());
		long pageLSN = cachedPage.getLsn();
		// Unlike PageDeltaLogRecord's redo there is no previous-LSN check; only records newer than
		// the page, on pages with a nonzero LSN, are applied.
		if (lsn <= pageLSN || pageLSN == 0) {
			return;
		}
		Latch latch = server.getLatchTable().acquireWrite(pageid);
		try {
			cachedPage = bufferPool.getPageForUpdate(server, pageid, lsn, session.getContext());
			byte[] data = cachedPage.acquireData();
			applyXorDeltaRedo(data, buf);
			cachedPage.writeLsn(lsn);
		} finally {
			latch.release();
		}
	}
	
	
	@Override
	long applyUndoPageImage(byte[] buf, byte[] cache) {
		return getPrevPageLSN(buf);
	}
}
