/*
 * Records a data file grown by one page. Redo hands the page id to DataFile.redoExtendWithPage,
 * and undo is inherited from LrAlloc.
 */
package com.minetra.kernel.logrecords;

import com.minetra.kernel.DataFile;
import com.minetra.kernel.TransactionSession;

final class LrAllocExtend
extends LrAlloc
{
    private static final byte LOGTYPE_ALLOC_EXTEND = 6;

    int getType()
    {
        return LOGTYPE_ALLOC_EXTEND;
    }

    void redoWithPageid(TransactionSession session, byte[] record, long lsn, long pageid)
    {
        DataFile.redoExtendWithPage( session, lsn, pageid );
    }
}
