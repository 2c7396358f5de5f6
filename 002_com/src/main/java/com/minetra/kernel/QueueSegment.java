package com.minetra.kernel;

import com.minetra.core.StoredObject;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.error.MinetraException;
import com.minetra.kernel.logrecords.LrAllocAllocpage;
import com.minetra.kernel.logrecords.LrAllocClr;
import com.minetra.kernel.logrecords.LrAllocFreelist;
import com.minetra.kernel.logrecords.LrLastpage;
import com.minetra.kernel.logrecords.LrRelease;
import com.minetra.kernel.logrecords.LrReleaseClr;
import com.minetra.util.ReportPrinter;

import java.util.BitSet;

/**
 * A Segment implementation which keeps its free (reusable) pages in a queue of
 * administration (allocation) pages.
 * <p> Each free page entry in an administration page consists of the LSN when it was freed
 * and the PageId. The system can only reuse free pages whose LSN is less than the oldest
 * undo LSN in the system (or the oldest active transaction id for temporary segments).
 * <pre>
 * SUPERBLOCK
 * ----------
 * [first_page    7 bytes]: the first page in the allocation page chain.
 * [last_page     7 bytes]: the last page in the allocation page chain.
 * Both values point to the segment super block page itself if there are
 * no allocation pages.
 *
 *
 * ALLOC PAGE LAYOUT
 * -----------------
 * [owner         7 bytes]: superblock pageid
 * [first         2 bytes]: offset of the first entry in use
 * [last          2 bytes]: offset just past the last entry in use
 * [next          7 bytes]: next allocation page, or the superblock for the last one
 * entries       15 bytes each: 8-byte free_page_lsn, 7-byte free_page_id
 * </pre>
 */
public final class QueueSegment extends Segment {


    /**
     * These are 7-byte page ids packed back to back: 49, 56 and 63.
     */
    private static final int SUPER_FIRST_PAGE = 49;
    private static final int SUPER_LAST_PAGE = 56;
    private static final int SUPER_SEGMENT_OBJECT_REF_PAGEID = 63;

    // Allocation page fields
    private static final int ALLOC_OWNER = 19;  // pageid of this allocpage's owner (superblock)
    /**
     * The first and last offsets are 2 bytes each. The next pointer is 7 bytes, so entries start
     * right after it at 30 + 7 = 37.
     */
    private static final int ALLOC_FIRST_ID = 26; // offset of first entry containing page id
    private static final int ALLOC_LAST_ID = 28; // offset just past the last entry containing page id
    private static final int ALLOC_NEXT_PAGE = 30; // pageid of next allocpage in chain
    private static final int ALLOC_DATA = 37; // offset of first free_page_lsn in allocpage

    /**
     * Constructor.
     *
     * @param nodeName       the node name
     * @param db             the database containing this segment
     * @param segId          the segment ID
     * @param temp           whether this segment is temporary
     * @param segmentVersion the version of the segment
     * @param segmentState   the state of the segment
     * @param usage          the use of the segment
     * @param usable         whether the segment is usable
     * @param reserved       whether the segment is reserved
     */
    QueueSegment(String nodeName, Database db, String segId, boolean temp, int segmentVersion,
                 MinetraSegmentIf.SegmentState segmentState, MinetraSegmentIf.SegmentUsage usage, boolean usable,
                 boolean reserved) {
        super(nodeName, db, segId, temp, segmentVersion, segmentState, usage, usable, reserved);
    }

    @Override
    void createSegmentHeaderContents(long superblockPageid, byte[] page,
                                     long docPageid) {
        // An empty chain is recorded by pointing both the first-page and last-page fields at the
        // superblock itself. docPageid is not used here.
        Page.pack7(page, SUPER_FIRST_PAGE, superblockPageid);
        Page.pack7(page, SUPER_LAST_PAGE, superblockPageid);
    }

    @Override
    int getSegmentObjectRefOffset() {
        return SUPER_SEGMENT_OBJECT_REF_PAGEID;
    }

    @Override
    long allocateExistingFreeSpaceAdministrationPage(TransactionSession localSession) {
        return allocatePageInternal(localSession);
    }


    @Override
    Segment.Extent allocateExistingExtent(final TransactionSession lws, final int wantedSize,
                                          final int minimumSize) {
        final long pageid = allocatePageInternal(lws);
        // Zero means no page could be reused; null tells the caller to look for space elsewhere.
        if (pageid == 0L)
            return null;

        // check pageid for consistency
        checkAllocatedPageId(pageid);
        // we are allocating a single page, which lies in one datafile
        return new Segment.Extent(pageid, 1);
    }

