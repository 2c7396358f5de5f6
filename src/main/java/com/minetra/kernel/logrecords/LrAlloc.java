/*
 * Shared undo for single-page allocation records. It removes the page from the server's owner
 * cache, then asks the data file's segment to undo a one-page extent at that page id, passing
 * prevLSN along.
 */
package com.minetra.kernel.logrecords;

import com.minetra.kernel.DataFile;
import com.minetra.kernel.LocalServer;
import com.minetra.kernel.TransactionSession;

abstract class LrAlloc
extends LogRecordWithPageid
{
    final void undo(TransactionSession session, byte[] record, long lsn,
            long prevLSN, boolean forceRecovery)
    {
        final LocalServer server = session.getServer();
        final long pageid = getPageId(record);
        final DataFile datafile = server.getDataFile(pageid);
        // Runs before the usability check, so the cache entry is dropped even when the file is
        // missing or unusable.
        server.getOwnerCache().remove(pageid);
        try
        {
            if (datafile != null
                    && datafile.getSegment().isUsable())
                datafile.getSegment().undoAllocExtent(session, pageid, 1, prevLSN);
        }
        catch (RuntimeException e)
        {
            if (!forceRecovery)
                throw e;
            session.getServer().handleDataFileError(datafile, e, session.getContext());
        }
    }
}
