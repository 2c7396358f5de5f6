package com.minetra.kernel.logrecords;

import com.minetra.kernel.TransactionSession;

/**
 * Base class for TreeSegment Compensation Log Records.
 */
abstract class LrTreeSegmentCLR extends LrTreeSegment {
	/**
	 * No undo for a compensation log record.
	 */
	@Override
	final void undo(TransactionSession session, byte[] data, long logAddr, long prevLsn, boolean forceRecovery) {
	}

}
