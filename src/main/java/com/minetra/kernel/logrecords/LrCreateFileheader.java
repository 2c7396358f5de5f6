/*
 * Logs the creation of a data file's header page. It extends LogRecord directly but writes its
 * page id through LogRecordWithPageid's static helpers, so its layout matches records with page
 * ids. Undo does nothing. Redo repeats the data-file lookup and error handling itself, and it has
 * no creation-LSN check.
 */
package com.minetra.kernel.logrecords;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.kernel.DataFile;
import com.minetra.kernel.TransactionSession;

public final class LrCreateFileheader
extends LogRecord
{
    private static final byte LOGTYPE_CREATE_FILEHEADER = 13;
    /**
     * 24 bytes hold only the base fields and the page id; this record has no fields of its own.
     */
    private static final int LOGOFFSET_CREATE_FILEHEADER_SIZE = 24;

    public static long createLogRecordCreateFileHeader(TransactionSession session, long pageid)
    {
        byte[] record = session.getLogRecordBuffer(LOGOFFSET_CREATE_FILEHEADER_SIZE);
        setType(record, LOGTYPE_CREATE_FILEHEADER);
        setPrevLSN(record, session.getLastLsn());
        LogRecordWithPageid.setPageId(record, pageid);
        return LogRecordWithPageid.addLogRecord(record, LOGOFFSET_CREATE_FILEHEADER_SIZE, session, pageid);
    }

    int getType()
    {
        return LOGTYPE_CREATE_FILEHEADER;
    }

    void undo(TransactionSession session, byte[] record, long lsn, long prevLSN, boolean forceRecovery)
    {
        // Nothing to undo here
    }

    /**
     * Unlike LogRecordWithPageid.redo, there is no comparison with the file's creation LSN. So
     * redoCreateFileHeader runs for any usable file found for this page id.
     */
    boolean redo(TransactionSession session, byte[] record, long lsn, boolean forceRecovery, MinetraFederationFactoryIf.PathMapper mapper)
    {
        final long pageid = LogRecordWithPageid.getPageId(record);
        final DataFile datafile = session.getServer().getDataFile(pageid);
        try
        {
            if (datafile != null
                    && datafile.getSegment().isUsable())
                datafile.redoCreateFileHeader(session, lsn);
        }
        catch (RuntimeException e)
        {
            if (!forceRecovery)
                throw e;
            session.getServer().handleDataFileError(datafile, e, session.getContext());
        }
        // Returns false in every case, like the shared redo.
        return false;
    }
}