    /**
     * Allocate a page from a administration page, if available.
     *
     * @param localWorkingSession to use
     * @return the pageid of the allocated page or <tt>0</tt> if none is available.
     */
    private long allocatePageInternal(TransactionSession localWorkingSession) {
        final LocalServer server = localWorkingSession.getServer();

        long lsn;
        long oldAllocId;
        // here latch the whole segment structure from first administration page to
        // last administration page
        synchronized (this) {
            // obtain existing the first administration page of sebment structure
            long superBlockPageid = getSuperblockPageid();

            CachedPage superBlockPage =
                localWorkingSession.getBufferPool().findReadOnlyPage(server, superBlockPageid);
            byte[] superBlockData = superBlockPage.getDataRef();

            // get first administration page of the segment (could superblock page itself)
            oldAllocId = Page.unpack7(superBlockData, SUPER_FIRST_PAGE);

            long newAllocId;
            // if super block points to itself - there is no admin pages
            if (oldAllocId == superBlockPageid) {
                // The chain is empty, so there is nothing to reuse.
                return 0L; // segment is empty
            } else {
                // get the first administrations page
                CachedPage allocPage =
                    localWorkingSession.getBufferPool().findReadOnlyPage(server, oldAllocId);
                byte[] apageData = allocPage.getDataRef();
                checkAllocationPageConsistency(apageData);

                // pageOffset is minimum, freeOffset is maximum
                int pageOffset = Page.readUnsignedShort(apageData, ALLOC_FIRST_ID);
                int freeOffset = Page.readUnsignedShort(apageData, ALLOC_LAST_ID);

                // loop over entries looking for reusable page
                for (; pageOffset < freeOffset; pageOffset += 15) {
                    long freeLSN = Page.readLong(apageData, pageOffset);
                    // check that entry is not empty
                    if (freeLSN != 0) {
                        // Temporary segments store a transaction id instead of an LSN in each
                        // entry, so they are compared against the oldest active transaction id
                        // rather than the oldest undo LSN.
                        long oldestUndoLSN = isTemporary() ?
                            server.getOldestActiveTransactionId() : server.getGloballyOldestUndoLSN();
                        // The scan stops at the first non-zero entry. If that entry is still too
                        // recent, the call returns 0 even when later entries, or later allocation
                        // pages, might hold reusable pages.
                        if (freeLSN >= oldestUndoLSN) {
                            return 0L;
                        }
                        // get pageid of this free page
                        long freePageId = Page.unpack7(apageData, pageOffset + 8);
                        // point offset to the next free entry
                        pageOffset += 15;
                        // write latch allocation page
                        LatchTable.Latch latch = server.getLatchManager().writeLatch(oldAllocId);
                        allocPage = localWorkingSession.getBufferPool().findWritablePage(server, oldAllocId);
                        // There is record in administration page that freePageId could be reused
                        // log this operation and update LSN of administration page.
                        // In case log record is not generated lsn value is 0
                        long allocFreelistLsn = isTemporary() ? 0 :
                            LrAllocFreelist
                                .createLogRecordAllocFromFreelist(localWorkingSession, freePageId, oldAllocId, pageOffset);
                        // update entry
                        // get new after writable allocatino block
                        apageData = allocPage.getDataRef();
                        checkAllocationPageConsistency(apageData);

                        // The first offset moves past the consumed entry, and the page LSN is set
                        // to the free-list record, or 0 for temporary segments.
                        Page.writeShort(apageData, ALLOC_FIRST_ID, pageOffset);
                        // update lsn
                        allocPage.setLSN(allocFreelistLsn);
                        // release latch
                        latch.release();
                        return freePageId;
                    }
                }

                // obtain next allocation page
                newAllocId = Page.unpack7(apageData, ALLOC_NEXT_PAGE);

                // latch superblock page to update its content
                LatchTable.Latch latch = server.getLatchManager().writeLatch(superBlockPageid);
                superBlockPage = localWorkingSession.getBufferPool().findWritablePage(server, superBlockPageid);

                lsn = isTemporary() ? 0 :
                    LrAllocAllocpage
                        .createLogRecordAllocFromAllocpage(localWorkingSession, oldAllocId, superBlockPageid, newAllocId);

                superBlockData = superBlockPage.getDataRef();
                Page.pack7(superBlockData, SUPER_FIRST_PAGE, newAllocId);
                // if there is no other administration page now
                if (newAllocId == superBlockPageid) {
                    // set last pageid of allocation pages chain
                    Page.pack7(superBlockData, SUPER_LAST_PAGE, newAllocId);
                }
                superBlockPage.setLSN(lsn);

                latch.release();
            }
        }
        // The log is forced only on the unlink path, and outside the monitor. The free-list path
        // returns earlier without forcing. For temporary segments lsn is 0 and nothing is forced.
        if (!isTemporary()) {
            getServer().getLogManager().force(lsn);
        }

        return oldAllocId;
    }


    @Override
    public void undoAllocExtent(final TransactionSession lws,
                                final long pageid,
                                final int pages,
                                final long prevLSN) {
        // Every page but the last is released with a normal release record. The last one gets a
        // compensation record chained to prevLSN. For example, pageid 100 with pages 3 releases
        // 100 and 101 normally, then 102 as a CLR.
        final int pagesMinus1 = pages - 1;
        if (pagesMinus1 > 0)
            releaseExtent(lws, pageid, pagesMinus1);
        final long lastPage = pageid + pagesMinus1;
        releasePageInternal(lws, lastPage, prevLSN, /*undo*/true);
    }

    /**
     * Redo an allocate page as a result of a <tt>LrAllocFreelist</tt> lgo record
     * was found during recovery.
     *
     * @param localWorkingSession the session for this recovery.
     * @param lsn                 the logical sequence number.
     * @param allocPageid         the allocation page to be updated.
     * @param offset              the new offset of the first entry in use.
     */
    public static void redoAllocFromFreelist(TransactionSession localWorkingSession,
                                             long lsn,
                                             long allocPageid,
                                             int offset) {
        final LocalServer server = localWorkingSession.getServer();
        CachedPage allocPage = server.getBufferPool().findReadOnlyPage(server, allocPageid);

        final long pageLSN = allocPage.getLSN();

        // if lsn of transaction is bigger than allock page lsn
        // and alloc page lsn is not zero then set offset on
        // updated of allock page
        if (lsn > pageLSN && pageLSN != 0L) {
            byte[] allocPageData = allocPage.getDataRef();
            checkAllocationPageConsistency(allocPageData);

            // The logged offset already points past the consumed entry, so the entry's LSN is 15
            // bytes back. For example, a logged offset of 52 reads the LSN at 37.
            long pagelsn = Page.readLong(allocPageData, offset - 15);

            // wait untill this lsn is not larger in replication
            server.waitForGloballyOldestUndoLsnOnReplica(pagelsn);

            // write latch administration page
            LatchTable.Latch latch = server.getLatchManager().writeLatch(allocPageid);

            // find the administration page for writing
            allocPage = server.getBufferPool().findWritablePage(server, allocPageid, lsn);
            allocPageData = allocPage.getDataRef();
            checkAllocationPageConsistency(allocPageData);

            // set first entry in admin block to next entry after given offset replica
            Page.writeShort(allocPageData, ALLOC_FIRST_ID, offset);
            allocPage.setLSN(lsn);

            latch.release();
        }
    }

