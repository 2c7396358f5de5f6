package com.minetra.kernel.logrecords;

import com.minetra.kernel.LocalSession;

/**
 * Compensation records are never undone; final keeps subclasses from changing that.
 */
abstract class LogRecordCLR
extends LogRecordWithPageid
{
    final void undo(LocalSession session, byte[] record, long lsn, long prevLSN, boolean forceRecovery)
    {
        // Never undo a CLR
    }
}
