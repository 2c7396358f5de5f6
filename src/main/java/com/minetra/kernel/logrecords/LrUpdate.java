/*
 * Logs a page update as a diff between the old and new page images, recording the old page's LSN
 * as the previous page LSN. Undo takes a write latch and retypes the same buffer into an update
 * CLR. It appends that CLR, reverses the diff on the cached page and stamps the page with the
 * CLR's LSN. Redo applies the diff to a session-private copy only when the log is newer than the
 * page and the page LSN matches the recorded previous LSN.
 */
package com.minetra.kernel.logrecords;

import com.minetra.error.MinetraException;
import com.minetra.kernel.BufferPool;
import com.minetra.kernel.DataFile;
import com.minetra.kernel.LatchTable;
import com.minetra.kernel.LocalServer;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.CachedPage;

public final class LrUpdate extends LrPageModification {
	private static final byte LOGTYPE_UPDATE = 2;

	public static int createLogRecordUpdate(byte[] data, byte[] newpage, byte[] oldpage) {
		setType(data, LOGTYPE_UPDATE);
		setPrevPageLSN(data, CachedPage.readLsn(oldpage));
		return createPageDiff(data, newpage, oldpage);
	}

	@Override
	int getType() {
		return LOGTYPE_UPDATE;
	}

	@Override
	void undo(TransactionSession session, byte[] data, long logAddr, long prevLsn, boolean forceRecovery) {
		LocalServer server = session.getServer();

		long pageid = getPageId(data);
		DataFile datafile = server.getDataFile(pageid);
		try {
			// If the data file is absent or its segment is not usable, the undo is skipped without
			// error.
			if (datafile != null && datafile.getSegment().isUsable()) {
				LatchTable.Latch latch = server.getLatchTable().acquireWrite(pageid);
				try {
					BufferPool bufferPool = session.getBufferPool();
					CachedPage page = bufferPool.findWritablePage(server, pageid);
					// This changes the caller's buffer in place, so the logged CLR carries the
					// same diff.
					LrUpdateClr.modifyToUpdateClrRecord(data);
					// The CLR is logged before the page changes. Its LSN then goes onto the page,
					// so a later redo of the CLR finds logAddr not greater than the page LSN and
					// skips.
					long clrLsn = addLogRecord(data, data.length, session, pageid);

					byte[] dataref = page.acquireData();
					undoDataUpdate(dataref, data);
					page.writeLsn(clrLsn);
				}
				finally {
					latch.release();
				}
			}
		}
		catch (RuntimeException rex) {
			// With forceRecovery, a failure goes to the server's data file error handler instead
			// of propagating.
			if (forceRecovery) {
				session.getServer().handleDataFileError(datafile, rex, session.getContext());
			}
			else {
				throw rex;
			}
		}
	}

	@Override
	void redoWithPageid(TransactionSession session, byte[] data, long logAddr, long pageid) {
		LocalServer server = session.getServer();
		BufferPool bufferPool = session.getBufferPool();

		CachedPage page = bufferPool.findReadOnlyPage(server, pageid);

		long pageLSN = page.getLsn();

		// redo if and only if
		// 1. the page has not yet been redone (pageLSN < logLSN) and
		// 2. the page has not yet been deleted (pageLSN != 0)
		if (logAddr > pageLSN && pageLSN != 0) {
			long prevPageLSN = getPrevPageLSN(data);
			// pageLSN should be the previous version of the page
			if (prevPageLSN != pageLSN) {
				throw new MinetraException(2, "Log corrupt, trying to apply log record with LSN " + Long.toHexString(logAddr) + " and prevPageLSN " + Long.toHexString(prevPageLSN) + " to page with id " + Long.toHexString(pageid) + " and pageLSN " + Long.toHexString(pageLSN));
			}

			Page sessionPage = new Page(session, pageid);
			page = bufferPool.createSessionPrivatePage(pageid, page, sessionPage);
			sessionPage.setAllocated(page);
			byte[] dataref = page.acquireData();
			session.lock(Page.getOwnerId(dataref), 1);

			redoDataUpdate(dataref, data);
			// The copy is queued dirty at logAddr before its LSN is raised and it is handed back
			// to the pool.
			bufferPool.addSessionPrivatePageToDirtyQueue(session, page, logAddr);
			page.updateLsn(logAddr);
			bufferPool.useFlushedPage(session, pageid, page, true);
			sessionPage.invalidate();
		}
	}

	@Override
	long modifyPageVersion(byte[] logdata, byte[] dataref) {
		if (dataref == null) {
			// With no page image there is nothing to roll back, and -1 is returned in place of an
			// LSN.
			return -1;
		}
		// Reverses this update on dataref and returns the page LSN before it, stepping the image
		// back one version.
		undoDataUpdate(dataref, logdata);
		return getPrevPageLSN(logdata);
	}

}