    /**
     * Redo the allocation of the first administration page of the segment
     * as a result of a <tt>LrAllocAllocpage</tt> lgo record
     * was found during recovery.
     *
     * @param localWorkingSession the session for this recovery.
     * @param lsn                 the logical sequence number.
     * @param superblockPageid    the superblock page id which should be updated.
     * @param allocPageid         the first allocation page id of the segment.
     */
    public static void redoAllocFromAllocpage(TransactionSession localWorkingSession,
                                              long lsn,
                                              long superblockPageid,
                                              long allocPageid) {
        final LocalServer server = localWorkingSession.getServer();

        // write latch superblock page
        LatchTable.Latch latch = server.getLatchManager().writeLatch(superblockPageid);
        CachedPage page = localWorkingSession.getBufferPool().findReadOnlyPage(server, superblockPageid);

        // if currently Lsn value of allocPageid is less than lsn of this log
        // record then set it
        final long pageLSN = page.getLSN();
        // A superblock is expected to carry a non-zero LSN during recovery.
        assert pageLSN != 0L;
        // The superblock is changed only when it is older than the record, so replay can be
        // repeated.
        if (lsn > pageLSN) {
            page = localWorkingSession.getBufferPool().findWritablePage(server, superblockPageid, lsn);
            byte[] data = page.getDataRef();
            Page.pack7(data, SUPER_FIRST_PAGE, allocPageid);
            // if there is no other administration page now
            if (allocPageid == superblockPageid) {
                Page.pack7(data, SUPER_LAST_PAGE, allocPageid); // set last page
            }
            page.setLSN(lsn);
        }
        latch.release();
    }

    /**
     * Redo an allocate page as a result of a <tt>LrAllocClr</tt> lgo record
     * was found during recovery.
     *
     * @param localWorkingSession the session for this recovery.
     * @param lsn                 the logical sequence number.
     * @param pageid              The pageid of the page that is to be released
     * @param allocPageid         the allocation page id of a page of the segment.
     * @param offset              The record offste of the page id list.
     */
    public static void redoAllocCLR(TransactionSession localWorkingSession,
                                    long lsn,
                                    long pageid,
                                    long allocPageid,
                                    int offset) {
        redoReleasePageInternal(localWorkingSession, lsn, pageid, allocPageid, offset);
    }

    /**
     * Redo the allocation of a new allocation page of the segment
     * as a result of a <tt>LrLastpage</tt> lgo record
     * was found during recovery.
     *
     * @param localWorkingSession the session for this recovery.
     * @param lsn                 the logical sequence number.
     * @param allocPageid         the allocation page id of a page of the segment.
     * @param superBlockid        the superblock pageid of the segment.
     * @param oldLastAllocPageid  the previos allocation page id which should be updated.
     */
    public static void redoLastpage(TransactionSession localWorkingSession,
                                    long lsn,
                                    long allocPageid,
                                    long superBlockid,
                                    long oldLastAllocPageid) {

        final LocalServer server = localWorkingSession.getServer();

        final LatchTable lm = server.getLatchManager();
        // write latch new allocation page
        LatchTable.Latch latch = lm.writeLatch(allocPageid);

        // create new page image with given lsn into buffer pool
        CachedPage page = localWorkingSession.getBufferPool().createNewPage(server, allocPageid, lsn);
        byte[] data = page.getDataRef();

        // pointer to superBlock page
        Page.pack7(data, ALLOC_OWNER, superBlockid);
        Page.writeShort(data, ALLOC_FIRST_ID, ALLOC_DATA);
        Page.writeShort(data, ALLOC_LAST_ID, ALLOC_DATA);

        // This is the last page in the segment
        // pack next is pointer to superblock itself
        Page.pack7(data, ALLOC_NEXT_PAGE, superBlockid);
        page.setLSN(lsn);
        latch.release();

        // updaate latch on current last prev page
        if (oldLastAllocPageid != superBlockid) {
            latch = lm.writeLatch(oldLastAllocPageid);

            // if Lsn value of the old allocation page is less than lsn of this log
            // record then set allocation page lsn and pack next reference
            // to new allocation page
            page = localWorkingSession.getBufferPool().findReadOnlyPage(server, oldLastAllocPageid);
            long pageLSN = page.getLSN();

            // The old last page is relinked only when it is older than the record and its LSN is
            // non-zero.
            if (lsn > pageLSN && pageLSN != 0L) {
                page = localWorkingSession.getBufferPool().findWritablePage(server, oldLastAllocPageid, lsn);
                data = page.getDataRef();
                checkAllocationPageConsistency(data);

                Page.pack7(data, ALLOC_NEXT_PAGE, allocPageid);
                page.setLSN(lsn);
            }
            latch.release();
        }

        // latch superblock page to update its content
        latch = lm.writeLatch(superBlockid);

        page = localWorkingSession.getBufferPool().findReadOnlyPage(server, superBlockid);
        // if currently Lsn value of superBlockid is less than lsn of this log
        // record then set it
        long pageLSN = page.getLSN();
        assert pageLSN != 0L;
        if (lsn > pageLSN) {
            page = localWorkingSession.getBufferPool().findWritablePage(server, superBlockid, lsn);
            data = page.getDataRef();
            // if there was no allocation page before, the new one is also the first
            if (oldLastAllocPageid == superBlockid)
                Page.pack7(data, SUPER_FIRST_PAGE, allocPageid);
            Page.pack7(data, SUPER_LAST_PAGE, allocPageid);
            page.setLSN(lsn);

        }
        latch.release();
    }

