/*
 * Logs a page change as an XOR delta between the old and new page images, chained to the page's
 * previous LSN, and replays it for rollback, redo and undo of a cached page image. Rollback
 * re-logs the same buffer as a PageLSNLogRecord and applies the delta to the page, while redo
 * checks the previous-LSN chain before changing a session copy of the page.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.MinetraException;
import com.minetra.kernel.BufferPool;
import com.minetra.kernel.CachedPage;
import com.minetra.kernel.DataFile;
import com.minetra.kernel.LatchTable.Latch;
import com.minetra.kernel.LocalServer;
import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;

public final class PageDeltaLogRecord extends XorDeltaCodec {
	
	private static final byte RECORD_TYPE = 2;
	
	
	/**
	 * Stamps buf with type 2 and the old image's LSN, then returns writeXorDelta's result for the
	 * delta of newdata against olddata.
	 */
	public static int logDelta(byte[] buf, byte[] newdata, byte[] olddata) {
		setType(buf, RECORD_TYPE);
		setPrevPageLSN(buf, CachedPage.readLsn(olddata));
		return writeXorDelta(buf, newdata, olddata);
	}
	
	
	@Override
	int getType() {
		return RECORD_TYPE;
	}
	
	@Override
	void applyRollback(TransactionSession session, byte[] buf, long lsn, long prevLSN, boolean forceRecovery) {
		LocalServer server = session.getServer();
		long pageid = getPageId(buf);
		DataFile datafile = server.getDataFile(pageid);
		try {
			// A page whose data file is gone or whose segment is not usable is left untouched.
			if (datafile == null || !datafile.getSegment().isUsable()) {
				return;
			}
			Latch latch = server.getLatchTable().acquireWrite(pageid);
			try {
				CachedPage page = session.getBufferPool().readPage(server, pageid, session.getContext());
				long undolog;
				String segmId = session.getSegmentRef(pageid).getId();
				if (session.isNoLoggingSegment(segmId)) {
					undolog = session.getNoLoggingLsn();
				} else {
					// buf is retyped in place to type 3, so the appended record is replayed by
					// PageLSNLogRecord and ignored by its empty rollback; the caller's buffer no
					// longer carries type 2 afterwards.
					PageLSNLogRecord.markAsLSNRecord(buf);
					undolog = appendRecord(buf, buf.length, session, pageid);
				}
				applyXorDeltaRedo(page.acquireData(), buf);
				// The page is stamped with the LSN of the appended record, or with the no-logging
				// LSN when nothing was appended.
				page.writeLsn(undolog);
			} finally {
				latch.release();
			}
		} catch(RuntimeException re) {
			// With forceRecovery a runtime failure goes to the server's data-file error handling
			// instead of ending the rollback.
			if (forceRecovery) {
				session.getServer().handleDataFileError(datafile, re, session.getContext());
			} else {
				throw re;
			}			
		}
	}
	
	@Override
	void redoPage(TransactionSession session, byte[] buf, long lsn, long pageid) {
		LocalServer server = session.getServer();
		BufferPool bufferPool = session.getBufferPool();
		CachedPage cachedPage = bufferPool.getPage(server, pageid, session.getContext());
		long pageLSN = cachedPage.getLsn();
		// Skips records the page already reflects, where the page LSN is at or past this LSN, and
		// pages whose LSN is 0.
		if (lsn <= pageLSN || pageLSN == 0) {
			return;
		}
		long prevPageLSN = getPrevPageLSN(buf);
		// The record must continue the page's chain: with page LSN 0x50, a record holding
		// prevPageLSN 0x50 and LSN 0x60 is applied, while one holding 0x40 is reported as log
		// corruption.
		if (prevPageLSN != pageLSN) {
			throw new MinetraException(MinetraException.INTERNAL_ERROR, "Log corrupt, trying to apply log record with LSN " + Long.toHexString(lsn) + " and prevPageLSN " + Long.toHexString(prevPageLSN) + " to page with id " + Long.toHexString(pageid) + " and pageLSN " + Long.toHexString(pageLSN));
		}		
		// The change is made on a copy bound to a session Page: the owner id is locked before the
		// data changes, then the copy is marked dirty, stamped with lsn and installed as the
		// session's version before the wrapper is invalidated.
		Page page = new Page(session, pageid);
		CachedPage pageImpl = bufferPool.copyPage(pageid, cachedPage, page);
		page.attachPageImpl(pageImpl);
		byte[] data = pageImpl.acquireData();
		long ownerid = Page.getOwnerId(data);
		session.lock(ownerid, 1);
		applyXorDeltaUndo(data, buf);
		bufferPool.markDirtyInSession(session, pageImpl, lsn);
		pageImpl.updateLsn(lsn);		
		bufferPool.replacePageInSession(session, pageid, pageImpl, true);
		page.invalidate();
	}	
	
	
	@Override
	long applyUndoPageImage(byte[] buf, byte[] cache) {
		if (cache == null) {
			// the page was not in the cache
			return -1;
		}
		applyXorDeltaRedo(cache, buf);
		return getPrevPageLSN(buf);
	}
}
