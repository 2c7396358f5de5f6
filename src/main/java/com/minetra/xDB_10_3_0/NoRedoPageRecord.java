/*
 * Base for page log records whose plain redo does nothing, so only their conditional page redo
 * acts.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.kernel.TransactionSession;

abstract class NoRedoPageRecord extends PageLogRecord {

	@Override
	final void applyRedo(TransactionSession session, byte[] record, long lsn,
			long prevLSN, boolean forceRecovery) {
		// nothing to redo here
	}

}