    /**
     * This method link allocation page into allocation pages chain.
     *
     * @param localWorkingSession the session for this transaction.
     * @param newAllocId          new allocation page id which could be reitialized to
     *                            hold refferences to free pages.
     * @param prevLSN             previous transaction lsn.
     */
    private synchronized void addLastAllocPage(TransactionSession localWorkingSession,
                                               long newAllocId, final long prevLSN) {

        // read latch the superBlockPage
        long superBlockid = this.getSuperblockPageid();
        final LocalServer server = localWorkingSession.getServer();

        CachedPage superBlockPage =
            localWorkingSession.getBufferPool().findReadOnlyPage(server, superBlockid);
        byte[] superBlockData = superBlockPage.getDataRef();

        long oldLastAllocId;
        // get last allocation pageid from segment
        oldLastAllocId = Page.unpack7(superBlockData, SUPER_LAST_PAGE);

        final LatchTable lm = server.getLatchManager();
        // need write latch on new allocation page, on its previous allocation page
        // (if there is one) and on the superblock

        // write latch new allocation page
        LatchTable.Latch newAllocLatch = lm.writeLatch(newAllocId);

        // now create new and empty allocation page
        CachedPage newAllocPage =
            localWorkingSession.getBufferPool().createNewPage(server, newAllocId);

        LatchTable.Latch oldAllocLatch = null;
        CachedPage oldAllocPage = null;
        // updaate latch on current last prev page
        if (oldLastAllocId != superBlockid) {
            oldAllocLatch = lm.writeLatch(oldLastAllocId);
            oldAllocPage = localWorkingSession.getBufferPool().findWritablePage(server, oldLastAllocId);
        }

        // write latch superblock page to update its content
        LatchTable.Latch latch = lm.writeLatch(superBlockid);
        superBlockPage = localWorkingSession.getBufferPool().findWritablePage(server, superBlockid);

        // One log record covers all three page changes, so the new page, the old last page and the
        // superblock are all stamped with the same LSN.
        long lsn = isTemporary() ? 0 :
            LrLastpage
                .createLogRecordLastpage(localWorkingSession, newAllocId, superBlockid, oldLastAllocId,
                    prevLSN);

        // create new allocation page
        byte[] data = newAllocPage.getDataRef();
        // pointer to superBlock page
        Page.pack7(data, ALLOC_OWNER, superBlockid);
        Page.writeShort(data, ALLOC_FIRST_ID, ALLOC_DATA);
        Page.writeShort(data, ALLOC_LAST_ID, ALLOC_DATA);

        // this page is last in chain so next
        // should point to the superblock
        Page.pack7(data, ALLOC_NEXT_PAGE, superBlockid);
        newAllocPage.setLSN(lsn);


        // link the pages into allocation pages chain

        newAllocLatch.release();

        // update previous allocation page
        // link has new allocation page to last allocation page
        if (oldLastAllocId != superBlockid) {
            data = oldAllocPage.getDataRef();
            checkAllocationPageConsistency(data);

            Page.pack7(data, ALLOC_NEXT_PAGE, newAllocId);
            oldAllocPage.setLSN(lsn);

            oldAllocLatch.release();
        }

        // update superblock page data
        superBlockData = superBlockPage.getDataRef();
        // if there is only superblock page
        if (oldLastAllocId == superBlockid) {
            // set first page
            Page.pack7(superBlockData, SUPER_FIRST_PAGE, newAllocId);
        }
        // set last page
        Page.pack7(superBlockData, SUPER_LAST_PAGE, newAllocId);
        superBlockPage.setLSN(lsn);

        // release latch
        latch.release();
    }


    /**
     * Deallocate a page from this segment.
     * Try to post information about deallocated page into the last allocation
     * page. If there is no allocation page or no place in it, add a new allocation
     * page and try once again.
     * <p/>
     * A released page can only be reused once its recorded LSN is lower than
     * the oldest undo LSN of the server.
     *
     * @param localWorkingSession the session for this transaction to be undone.
     * @param pageid              the page to release
     * @param prevLSN             previous log lsn value of this record
     * @param undo                flag to allocate log record clr
     */
    private void releasePageInternal(TransactionSession localWorkingSession, long pageid, long prevLSN,
                                     boolean undo) {

        final LocalServer server = localWorkingSession.getServer();
        long lsn;

        long pagelsn;

        do {
            // The superblock and the last allocation page are read and written under the segment
            // monitor, so concurrent releases cannot pick the same offset.
            synchronized (this) {
                // first read-latch SuperBlock page
                long superBlockid = getSuperblockPageid();

                // read-latch the superblock
                CachedPage superBlockPage =
                    localWorkingSession.getBufferPool().findReadOnlyPage(server, superBlockid);
                byte[] superData = superBlockPage.getDataRef();
                // get last page in super
                long allocid = Page.unpack7(superData, SUPER_LAST_PAGE);

                // only try to post if there are admin pages
                if (allocid != superBlockid) {
                    // read last allocation page
                    CachedPage allocationPage = localWorkingSession.getBufferPool().findReadOnlyPage(server, allocid);
                    byte[] apageData = allocationPage.getDataRef();
                    checkAllocationPageConsistency(apageData);

                    // get last offset to save free page id
                    int offset = Page.readUnsignedShort(apageData, ALLOC_LAST_ID);

                    // only post if there is free place in alloc page
                    if (offset + 15 <= apageData.length) {
                        // the released page may only be reused by another transaction
                        // once the oldest undo lsn of the server is larger than this value
                        pagelsn = isTemporary() ? localWorkingSession.getTransactionId() : localWorkingSession
                            .getOldestUndoLSN();

                        // write-latch allocation page
                        LatchTable.Latch latch = server.getLatchManager().writeLatch(allocid);
                        allocationPage =
                            localWorkingSession.getBufferPool().findWritablePage(server, allocid);

                        // get LSN of releasing page add update it
                        if (undo) {
                            assert !isTemporary();
                            lsn = LrAllocClr.createLogRecordAllocCLR(localWorkingSession, pageid, allocid, offset, pagelsn,
                                prevLSN);
                        } else {
                            lsn = isTemporary() ? 0 : LrRelease.createLogRecordRelease(localWorkingSession, pageid, allocid, offset,
                                pagelsn, prevLSN);
                        }

                        // try to write free page reference into the available allocation page
                        // get new data block for writing (could be different from read-only)
                        apageData = allocationPage.getDataRef();
                        checkAllocationPageConsistency(apageData);

                        // write free page into
                        Page.writeLong(apageData, offset, pagelsn); // pack page LSN
                        Page.pack7(apageData, offset + 8, pageid); // pack page id

                        // update last allocated offset
                        Page.writeShort(apageData, ALLOC_LAST_ID, offset + 15);

                        // update the in memory space for this allocation page
                        allocationPage.setLSN(lsn);

                        latch.release();

                        // exit
                        return;
                    }
                }

            }// exit from synchronized

            // no admin page or the last one is full: add a new one and repeat
            long newAllocId = allocateFreeSpaceAdministrationPage(localWorkingSession);
            addLastAllocPage(localWorkingSession, newAllocId, prevLSN);

            // continue release loop
        } while (true);
    }

