/*
 * Logs the freeing of a page range, given as a first page and a count, against a header page.
 * Plain redo drops the range from the server metrics and restores those pages in a usable segment
 * with the previous LSN. Conditional redo updates the header's page count.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.kernel.FederationServer;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentFile;

public final class PageRangeFreeRecord extends PageLogRecord {

	public static long logFreePages(TransactionSession session, long pageid,
			long firstPage, int numPages) {
		byte[] record = session.getLogRecordBuffer(35);
		setRecordType(record, 36);
		setPrevLSN(record, session.getLastLsn());
		setPageId(record, pageid);
		Page.pack7(record, 24, firstPage);
		// The header page id is at 17, the seven-byte first page at 24 and the four-byte count at
		// 31, giving 35 bytes.
		Page.writeInt(record, 31, numPages);
		return logPageUpdate(record, 35, session, pageid);
	}

	@Override
	int getType() {
		return 36;
	}

	@Override
	void applyRedo(TransactionSession session, byte[] record, long lsn,
			long prevLSN, boolean forceRecovery) {
		FederationServer server = session.getServer();
		long headerId = getPageId(record);
		SegmentFile datafile = server.getDataFile(headerId);
		long firstPage = Page.readLong7(record, 24);
		int numPages = Page.readInt(record, 31);
		// The metrics change happens before the data-file check, so it takes effect even when the
		// file is missing or unusable.
		server.getMetrics().removeRange(firstPage, numPages);
		try {
			if (datafile != null && datafile.getSegment().isUsable()) {
				datafile.getSegment().restorePages(session, firstPage,
						numPages, prevLSN);
			}
		} catch (RuntimeException e) {
			if (!forceRecovery) {
				throw e;
			}
			session.getServer().handleDataFileException(datafile, e);
		}
	}

	@Override
	void redoPage(TransactionSession session, byte[] record, long lsn, long pageid) {
		long firstPage = Page.readLong7(record, 24);
		int numPages = Page.readInt(record, 31);
		SegmentFile.updatePageCount(session, lsn, pageid, firstPage, numPages);
	}

}
