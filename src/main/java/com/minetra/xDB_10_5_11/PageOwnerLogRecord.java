/*
 * Logs a whole page as its owner id, page type and a zero-run-compressed copy of its bytes, and on
 * redo writes these back into the page under a write latch. Rollback does nothing and undo of a
 * page image reports 0.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.CachedPage;
import com.minetra.kernel.LatchTable.Latch;
import com.minetra.kernel.LocalServer;
import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;

public final class PageOwnerLogRecord extends XorDeltaCodec {
	
	private static final byte RECORD_TYPE = 4;
	
	private static final int OWNER_OFFSET = 24;
	
	private static final int PAGETYPE_OFFSET = 31;
	
	private static final int DATA_OFFSET = 32;
	
	
	/**
	 * Copies each nonzero byte of newdata from byte 27 onward into buf from DATA_OFFSET, and
	 * writes each run of zero bytes that a nonzero byte follows as a 0 marker plus the run length;
	 * literal bytes are never 0, so a 0 always starts a run, and zeros at the end of newdata emit
	 * nothing. Returns the encoded length.
	 */
	public static int encodeRecord(byte[] buf, byte[] newdata) {
		setType(buf, RECORD_TYPE);
		Page.pack7(buf, OWNER_OFFSET, Page.getOwnerId(newdata));
		Page.writeByte(buf, PAGETYPE_OFFSET, Page.readPageType(newdata));
		int offset = 0;
		int pos = DATA_OFFSET;
		int i = 27;
		for (int len=newdata.length; i<len; i++) {
			int val = newdata[i];
			if (val == 0) {
				offset++;
			} else {
				if (offset != 0) {
					// flush
					buf[pos++] = 0;
					// Runs up to 127 take one length byte; up to 16383 they take two with the high
					// bit set on the first, so 300 becomes 0x81 0x2C; longer runs start with 0xFF
					// followed by the upper and lower byte, so 20000 becomes 0xFF 0x4E 0x20.
					if (offset > 127) {
						if (offset > 16383) {
							buf[pos++] = (byte) (0xFF);
							buf[pos++] = (byte) (offset >>> 8);
						} else {
							buf[pos++] = (byte) ((offset >>> 8) | 0x80);
						}
					}
					buf[pos++] = (byte) (offset);
					offset = 0;
				}
				buf[pos++] = (byte) (val);
			}
		}
		return pos;
	}
	
	
	@Override
	int getType() {
		return RECORD_TYPE;
	}
	
	@Override
	void applyRollback(TransactionSession session, byte[] buf, long lsn, long prevLSN, boolean forceRecovery) {
		// nothing to do
	}
	
	@Override
	void redoPage(TransactionSession session, byte[] buf, long lsn, long pageid) {
		LocalServer server = session.getServer();
		Latch latch = server.getLatchTable().acquireWrite(pageid);
		try {
			CachedPage cachedPage = session.getBufferPool().readPageWithRedo(server, pageid, lsn, session.getContext());
			long ownerid = Page.readLong7(buf, OWNER_OFFSET);
			int pagetype = Page.unpack1(buf, PAGETYPE_OFFSET);
			byte[] data = cachedPage.acquireData();
			// The owner id is locked before the page changes; owner and page type come from the
			// record header, then the encoded bytes from DATA_OFFSET are applied.
			session.lock(ownerid, 1);
			Page.setOwnerId(data, ownerid);
			Page.writePageType(data, pagetype);
			applyXorDelta(data, buf, DATA_OFFSET);
			cachedPage.writeLsn(lsn);
		} finally {
			latch.release();
		}
	}
	
	
	@Override
	long applyUndoPageImage(byte[] buf, byte[] cache) {
		return 0;
	}
}