    @Override
    void releaseExtent(TransactionSession lws, long pageid, int pages) {
        for (int i = 0; i < pages; i++) {
            final long thispageid = pageid + i;
            // Each page is released with its own record, chained to the session's most recent LSN.
            releasePageInternal(lws, thispageid, lws.getMostRecentLSN(), false);
        }
    }

    /**
     * Compensate the logging release of a page (as a result of the undo phase
     * of a rollback or recovery) by zeroing the LSN of its entry in the
     * allocation page, so that the entry is no longer reused.
     *
     * @param localWorkingSession Session for logging
     * @param allocPageId         identifier of the administration page
     * @param allocOffset         offset of the entry
     * @param prevLSN             previous log lsn value of this record
     */
    @Override
    public synchronized void undoReleaseExtent(TransactionSession localWorkingSession, long allocPageId,
                                               int allocOffset, long prevLSN) {
        // Release compensation is never logged for temporary segments.
        assert !isTemporary();
        final LocalServer lws = localWorkingSession.getServer();
        LatchTable.Latch latch = lws.getLatchManager().writeLatch(allocPageId);
        CachedPage allocPage = localWorkingSession.getBufferPool().findWritablePage(lws, allocPageId);
        long lsn = LrReleaseClr.createLogRecordReleaseCLR(localWorkingSession, allocPageId, allocOffset, prevLSN);
        byte[] apageData = allocPage.getDataRef();
        checkAllocationPageConsistency(apageData);

        // a zero lsn marks the entry as not reusable
        Page.writeLong(apageData, allocOffset, 0L);
        allocPage.setLSN(lsn);

        latch.release();
    }

    /**
     * Redo the record usage page space counter as a result of a <tt>LrReleaseCLR</tt> lgo record
     * was found during recovery.
     *
     * @param localWorkingSession Session for logging
     * @param lsn                 lsn of the log record
     * @param allocPageId         identifier of the administration page
     * @param allocOffset         offset
     */
    public static void redoReleaseCLR(TransactionSession localWorkingSession, long lsn, long allocPageId, int allocOffset) {
        final LocalServer lws = localWorkingSession.getServer();
        LatchTable.Latch latch = lws.getLatchManager().writeLatch(allocPageId);
        CachedPage allocPage = localWorkingSession.getBufferPool().findReadOnlyPage(lws, allocPageId);
        // if currently Lsn value of pageid is less than lsn of this log
        // record then set it
        final long pageLSN = allocPage.getLSN();

        // The entry is zeroed only when the page is older than the record and its LSN is non-zero.
        if (lsn > pageLSN && pageLSN != 0L) {
            allocPage = localWorkingSession.getBufferPool().findWritablePage(lws, allocPageId, lsn);
            byte[] apageData = allocPage.getDataRef();
            checkAllocationPageConsistency(apageData);

            // zero out right entry of the undo of release page
            Page.writeLong(apageData, allocOffset, 0L); // pack page LSN

            allocPage.setLSN(lsn);
        }

        latch.release();
    }

    /**
     * Redo the record usage page space counter as a result of a <tt>LrRelease</tt> lgo record
     * was found during recovery.
     *
     * @param localWorkingSession Session for logging
     * @param lsn                 lsn of the log record
     * @param pageid              identifier of the released page which is to be updated.
     * @param allocPageId         identifier of the administration page
     * @param allocOffset         offset
     */
    public static void redoReleasePage(TransactionSession localWorkingSession, long lsn, long pageid, long allocPageId, int allocOffset) {
        redoReleasePageInternal(localWorkingSession, lsn, pageid, allocPageId, allocOffset);
    }

    /**
     * Redo the record usage page space counter as a result of a <tt>LrRelease</tt> or <tt>LrAllocClr</tt> log record
     * was found during recovery.
     *
     * @param localWorkingSession Session for logging
     * @param lsn                 lsn of the log record
     * @param pageid              identifier of the released page which is to be updated.
     * @param allocPageId         identifier of the administration page
     * @param allocOffset         offset
     */
    private static void redoReleasePageInternal(TransactionSession localWorkingSession, long lsn, long pageid, final long allocPageId, final int allocOffset) {
        final LocalServer lws = localWorkingSession.getServer();
        LatchTable.Latch latch = lws.getLatchManager().writeLatch( allocPageId );
        CachedPage allocPage = localWorkingSession.getBufferPool().findReadOnlyPage(lws, allocPageId);
        // if currently Lsn value of pageid is less than lsn of this log
        // record then set it
        final long pageLSN = allocPage.getLSN();
        // Replay is skipped when the page already reflects this record or has a zero LSN.
        if (lsn > pageLSN && pageLSN != 0L) {
            allocPage = localWorkingSession.getBufferPool().findWritablePage(lws, allocPageId, lsn);
            byte[] apageData = allocPage.getDataRef();
            checkAllocationPageConsistency(apageData);

            // set free page available with lsn equal to oldest undo lsn of this transaction
            long undoLsn = localWorkingSession.getOldestUndoLSN();
            // pack page LSN
            Page.writeLong(apageData, allocOffset, undoLsn);
            // write freed pageid
            Page.pack7(apageData, allocOffset + 8, pageid);

            // update last offset on allocation page to denote free offset
            Page.writeShort(apageData, ALLOC_LAST_ID, allocOffset + 15);

            allocPage.setLSN(lsn);
        }

        latch.release();
    }


