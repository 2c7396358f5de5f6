/*
 * Base for CLR records: they carry a page id, and their undo is a final no-op, so rollback skips
 * them.
 */
package com.minetra.kernel.logrecords;

import com.minetra.kernel.TransactionSession;

abstract class LogRecordCLR
extends LogRecordWithPageid
{
    final void undo(TransactionSession session, byte[] record, long lsn, long prevLSN, boolean forceRecovery)
    {
        // Never undo a CLR
    }
}
