/*
 * Adds a 7-byte page id at offset 17 to the record layout and supplies a shared redo. That redo
 * finds the page's data file and calls the subclass's redoWithPageid only when the file exists,
 * its segment is usable and the record's LSN is not before the file's creation LSN. addLogRecord
 * appends a finished record unless the page's segment is a no-logging segment.
 */
package com.minetra.kernel.logrecords;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.kernel.DataFile;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;

public abstract class LogRecordWithPageid
extends LogRecord
{
    private static final int LOGOFFSET_PAGEID = 17;

    public static long getPageId(final byte[] record)
    {
        return Page.unpack7(record, LOGOFFSET_PAGEID);
    }

    public static void setPageId(final byte[] record, long pageId)
    {
        Page.pack7(record, LOGOFFSET_PAGEID,  pageId);
    }

    final boolean redo(TransactionSession session, byte[] record, long lsn,
            boolean forceRecovery, MinetraFederationFactoryIf.PathMapper mapper)
    {
        final long pageid = getPageId(record);
        final DataFile datafile = getDatafile(session, record);
        try
        {
            if (datafile != null
                     && datafile.getSegment().isUsable())
            {
                long creationLSN = datafile.getCreationLsn();
                // For example, if a file was created at LSN 500, a record at LSN 400 is skipped,
                // because it predates that file.
                if (lsn >= creationLSN) redoWithPageid(session, record, lsn, pageid);
            }
        }
        catch (RuntimeException e)
        {
            // Under forceRecovery the failure goes to the server's data-file handler and recovery
            // continues; otherwise it is rethrown.
            if (!forceRecovery)
                throw e;
            session.getServer().handleDataFileError(datafile, e, session.getContext());
        }
        // The result is false on every path.
        return false;
    }

    DataFile getDatafile(TransactionSession session, byte[] record)
    {
        return session.getServer().getDataFile(getPageId(record));
    }

    abstract void redoWithPageid(TransactionSession session, byte[] record, long lsn, long pageid);

    public static long addLogRecord(byte[] record, int length, TransactionSession session, long pageid)
    {
        String segmId = session.getSegmentRef(pageid).getId();
        if (!session.isNoLoggingSegment(segmId))
        {
            long lsn = session.appendLogRecord(record, length);
            return lsn;
        }
        // For a no-logging segment nothing is written, and the session's no-logging LSN is
        // returned in place of a real one.
        return session.getNoLoggingLsn();
    }
}