    @Override
    synchronized void deleteInternal(TransactionSession localWorkingSession, boolean force, boolean reserve, boolean skipDataFiles, boolean redo) {

        this.deleteWithExclusiveLock(localWorkingSession, force, reserve, skipDataFiles, redo);
    }

    @Override
    synchronized void detachInternal(boolean isDetachPoint, boolean redo) {
        this.detachWithExclusiveLock(isDetachPoint, redo);
    }

    @Override
    long countNonDataPages(boolean isSuperblockLatched) {
        // isSuperblockLatched is not used; the count always comes from countFreePages.
        return countFreePages();
    }


    @Override
    synchronized long countFreePages() {
        // The count includes every allocation page itself plus each entry that is already
        // reusable. For example, two allocation pages holding three reusable entries give 5.
        // Read-only federations report 0.
        long count = 0;
        LocalServer server = getServer();
        if (server.isReadonlyFederation())
            return 0;
        // Temporary segments compare against transaction ids, just as allocatePageInternal does.
        final long undoLSN = isTemporary() ? server.getOldestActiveTransactionId() : server.getGloballyOldestUndoLSN();

        BufferPool bufferPool = server.getBufferPool();
        // get latched superblock
        long superBlockid = this.getSuperblockPageid();

        // read latch superblock
        CachedPage superPage =
            bufferPool.findReadOnlyPage(server, superBlockid);
        // get super block data
        byte[] supera = superPage.getDataRef();
        long allocid = Page.unpack7(supera, SUPER_FIRST_PAGE);

        byte[] alloca;
        // back bone in administration pages
        while (allocid != superBlockid) {
            count++;
            CachedPage allocPage = bufferPool.findReadOnlyPage(server, allocid);
            alloca = allocPage.getDataRef();
            checkAllocationPageConsistency(alloca);
            int offset = Page.readUnsignedShort(alloca, ALLOC_FIRST_ID);
            int freeOffset = Page.readUnsignedShort(alloca, ALLOC_LAST_ID);
            for (; offset < freeOffset; offset += 15) {
                long pagelsn = Page.readLong(alloca, offset);
                // Zero-LSN entries and entries freed too recently are not counted.
                if (pagelsn != 0 && pagelsn < undoLSN) {
                    count++;
                }
            }
            allocid = Page.unpack7(alloca, ALLOC_NEXT_PAGE); // get next admin
        }

        return count;
    }

    @Override
    synchronized void clearFreePages(BitSet bits, int fileid) {
        // not used for temporary segments
        assert !isTemporary();

        LocalServer server = getServer();
        final long undoLSN = server.getGloballyOldestUndoLSN();

        BufferPool bufferPool = server.getBufferPool();
        // get latched superblock
        long superBlockid = this.getSuperblockPageid();

        // get super data block
        CachedPage superPage = bufferPool.findReadOnlyPage(server, superBlockid);
        byte[] supera = superPage.getDataRef();
        long allocid = Page.unpack7(supera, SUPER_FIRST_PAGE);
        int bitIndex;

        byte[] alloca;
        // back bone in administration pages
        while (allocid != superBlockid) {
            // Every allocation page and every reusable free page must lie in the same file as
            // fileid and must have its bit set. Each one found has its bit cleared.
            assert Server.getFileNumber(allocid) == fileid;
            bitIndex = (int) LocalServer.getLocalPageidFromPageid(allocid);
            assert bits.get(bitIndex) : Long.toHexString(allocid);
            bits.clear(bitIndex);

            CachedPage allocPage = bufferPool.findReadOnlyPage(server, allocid);
            alloca = allocPage.getDataRef();
            checkAllocationPageConsistency(alloca);
            int offset = Page.readUnsignedShort(alloca, ALLOC_FIRST_ID);
            int freeOffset = Page.readUnsignedShort(alloca, ALLOC_LAST_ID);
            for (; offset < freeOffset; offset += 15) {
                long pagelsn = Page.readLong(alloca, offset);
                // Only entries that are already reusable have their bits cleared; entries freed
                // too recently keep their bits set.
                if (pagelsn != 0 && pagelsn < undoLSN) {
                    long pageid = Page.unpack7(alloca, offset + 8); // get freed id
                    // assert that fileid is equal to the file of pageid
                    assert Server.getFileNumber(pageid) == fileid;
                    bitIndex = (int) LocalServer.getLocalPageidFromPageid(pageid);
                    assert bits.get(bitIndex) : "allocId = " + Long.toHexString(allocid) + " start = " + Integer.toHexString(offset) + " pageid = " + Long.toHexString(pageid);
                    bits.clear(bitIndex);
                }
            }
            allocid = Page.unpack7(alloca, ALLOC_NEXT_PAGE); // get next admin
        }
    }

    @Override
    public void removeFromCleaner() {
    }

    @Override
    void markAdministrationPagesList(BasicPagesList dbPagesList, final TransactionSession session) {
        final String ownerName = getOwnerName();

        // The first page of each data file is marked as administration space along with every
        // allocation page in the chain.
        for (DataFile datafile : getFiles()) {
            StoredObject.checkAndSetDbPagesList(dbPagesList, datafile.getFirstPageid(), ownerName, session);
        }

        doTaskWithQueueStructure(dbPagesList, new Segment.AdministrativeStructureTask() {
            @Override
            void doPerformTask(long pageid, byte[] data, Object userData) {
                StoredObject.checkAndSetDbPagesList((BasicPagesList) userData, pageid, ownerName, session);
            }
        });
    }

