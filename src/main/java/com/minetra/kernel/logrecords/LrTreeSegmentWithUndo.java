package com.minetra.kernel.logrecords;

import com.minetra.error.MinetraException;
import com.minetra.kernel.DataFile;
import com.minetra.kernel.LocalServer;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Segment;
import com.minetra.kernel.TreeSegment;

/**
 * Abstract base class for tree segment log records that can be undone.
 */
abstract class LrTreeSegmentWithUndo extends LrTreeSegment {
	/**
	 * Undo actual page modification.
	 * Looks up the tree segment of the page and calls undoWithSegment, which is overridden per subtype.
	 */
	@Override
	final void undo(TransactionSession session, byte[] data, long logAddr, long prevLsn, boolean forceRecovery) {
		LocalServer server = session.getServer();

		// The record's page id is used to find the datafile and its segment.
		long segmentPageid = getPageId(data);
		DataFile datafile = server.getDataFile(segmentPageid);
		try {
			// If there is no datafile, or its segment is not usable, undo is skipped silently.
			if (datafile != null) {
				if (datafile.getSegment().isUsable()) {
					Segment segment = datafile.getSegment();
					if (segment instanceof TreeSegment) {
						undoWithSegment(session, (TreeSegment) segment, data, segmentPageid, prevLsn);
					}
					else {
						// A record of this kind must belong to a tree segment. Any other segment
						// type is an error.
						throw new MinetraException(2, "Log record for tree segment does not point to tree segment");
					}
				}
			}
		}
		catch (RuntimeException rex) {
			// During forced recovery, failures are handed to the server instead of propagating, so
			// recovery can continue.
			if (forceRecovery) {
				session.getServer().handleDataFileError(datafile, rex, session.getContext());
			}
			else {
				throw rex;
			}
		}
	}

	/** Undo item in tree segment. */
	abstract void undoWithSegment(TransactionSession session, TreeSegment segment, byte[] data, long pageid, long prevLsn);

}
