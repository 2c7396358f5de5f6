/*
 * Logs a whole page write. The record holds the page's owner id, its page type and the page bytes
 * from offset 27 on, with runs of zero bytes compressed. Redo creates a fresh page, sets the owner
 * and type and expands the data into it, with no LSN comparison. There is no undo.
 */
package com.minetra.kernel.logrecords;

import com.minetra.kernel.LatchTable;
import com.minetra.kernel.LocalServer;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.CachedPage;

public final class LrWrite extends LrPageModification {
	private static final byte LOGTYPE_WRITE = 4;
	private static final int LOGOFFSET_WRITE_OWNER = 24;
	private static final int LOGOFFSET_WRITE_PAGETYPE = LOGOFFSET_WRITE_OWNER + 7;
	/**
	 * Owner id takes seven bytes at 24 and the type one byte at 31, so page data starts at 32.
	 */
	private static final int LOGOFFSET_WRITE_DATA = LOGOFFSET_WRITE_PAGETYPE + 1;

	public static int createLogRecordWrite(byte[] ldata, byte[] dpage) {
		setType(ldata, LOGTYPE_WRITE);
		Page.pack7(ldata, LOGOFFSET_WRITE_OWNER, Page.getOwnerId(dpage));
		Page.writeByte(ldata, LOGOFFSET_WRITE_PAGETYPE, Page.readPageType(dpage));
		// Runs of zero bytes are written as a 0 marker followed by the run length
		int zeroes = 0;
		int lpos = LOGOFFSET_WRITE_DATA;
		int l = dpage.length;
		for (int pos = 27; pos < l; pos++) {
			int value = dpage[pos];
			if (value == 0) {
				zeroes++;
			}
			else {
				if (zeroes != 0) {
					ldata[lpos++] = 0;
					if (zeroes > 127) {
						if (zeroes > 16383) {
							ldata[lpos++] = (byte) 0xff;
							ldata[lpos++] = (byte) (zeroes >>> 8);
						}
						else {
							ldata[lpos++] = (byte) ((zeroes >>> 8) | 0x80);
						}
					}
					ldata[lpos++] = (byte) zeroes;
					zeroes = 0;
				}
				ldata[lpos++] = (byte) value;
			}
		}
		// A zero run reaching the end of the page is never flushed, so the record ends at the last
		// non-zero byte. The returned count is the record length.
		return lpos;
	}

	@Override
	int getType() {
		return LOGTYPE_WRITE;
	}

	@Override
	void undo(TransactionSession session, byte[] data, long logAddr, long prevLsn, boolean forceRecovery) {
		// WRITE is a redo-only log-record
	}

	@Override
	void redoWithPageid(TransactionSession session, byte[] data, long logAddr, long pageid) {
		LocalServer server = session.getServer();
		LatchTable.Latch latch = server.getLatchTable().acquireWrite(pageid);

		// The page is created new rather than read, so any earlier content is replaced.
		CachedPage page = session.getBufferPool().createNewPage(server, pageid, logAddr);
		long ownerid = Page.unpack7(data, LOGOFFSET_WRITE_OWNER);
		int pagetype = Page.unpack1(data, LOGOFFSET_WRITE_PAGETYPE);
		byte[] dataref = page.acquireData();
		session.lock(ownerid, 1);

		Page.setOwnerId(dataref, ownerid);
		Page.writePageType(dataref, pagetype);

		applyDataUpdate(dataref, data, LOGOFFSET_WRITE_DATA);
		page.writeLsn(logAddr);

		latch.release();
	}

	@Override
	long modifyPageVersion(byte[] data, byte[] dataref) {
		// Always 0, and dataref is left untouched.
		return 0;
	}

}
