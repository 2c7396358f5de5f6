package com.minetra.xDB_10_5_11;

import com.minetra.kernel.TransactionSession;

/**
 * Base for replay-only tree records. applyRollback is empty and final.
 */
abstract class RedoOnlyLogRecord extends TreeLogRecord {

    @Override
    final void applyRollback(
                         TransactionSession ctx,
                         byte[] buffer,
                         long lsn,
                         long prevLSN,
                         boolean force)
    {
    }

}
