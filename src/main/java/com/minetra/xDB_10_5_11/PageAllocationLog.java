/*
 * Logs the allocation of a page together with a position in an allocation page (its id in 7 bytes
 * and a 2-byte offset) and a page LSN. Rollback frees the page again through the segment's
 * logPagesFreed, passing on the given prevLSN. redoPage replays the record by calling
 * QueueSegment.undoPushFreePage with the record's page id and the same position.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.DataFile;
import com.minetra.kernel.Page;
import com.minetra.kernel.QueueSegment;
import com.minetra.kernel.TransactionSession;

/**
 * Log record that stores the details of a page allocation.
 */
public final class PageAllocationLog extends PageLogRecord {
    private static final byte PAGE_ALLOCATION_TYPE = 11;

    private static final int PAGE_ALLOC_ID_OFFSET = 24;
    private static final int PAGE_ALLOC_OFFSET_OFFSET = PAGE_ALLOC_ID_OFFSET + 7;
    private static final int PAGE_LSN_OFFSET = PAGE_ALLOC_OFFSET_OFFSET + 2;

    /**
     * The fields sit at 24, 31 and 33, which gives a record of 33 + 8 = 41 bytes.
     */
    private static final int PAGE_ALLOCATION_SIZE = PAGE_LSN_OFFSET + 8;

    /*
     * Write a LOG_PAGE_ALLOCATION record.
     */
    public static long logPageAllocation(final TransactionSession session, final long pageid, final long allocId, final int allocOffset, final long pagelsn, final long prevLSN) {
        final String segmId = session.getSegmentRef(pageid).getId();
        if (session.isNoLoggingSegment(segmId)) // the segment has already been dropped
            return session.getLastLsn();

        final byte log[] = session.getLogRecordBuffer(PAGE_ALLOCATION_SIZE);
        setType(log, PAGE_ALLOCATION_TYPE);
        setPrevLsn(log, prevLSN);
        setPageId(log, pageid);
        Page.pack7(log, PAGE_ALLOC_ID_OFFSET, allocId);
        Page.writeShort(log, PAGE_ALLOC_OFFSET_OFFSET, allocOffset);
        Page.writeLong(log, PAGE_LSN_OFFSET, pagelsn);

        return appendRecord(log, PAGE_ALLOCATION_SIZE, session, pageid);
    }

    @Override
    int getType() {
        return PAGE_ALLOCATION_TYPE;
    }

    /*
     * Undo the page allocation in the segment of the data file, if that segment is still usable.
     */
    @Override
    void applyRollback(final TransactionSession session, final byte[] record, final long lsn, final long prevLSN, final boolean forceRecovery) {
        final long pageid = getPageId(record);

        final DataFile datafile = session.getServer().getDataFile(pageid);
        try {
            // Rollback does nothing when the data file is missing or its segment is not usable.
            if (datafile != null && datafile.getSegment().isUsable()) {

                final long allocId = Page.readLong7(record, PAGE_ALLOC_ID_OFFSET);
                final int allocOffset = Page.readUnsignedShort(record, PAGE_ALLOC_OFFSET_OFFSET);

                // The position read back from the record tells the segment which allocation entry
                // to free, and the rollback's prevLSN is handed along with it.
                datafile.getSegment().logPagesFreed(session, allocId, allocOffset, prevLSN);
            }

        } catch (final RuntimeException e) {
            // Outside forced recovery the failure propagates. In forced recovery it is handed to
            // the server's data file error handling together with the data file and the session
            // context.
            if (!forceRecovery) {
                throw e;
            }
            
            session.getServer().handleDataFileError(datafile, e, session.getContext());
        }
    }

    @Override
    void redoPage(final TransactionSession session, final byte[] record, final long lsn, final long pageid) {
        final long allocId = Page.readLong7(record, PAGE_ALLOC_ID_OFFSET);
        final int allocOffset = Page.readUnsignedShort(record, PAGE_ALLOC_OFFSET_OFFSET);
 
        // Redo passes the record's own page id and the logged allocation position to the queue
        // segment.
        QueueSegment.undoPushFreePage(session, lsn, pageid, allocId, allocOffset);
    }
}
