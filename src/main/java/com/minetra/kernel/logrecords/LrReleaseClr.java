/*
 * Compensation record written for an undone extent release, carrying only the allocation id and
 * the offset. The 33-byte record is the header, a 7-byte allocation id at 24 and a 2-byte offset
 * at 31. Redo passes both, with the lsn, to the queue segment's compensation replay; the class
 * itself declares no undo.
 */
package com.minetra.kernel.logrecords;

import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.QueueSegment;

public final class LrReleaseClr extends LogRecordCLR {

    private static final byte LOGTYPE_RELEASE_CLR = (byte) 0x0c;

    private final static int LOGOFFSET_RELEASE_CLR_ALLOCID = 24;
    private final static int LOGOFFSET_RELEASE_CLR_ALLOCOFFSET = LOGOFFSET_RELEASE_CLR_ALLOCID + 7;
    private final static int LOGOFFSET_RELEASE_CLR_SIZE = LOGOFFSET_RELEASE_CLR_ALLOCOFFSET + 2;

    public static long createLogRecordReleaseCLR(TransactionSession session, long allocId, int allocOffset, long prevRecordLSN) {
        byte[] log = session.getLogRecordBuffer(LOGOFFSET_RELEASE_CLR_SIZE);
        setType(log, LOGTYPE_RELEASE_CLR);
        setPrevLSN(log, prevRecordLSN);
        // The header page id and the packed field at 24 both hold allocId, so the record is keyed
        // by the allocation id rather than by a superblock page.
        setPageId(log, allocId);
        Page.pack7(log, LOGOFFSET_RELEASE_CLR_ALLOCID, allocId);
        Page.writeShort(log, LOGOFFSET_RELEASE_CLR_ALLOCOFFSET, allocOffset);
        return addLogRecord(log, LOGOFFSET_RELEASE_CLR_SIZE, session, allocId);
    }

    int getType() {
        return LOGTYPE_RELEASE_CLR;
    }

    void redoWithPageid(TransactionSession session, byte[] lrdata, long lsn, long pageid) {
        long allocid = Page.unpack7(lrdata, LOGOFFSET_RELEASE_CLR_ALLOCID);
        int offset = Page.readUnsignedShort(lrdata, LOGOFFSET_RELEASE_CLR_ALLOCOFFSET);
        // The header pageid is not passed on; replay works from the allocation id and offset read
        // from the body.
        QueueSegment.redoReleaseCLR(session, lsn, allocid, offset);
    }

}
