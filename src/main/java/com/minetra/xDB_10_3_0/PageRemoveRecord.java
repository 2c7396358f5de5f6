/*
 * Shared plain redo for page records that remove a single page. The page first leaves the server
 * metrics, then a usable segment restores just that page using the previous LSN. Subclasses supply
 * the type and the page redo.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.kernel.FederationServer;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.SegmentFile;

abstract class PageRemoveRecord extends PageLogRecord {

	@Override
	final void applyRedo(TransactionSession session, byte[] record, long lsn,
			long prevLSN, boolean forceRecovery) {
		FederationServer server = session.getServer();
		long pageid = getPageId(record);
		SegmentFile datafile = server.getDataFile(pageid);
		server.getMetrics().remove(pageid);
		try {
			if (datafile != null && datafile.getSegment().isUsable()) {
				datafile.getSegment().restorePages(session, pageid, 1, prevLSN);
			}
		} catch (RuntimeException e) {
			if (!forceRecovery) {
				throw e;
			}
			session.getServer().handleDataFileException(datafile, e);
		}
	}

}