    private String getOwnerName() {
        return "queue segment id='" + getId() + "'";
    }

    /**
     * Create list of free pages.
     *
     * @param dbPagesList list in which the free pages are marked
     * @param session     session to use
     */
    @Override
    void markFreePagesList(BasicPagesList dbPagesList, final Session session) {
        doTaskWithQueueStructure(dbPagesList, new Segment.AdministrativeStructureTask() {
            @Override
            void doPerformTask(long pageid, byte[] data, Object userData) {
                int offset = Page.readUnsignedShort(data, ALLOC_FIRST_ID);
                int freeOffset = Page.readUnsignedShort(data, ALLOC_LAST_ID);
                // Every entry between the first and last offsets is marked, including entries with
                // a zero LSN and entries not yet reusable.
                for (; offset < freeOffset; offset += 15) {
                    long newPageId = Page.unpack7(data, offset + 8);
                    StoredObject.checkAndSetDbPagesList((BasicPagesList) userData, newPageId,
                        QueueSegment.this.getOwnerName(), session);
                }
            }
        });
    }

    /**
     * Check that page exist in the freed page list of the segment.
     *
     * @param pageid the page to look for
     *
     * @return true if page is in the free page list
     */
    @Override
    boolean isPageInFreePagesList(final long pageid) {
        final LBPair pair = new LBPair(pageid, false);

        doTaskWithQueueStructure(pair, new Segment.AdministrativeStructureTask() {
            @Override
            void doPerformTask(long pageid, byte[] data, Object userData) {
                LBPair pair = (LBPair) userData;
                int offset = Page.readUnsignedShort(data, ALLOC_FIRST_ID);
                int freeOffset = Page.readUnsignedShort(data, ALLOC_LAST_ID);
                for (; offset < freeOffset; offset += 15) {
                    long newPageId = Page.unpack7(data, offset + 8);
                    if (newPageId == pair.pageid) {
                        pair.exists = true;
                        // This return ends the scan of the current allocation page only; the walk
                        // still visits the remaining pages of the chain.
                        return;
                    }
                }
            }
        });
        return pair.exists;
    }


    private void doTaskWithQueueStructure(Object userData, Segment.AdministrativeStructureTask task) {
        LocalServer server = getServer();
        synchronized (this) {
            // obtain existing superblock page of the segment
            long superBlockPageid = getSuperblockPageid();

            CachedPage superBlockPage =
                server.getBufferPool().findReadOnlyPage(server, superBlockPageid);
            byte[] superBlockData = superBlockPage.getDataRef();
            // get first allocation page of the segment
            long firstAllocId = Page.unpack7(superBlockData, SUPER_FIRST_PAGE);
            long currentAllocId = firstAllocId;
            // The chain is walked from the first page until the next pointer returns to the
            // superblock, under the segment monitor. Page contents are passed to the task without
            // a consistency check.
            while (currentAllocId != superBlockPageid) {
                CachedPage allocPage =
                    server.getBufferPool().findReadOnlyPage(server, currentAllocId);
                byte[] apageData = allocPage.getDataRef();

                task.doPerformTask(currentAllocId, apageData, userData);

                currentAllocId = Page.unpack7(apageData, ALLOC_NEXT_PAGE);
            }
        }
    }

    /**
     * An allocation page's owner must be the superblock, which sits at local page 0 of its file.
     * Any other local page number means the bytes are not an allocation page of this kind, and
     * MinetraException code 2 is thrown.
     */
    private static void checkAllocationPageConsistency(byte[] alloca) {
        long ownerid = Page.unpack7(alloca, ALLOC_OWNER);
        long ownerIdWithoutFileid = LocalServer.getLocalPageidFromPageid(ownerid);
        if (ownerIdWithoutFileid != 0) {
            throw new MinetraException(2, "Expected allocation page owner at start of file, found " + Long.toHexString(ownerid));
        }
    }

