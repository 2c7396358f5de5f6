/*
 * Rolls back allocation records by finding the page's data file, checking that its segment is a
 * usable TreeSegment, and passing it with the page id and the record's previous LSN to
 * undoOnSegment. A missing data file or an unusable segment makes rollback a no-op.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.MinetraException;
import com.minetra.kernel.DataFile;
import com.minetra.kernel.LocalServer;
import com.minetra.kernel.Segment;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.TreeSegment;

/**
 * Base for records that change a tree segment's allocation. applyRollback is final, so subclasses only
 * supply undoOnSegment.
 */
abstract class TreeSegmentLogRecord extends TreeLogRecord {
	
	@Override
	final void applyRollback(TransactionSession session, byte[] buf, long lsn, long prevLSN, boolean forceRecovery) {
		LocalServer server = session.getServer();
		long pageid = getPageId(buf);
		DataFile datafile = server.getDataFile(pageid);
		try {
			if (datafile != null && datafile.getSegment().isUsable()) {
				Segment segment = datafile.getSegment();
				if (!(segment instanceof TreeSegment)) {
					throw new MinetraException(MinetraException.INTERNAL_ERROR, "Log record for tree segment does not point to tree segment");
				}
				undoOnSegment(session, (TreeSegment) segment, buf, pageid, prevLSN);
			}
		} catch(RuntimeException re) {
			// Any runtime failure, including the non-tree-segment error above, goes to the
			// server's data-file error handling when forceRecovery is set and is rethrown
			// otherwise.
			if (forceRecovery) {
				session.getServer().handleDataFileError(datafile, re, session.getContext());
			} else {
				throw re;
			}			
		}		
	}
	
	/**
	 * Runs only when the page's data file exists and its segment is usable, and receives that
	 * segment already cast to TreeSegment.
	 */
	abstract void undoOnSegment(TransactionSession session, TreeSegment segment, byte[] buf, long pageid, long prevLSN);	
}
