package com.minetra.kernel.logrecords;

import com.minetra.kernel.BufferPool;
import com.minetra.kernel.LatchTable;
import com.minetra.kernel.LocalServer;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.CachedPage;

public final class LrUpdateClr extends LrPageModification {
	private static final byte LOGTYPE_UPDATE_CLR = 3;

	/**
	 * Only the type byte changes. The diff and prevPageLSN of the original update stay in the
	 * record.
	 */
	static void modifyToUpdateClrRecord(byte[] data) {
		setType(data, LOGTYPE_UPDATE_CLR);
	}

	@Override
	int getType() {
		return LOGTYPE_UPDATE_CLR;
	}

	@Override
	void undo(TransactionSession session, byte[] data, long logAddr, long prevLsn, boolean forceRecovery) {
		// Compensation records are redo-only, so do nothing
	}

	@Override
	void redoWithPageid(TransactionSession session, byte[] data, long logAddr, long pageid) {
		LocalServer server = session.getServer();
		BufferPool bufferPool = session.getBufferPool();
		CachedPage page = bufferPool.findReadOnlyPage(server, pageid);

		long ppLSN = page.getLsn();
		// redo if and only if
		// 1. the page has not yet been redone (pageLSN < logLSN) and
		// 2. the page has not yet been deleted (pageLSN != 0)
		if (logAddr > ppLSN && ppLSN != 0) {
			LatchTable.Latch latch = server.getLatchTable().acquireWrite(pageid);

			page = bufferPool.findWritablePage(server, pageid, logAddr);
			byte[] dataref = page.acquireData();
			// The CLR carries the original update's diff, so redoing the CLR applies it backwards.
			undoDataUpdate(dataref, data);
			page.writeLsn(logAddr);

			latch.release();
		}
	}

	@Override
	long modifyPageVersion(byte[] data, byte[] dataref) {
		// Leaves dataref unchanged and returns the stored prevPageLSN.
		return getPrevPageLSN(data);
	}

}
