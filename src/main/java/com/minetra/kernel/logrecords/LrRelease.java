/*
 * Logs the release of an extent from a queue segment and lets it be replayed or reversed. The
 * creator writes a fixed record keyed to the old superblock page id: the common header, then a
 * 7-byte allocation id at 24, a 2-byte offset at 31 and an 8-byte page LSN at 33. Redo reads the
 * allocation id and offset back and passes them, with the header page id, to the queue segment's
 * static replay. Undo asks the data file's segment to restore the extent.
 */
package com.minetra.kernel.logrecords;

import com.minetra.kernel.DataFile;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.QueueSegment;

public final class LrRelease extends LogRecordWithPageid {
    private static final byte LOGTYPE_RELEASE = (byte) 0x0b;

    private final static int LOGOFFSET_RELEASE_ALLOCID = 24;
    /**
     * Offsets chain from the field widths: 24 + 7 = 31, then 31 + 2 = 33, and 33 + 8 = 41 bytes
     * for the whole record.
     */
    private final static int LOGOFFSET_RELEASE_ALLOCOFFSET = LOGOFFSET_RELEASE_ALLOCID + 7;
    private final static int LOGOFFSET_RELEASE_PAGELSN = LOGOFFSET_RELEASE_ALLOCOFFSET + 2;
    private final static int LOGOFFSET_RELEASE_SIZE = LOGOFFSET_RELEASE_PAGELSN + 8;

    public static long createLogRecordRelease(TransactionSession session, long old_superid, long allocid, int offset, long pagelsn, long prevRecordLSN) {
        byte[] log = session.getLogRecordBuffer(LOGOFFSET_RELEASE_SIZE);
        setType(log, LOGTYPE_RELEASE);
        setPrevLSN(log, prevRecordLSN);
        setPageId(log, old_superid);

        Page.pack7(log, LOGOFFSET_RELEASE_ALLOCID, allocid);
        Page.writeShort(log, LOGOFFSET_RELEASE_ALLOCOFFSET, offset);
        Page.writeLong(log, LOGOFFSET_RELEASE_PAGELSN, pagelsn);

        // The page id given to addLogRecord is the same old superblock id written into the header.
        return addLogRecord(log, LOGOFFSET_RELEASE_SIZE, session, old_superid);
    }

    int getType() {
        return LOGTYPE_RELEASE;
    }

    void undo(TransactionSession session, byte[] lrdata, long lsn, long prevLSN, boolean isRecovery) {
        long superid = getPageId(lrdata);
        
        DataFile datafile = session.getServer().getDataFile(superid);
        try {
        // Undo is skipped when no data file maps to the page id or when its segment is not usable.
        if (datafile != null && datafile.getSegment().isUsable()) {
            long allocid = Page.unpack7(lrdata, LOGOFFSET_RELEASE_ALLOCID);
            int offset = Page.readUnsignedShort(lrdata, LOGOFFSET_RELEASE_ALLOCOFFSET);
            // prevLSN, not this record's own lsn, is handed to the segment.
            datafile.getSegment().undoReleaseExtent(session, allocid, offset, prevLSN);
        }
        } catch(RuntimeException x) {
        	// Outside recovery the exception reaches the caller; during recovery it goes to the
        	// server's data-file error handler and is not rethrown.
        	if (!isRecovery)
        		throw x;
        	session.getServer().handleDataFileError(datafile, x, session.getContext());
        }
    }

    void redoWithPageid(TransactionSession session, byte[] lrdata, long lsn, long pageid) {
        long allocid = Page.unpack7(lrdata, LOGOFFSET_RELEASE_ALLOCID);
        int offset = Page.readUnsignedShort(lrdata, LOGOFFSET_RELEASE_ALLOCOFFSET);
        QueueSegment.redoReleasePage(session, lsn, pageid, allocid, offset);
    }

}