    @Override
    boolean checkSegmentConsistency(TransactionSession lwc, ReportPrinter out) {
        out.printlnWrapedIntoEmphLines("Queue segment id=" + this.getId() + ", dbid=" + lwc.getDatabase().getName() + " consistency report.");
        try {
            LocalServer server = lwc.getServer();
            int PAGE_SIZE = server.getPageSize();

            synchronized (this) {
                // obtain existing superblock page of the segment
                long superBlockPageid = getSuperblockPageid();
                // The superblock must be local page 0 of its file, the same rule the owner check
                // applies.
                if (LocalServer.getLocalPageidFromPageid(superBlockPageid) != 0) {
                    out.println("Corrupted super block identifier : " + Long.toHexString(superBlockPageid));
                    out.failed();
                    return false;
                }

                CachedPage superBlockPage =
                    lwc.getBufferPool().findReadOnlyPage(server, superBlockPageid);
                byte[] superBlockData = superBlockPage.getDataRef();
                // get first allocation page of the segment
                long firstAllocId = Page.unpack7(superBlockData, SUPER_FIRST_PAGE);
                long lastAllocId = Page.unpack7(superBlockData, SUPER_LAST_PAGE);

                // if super block points to itself - there is no admin pages
                if (firstAllocId == superBlockPageid || lastAllocId == superBlockPageid) {
                    // first and last alloc id should point to superblock
                    if (firstAllocId != superBlockPageid || lastAllocId != superBlockPageid) {
                        out.println("Superblock data corrupted.");
                        out.println("Both first and last allocation pages should point to superblock.");
                        out.println("firstAllocId=" + Long.toHexString(firstAllocId) + " lastAllocId=" + Long.toHexString(lastAllocId) + " superblock id=" + Long.toHexString(superBlockPageid));
                        out.failed();
                        return false;
                    }
                    out.ok("queue segment");
                    return true;
                }

                long currentAllocId = firstAllocId;
                // loop on admin pages
                long prevAllocId;
                do {
                    CachedPage allocPage =
                        lwc.getBufferPool().findReadOnlyPage(server, currentAllocId);
                    byte[] apageData = allocPage.getDataRef();

                    long ownerId = Page.unpack7(apageData, ALLOC_OWNER);
                    if (LocalServer.getLocalPageidFromPageid(ownerId) != 0) {
                        out.println("Corrupted allocation page owner : " + Long.toHexString(ownerId));
                        out.failed();
                        return false;
                    }

                    // get the queue list headers
                    int offset = Page.readUnsignedShort(apageData, ALLOC_FIRST_ID);
                    int freeOffset = Page.readUnsignedShort(apageData, ALLOC_LAST_ID);

                    // A fully taken page (offset equal to freeOffset) stays linked until the next
                    // take unlinks it, so only offset beyond freeOffset is corruption.
                    if (offset > freeOffset) {
                        out.println("Corrupted allocation page id=" + Long.toHexString(currentAllocId));
                        out.println("The page looks like empty : allocOffset = "
                            + Integer.toHexString(offset) + " freeOffset = " + Integer.toHexString(freeOffset));
                        out.failed();
                        return false;
                    }

                    // Valid ranges: the first offset lies from ALLOC_DATA (37) to PAGE_SIZE - 15,
                    // and the end offset lies from 37 to PAGE_SIZE - 1.
                    if (offset < ALLOC_DATA
                        || (offset != freeOffset && offset > PAGE_SIZE - 15)
                        || freeOffset < ALLOC_DATA
                        || freeOffset >= PAGE_SIZE) {

                        out.println("Corrupted allocation page id=" + Long.toHexString(currentAllocId));
                        out.println("allocOffset: " + Integer.toHexString(offset)
                            + " or freeOffset: " + Integer.toHexString(freeOffset)
                            + " values are corrupted");
                        out.failed();
                        return false;
                    }
                    // for each entry check lsn correctness
                    for (; offset < freeOffset; offset += 15) {
                        long allocLsn = Page.readLong(apageData, offset);
                        // Each entry's stored LSN must pass the log manager's check for this
                        // segment's temporary or permanent mode.
                        if (!server.getLogManager().checkAllocationLSNCorrectness(allocLsn, isTemporary())) {
                            out.println("Corrupted LSN value : " + Long.toHexString(allocLsn) + " of free page structure");
                            out.failed();
                            return false;
                        }
                    }
                    // prevAllocId ends as the last page visited before the chain returns to the
                    // superblock.
                    prevAllocId = currentAllocId;
                    currentAllocId = Page.unpack7(apageData, ALLOC_NEXT_PAGE);
                } while (currentAllocId != superBlockPageid);

                // check lastAllocId from superblock
                if (prevAllocId != lastAllocId) {
                    out.println("Corrupted super block id =" + Long.toHexString(superBlockPageid)
                        + "last admin page is corrupted, id=" + Long.toHexString(lastAllocId));
                    out.failed();
                    return false;
                }
            }

            out.ok("queue segment");
            return true;
        } catch (Exception e) {
            out.println("exception occured during queue segment administration space consistency check : " + e.toString());
            out.failed();
            return false;
        }
    }

    @Override
    void corruptSegmentSpecificStructures(final TransactionSession localWorkingSession,
                                          SegmentCorruptionType segmentCorruptionType) {

        if (segmentCorruptionType == SegmentCorruptionType.CORRUPT_NOTHING) {
            return;
        }
        LocalServer server = localWorkingSession.getServer();

        synchronized (this) {
            // obtain superblock pageid of the segment
            long sbId = getSuperblockPageid();

            LatchTable.Latch latch = server.getLatchManager().writeLatch(sbId);
            boolean released = false;
            try {
                CachedPage sbPage =
                    localWorkingSession.getBufferPool().findWritablePage(server, sbId);
                byte[] data = sbPage.getDataRef();
                // get first allocation page of the segment
                long allocId = Page.unpack7(data, SUPER_FIRST_PAGE);

                if (segmentCorruptionType == SegmentCorruptionType.CORRUPT_SUPERBLOCK) {
                    corruptSuperBlock(data);
                    return;
                } else if (segmentCorruptionType == SegmentCorruptionType.CORRUPT_SUPER_FIRST_PAGE) {
                    // The -1 value is written into a 7-byte field, so the pointer no longer names
                    // any page of the chain.
                    Page.pack7(data, SUPER_FIRST_PAGE, -1L);
                    return;
                } else if (segmentCorruptionType == SegmentCorruptionType.CORRUPT_SUPER_LAST_PAGE) {
                    Page.pack7(data, SUPER_LAST_PAGE, -1L);
                    return;
                } else if (segmentCorruptionType == SegmentCorruptionType.CORRUPT_ADMIN_PAGE_OWNER) {
                    // Corrupting an owner needs at least one allocation page, and this call throws
                    // when the chain is empty.
                    checkExistsAdminPages(allocId, sbId);
                    LatchTable.Latch allocLatch = server.getLatchManager().writeLatch( allocId );
                    try {
                        sbPage =
                            localWorkingSession.getBufferPool().findWritablePage( server, allocId );
                        byte[] apage = sbPage.getDataRef();
                        Page.pack7(apage, ALLOC_OWNER, -1L);
                    } finally {
                        allocLatch.release();
                    }
                    return;
                } else if (segmentCorruptionType == SegmentCorruptionType.LEAK_FREE_PAGE) {
                    // The superblock latch is released before allocateExtent is called, and
                    // `released` stops the finally block from releasing it a second time.
                    latch.release();
                    released = true;
                    allocateExtent(localWorkingSession, 1, 1);
                    return;
                }
                throw new MinetraException(2,
                    "Unknown corruption type given for queue segment");
            } finally {
                if (!released) {
                    latch.release();
                }
            }
        }
    }

    private void checkExistsAdminPages(long allocId, long sbPagrId) {
        if (allocId == sbPagrId)
            throw new MinetraException(2, "There is no admin pages. Cannot corrupt not existing page.");
    }
}
