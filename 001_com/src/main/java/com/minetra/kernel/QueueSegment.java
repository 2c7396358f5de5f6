/*
 * Manages a segment's free pages as a singly linked chain of allocation pages hanging off a super
 * page. The super page records the first and last allocation page and uses its own id as the
 * end-of-chain marker. Freed pages are appended by addPageEntry as 15-byte entries (an LSN plus a
 * packed page id) to the tail page, and appendAllocPage grows the chain when the tail is full.
 * takeFreePage consumes entries from the head in order, once their LSN is older than the oldest
 * undo LSN (or the last checkpoint for temporary segments). Each change takes a write latch, logs
 * a record unless the segment is temporary, and stamps the page with that LSN; the static redo
 * methods replay those records only onto pages whose LSN is nonzero and older, while the instance
 * monitor serialises chain walks and edits.
 */
package com.minetra.kernel;

import com.minetra.core.StoredObject;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.error.MinetraException;
import com.minetra.util.ReportPrinter;
import com.minetra.xDB_10_3_0.AllocFreeLog;
import com.minetra.xDB_10_3_0.AllocLinkRecord;
import com.minetra.xDB_10_3_0.BitmapAllocRecord;
import com.minetra.xDB_10_3_0.PageAllocLog;
import com.minetra.xDB_10_3_0.PageAllocRecord;
import com.minetra.xDB_10_3_0.SuperAllocRecord;

import java.util.BitSet;

public final class QueueSegment extends Segment {
    /**
     * Offset on an allocation page of the unsigned short start cursor. It marks the next entry
     * takeFreePage will examine; entries before it have already been consumed.
     */
    private static final int FIRST_OUTER_OFFSET = 26;

    /**
     * Offset of the unsigned short end cursor, one past the last written entry. A start cursor
     * equal to the end cursor means the page holds no live entries.
     */
    private static final int LAST_OUTER_OFFSET = 28;

    /**
     * Each entry is an 8-byte LSN followed by a 7-byte packed page id, 15 bytes in all.
     */
    private static final int ITEM_SIZE = 15;

    /**
     * Offset of the first entry on an allocation page; a fresh page has both cursors set here.
     * Example: after one append the end cursor is 37 + 15 = 52.
     */
    private static final int FIRST_ITEM_OFFSET = 37;

    /**
     * Position of the packed page id within an entry, right after its 8-byte LSN.
     */
    private static final int PAGE_ID_OFFSET = 8;

    /**
     * redoAllocOffset subtracts this from a start cursor to reach the LSN of the entry just
     * consumed. verifyPage uses it as the room a start cursor needs before the page end. It equals
     * the entry size.
     */
    private static final int ALLOC_LSN_OFFSET = 15;

    /**
     * Super page offset of the packed id of the first allocation page; holding the super page's
     * own id means the chain is empty.
     */
    private static final int SUPER_FIRST_OFFSET = 49;

    /**
     * Allocation page offset of the packed owner id, which is set to the super page id.
     * verifyOwner requires this id to lie at offset zero within its file.
     */
    private static final int FIRST_ADMIN_OFFSET = 19;

    /**
     * Allocation page offset of the packed id of the next allocation page; the tail stores the
     * super page id here.
     */
    private static final int NEXT_ADMIN_OFFSET = 30;

    /**
     * Super page offset of the packed id of the last allocation page, which is where new entries
     * are appended.
     */
    private static final int SUPER_LAST_OFFSET = 56;

    private static final int QSEG_SUPER_OFFSET = 63;

    QueueSegment(String homeDatabaseName, KernelDatabase kernelDatabase, String rootPageName, boolean isTemporary, int version, MinetraSegmentIf.SegmentState segmentState, MinetraSegmentIf.SegmentUsage usage, boolean doAllocSet, boolean doOffline) {
        super(homeDatabaseName, kernelDatabase, rootPageName, isTemporary, version, segmentState, usage, doAllocSet, doOffline);
    }

    /**
     * Writes the same page id into both the first and last slots. When that id is the super page's
     * own, the chain reads as empty, since every walk stops on reaching it. rootId is not used.
     */
    @Override
    void updateSuperPage(long offsetInFile, byte[] destPage, long rootId) {
        Page.pack7(destPage, SUPER_FIRST_OFFSET, offsetInFile);
        Page.pack7(destPage, SUPER_LAST_OFFSET, offsetInFile);
    }

    @Override
    int getSuperOffset() {
        return QSEG_SUPER_OFFSET;
    }

    /**
     * Hands out one page from the free chain, or 0 when takeFreePage finds none.
     */
    @Override
    long allocateFreePage(TransactionSession ks) {
        long pageid = takeFreePage(ks);
        return pageid;
    }

    /**
     * Ignores pageCount and numPagesPerAdmin and always returns a one-page extent from the free
     * chain, or null when takeFreePage yields 0.
     */
    @Override
    Extent allocateExtentFromSpace(TransactionSession ks, int pageCount, int numPagesPerAdmin) {
        long pageid = takeFreePage(ks);
        if (pageid == 0) {
            return null;
        }
        checkHeaderPage(pageid);
        return new Extent(pageid, 1);
    }

    // Reuses a freed page whose release is older than the oldest undo LSN; when the first
    // allocation page holds no such entries, that allocation page itself is unlinked and returned.
    private long takeFreePage(TransactionSession ks) {
        long lsn;
        FederationServer server = ks.getServer();
        long prevFirstAlloc;
        synchronized (this) {
            long superOffsetInFile = getSuperPageId();
            CachedPage superPage = ks.getBufferPool().getPage(server, superOffsetInFile);
            byte[] superPageData = superPage.getData();
            prevFirstAlloc = Page.unpack7(superPageData, SUPER_FIRST_OFFSET);
            // An empty chain, with the first slot pointing back at the super page, leaves nothing
            // to reuse.
            if (prevFirstAlloc == superOffsetInFile) {
                return 0;
            }
            CachedPage prevFirstAllocPage = ks.getBufferPool().getPage(server, prevFirstAlloc);
            byte[] prevFirstAllocPageData = prevFirstAllocPage.getData();
            verifyOwner(prevFirstAllocPageData);
            // Entries between the start and end cursors are scanned in order. A zero LSN marks an
            // entry cleared by releaseExtent or clearAllocOffset, and such an entry is stepped
            // over.
            int freePageOffset = Page.readUnsignedShort(prevFirstAllocPageData, FIRST_OUTER_OFFSET);
            int endFreeList = Page.readUnsignedShort(prevFirstAllocPageData, LAST_OUTER_OFFSET);
            while (freePageOffset < endFreeList) {
                long undoLsn = Page.readLong(prevFirstAllocPageData, freePageOffset);
                if (undoLsn != 0L) {
                    long minUndoLsn = isTemporary() ? (server.getLastCheckpointLSN()) : (server.getGloballyOldestUndoLSN());
                    // Only an entry older than the threshold is reused. The first nonzero entry
                    // that is too recent ends the search with 0 rather than looking further, so
                    // entries are consumed strictly from the head.
                    if (undoLsn < minUndoLsn) {
                        long freePage = Page.unpack7(prevFirstAllocPageData, freePageOffset + PAGE_ID_OFFSET);
                        // Advancing past the taken entry also moves the start cursor over any
                        // zeroed entries skipped before it. Example: a start of 37 with a zero
                        // entry there and a reusable one at 52 gives a new start of 67.
                        freePageOffset += ITEM_SIZE;
                        // The page is re-read under a write latch before the cursor is written.
                        // The log record carries the new start cursor, which redoAllocOffset
                        // writes back during recovery.
                        LatchTable.Latch latch = server.getLatchTable().acquireWrite(prevFirstAlloc);
                        prevFirstAllocPage = ks.getBufferPool().readPage(server, prevFirstAlloc);
                        if (!isTemporary()) {
                            lsn = BitmapAllocRecord.logBitmapAllocation(ks, freePage, prevFirstAlloc, freePageOffset);
                        } else {
                            lsn = 0L;
                        }
                        prevFirstAllocPageData = prevFirstAllocPage.getData();
                        verifyOwner(prevFirstAllocPageData);
                        Page.writeShort(prevFirstAllocPageData, FIRST_OUTER_OFFSET, freePageOffset);
                        prevFirstAllocPage.setLsn(lsn);
                        latch.release();
                        return freePage;
                    }
                    return 0L;
                }
                freePageOffset += ITEM_SIZE;
            }

            // Neither a reusable entry nor a too-recent one was found, so the head allocation page
            // itself is detached and returned as the free page. Its next pointer becomes the new
            // head.
            long newFirstAlloc = Page.unpack7(prevFirstAllocPageData, NEXT_ADMIN_OFFSET);
            LatchTable.Latch latch = server.getLatchTable().acquireWrite(superOffsetInFile);
            superPage = ks.getBufferPool().readPage(server, superOffsetInFile);
            if (!isTemporary()) {
                lsn = SuperAllocRecord.logSuperAllocation(ks, prevFirstAlloc, superOffsetInFile, newFirstAlloc);
            } else {
                lsn = 0L;
            }
            superPageData = superPage.getData();
            Page.pack7(superPageData, SUPER_FIRST_OFFSET, newFirstAlloc);
            // If the detached page was also the tail, the last slot must follow the first back to
            // the super page; otherwise appends would target a page no longer in the chain.
            if (newFirstAlloc == superOffsetInFile) {
                Page.pack7(superPageData, SUPER_LAST_OFFSET, newFirstAlloc);
            }
            superPage.setLsn(lsn);
            latch.release();
        }

        // For a non-temporary segment the log is flushed through the unlink record before the
        // detached page is handed to the caller. This happens outside the monitor.
        if (!isTemporary()) {
            getServer().getLogManager().flushTo(lsn);
        }

        return prevFirstAlloc;
    }

    /**
     * Returns pageCount pages starting at pageid to the free chain. All but the last go through
     * freeExtentRange with the session's previous LSN; the last is added with the given lsn
     * through the PageAllocRecord path. Example: pageCount 3 frees pageid and pageid+1, then
     * pageid+2, while pageCount 1 frees only pageid.
     */
    @Override
    public void restorePages(TransactionSession ks, long pageid, int pageCount, long lsn) {
        int last = pageCount - 1;
        if (last > 0) {
            freeExtentRange(ks, pageid, last);
        }
        long idToFree = pageid + last;

        addPageEntry(ks, idToFree, lsn, true);
    }

    /**
     * Recovery replay of the start-cursor advance made in takeFreePage. It applies only when the
     * page already has an LSN and that LSN is older than the record. Before writing, it ensures
     * the log is flushed up to the LSN stored in the entry just before allocOffset, which is the
     * entry that was consumed.
     */
    public static void redoAllocOffset(TransactionSession ks, long lsn, long page, int allocOffset) {
        FederationServer s = ks.getServer();
        CachedPage p = s.getBufferPool().getPage(s, page);
        long existingLSN = p.getPageLsn();
        if (lsn > existingLSN && existingLSN != 0L) {
            byte[] data = p.getData();
            verifyOwner(data);
            int prevOffset = allocOffset - ALLOC_LSN_OFFSET;
            long alLSN = Page.readLong(data, prevOffset);
            s.ensureLogFlushed(alLSN);

            LatchTable.Latch latch = s.getLatchTable().acquireWrite(page);
            p = s.getBufferPool().fetchPageForUpdate(s, page, lsn);
            data = p.getData();
            verifyOwner(data);
            Page.writeShort(data, FIRST_OUTER_OFFSET, allocOffset);
            p.setLsn(lsn);
            latch.release();
        }
    }

    /**
     * Replays the head unlink from takeFreePage on the super page, also resetting the last slot
     * when the chain became empty. The write latch is held across both the LSN check and the
     * write.
     */
    public static void redoSuperFirst(TransactionSession ks, long lsn, long superOffsetInFile, long newFirstAlloc) {
        FederationServer s = ks.getServer();
        LatchTable.Latch latch = s.getLatchTable().acquireWrite(superOffsetInFile);
        CachedPage p = ks.getBufferPool().getPage(s, superOffsetInFile);
        long existingLSN = p.getPageLsn();
        assert existingLSN != 0L;
        if (lsn > existingLSN) {
            p = ks.getBufferPool().fetchPageForUpdate(s, superOffsetInFile, lsn);
            byte[] data = p.getData();
            Page.pack7(data, SUPER_FIRST_OFFSET, newFirstAlloc);
            if (newFirstAlloc == superOffsetInFile) {
                Page.pack7(data, SUPER_LAST_OFFSET, newFirstAlloc);
            }
            p.setLsn(lsn);
        }
        latch.release();
    }

    /**
     * Replays an entry append; shares redoPageEntry with redoAllocPage.
     */
    public static void redoPageAlloc(TransactionSession ks, long lsn, long pageToAlloc, long firstAlloc, int allocOffset) {
        redoPageEntry(ks, lsn, pageToAlloc, firstAlloc, allocOffset);
    }

    /**
     * Adds newAllocPage as the chain's tail. Write latches are taken in a fixed order: the new
     * page, then the old tail when there is one, then the super page. One AllocLinkRecord LSN
     * stamps all three pages. The new page is read through readPageRedoZero and laid out as an
     * empty allocation page whose next pointer is the super page.
     */
    private synchronized void appendAllocPage(TransactionSession ks, long newAllocPage, long lsn) {
        long superPageId = this.getSuperPageId();
        FederationServer s = ks.getServer();
        BufferPool pool = ks.getBufferPool();
        CachedPage superPage = pool.getPage(s, superPageId);
        byte[] superPageData = superPage.getData();
        long prevLastAllocPage = Page.unpack7(superPageData, SUPER_LAST_OFFSET);
        long newLastAllocPage;
        long undoLsn;

        LatchTable latchManager = s.getLatchTable();
        LatchTable.Latch newAllocPageLatch = latchManager.acquireWrite(newAllocPage);
        CachedPage newAllocPageReadZero = pool.readPageRedoZero(s, newAllocPage);
        LatchTable.Latch prevLastAllocPageLatch = null;
        CachedPage prevLastAllocPageFetch = null;
        // When the last slot points at the super page the chain is empty, so there is no old tail
        // to link from.
        if (prevLastAllocPage != superPageId) {
            prevLastAllocPageLatch = latchManager.acquireWrite(prevLastAllocPage);
            prevLastAllocPageFetch = pool.readPage(s, prevLastAllocPage);
        }
        LatchTable.Latch superPageLatch = latchManager.acquireWrite(superPageId);
        CachedPage superPageFetch = pool.readPage(s, superPageId);
        if (isTemporary()) {
            undoLsn = 0L;
        } else {
            undoLsn = AllocLinkRecord.logAllocLink(ks, newAllocPage, superPageId, prevLastAllocPage, lsn);
        }

        newLastAllocPage = newAllocPage;
        byte[] newAllocPageData = newAllocPageReadZero.getData();
        Page.pack7(newAllocPageData, FIRST_ADMIN_OFFSET, superPageId);
        Page.writeShort(newAllocPageData, FIRST_OUTER_OFFSET, FIRST_ITEM_OFFSET);
        Page.writeShort(newAllocPageData, LAST_OUTER_OFFSET, FIRST_ITEM_OFFSET);
        Page.pack7(newAllocPageData, NEXT_ADMIN_OFFSET, superPageId);
        newAllocPageReadZero.setLsn(undoLsn);
        newAllocPageLatch.release();

        if (prevLastAllocPage != superPageId) {
            byte[] prevLastAllocPageData = prevLastAllocPageFetch.getData();
            verifyOwner(prevLastAllocPageData);
            Page.pack7(prevLastAllocPageData, NEXT_ADMIN_OFFSET, newAllocPage);
            prevLastAllocPageFetch.setLsn(undoLsn);
            prevLastAllocPageLatch.release();
        }

        superPageData = superPageFetch.getData();
        // For an empty chain the new page becomes the head as well as the tail.
        if (prevLastAllocPage == superPageId) {
            Page.pack7(superPageData, SUPER_FIRST_OFFSET, newLastAllocPage);
        }
        Page.pack7(superPageData, SUPER_LAST_OFFSET, newLastAllocPage);
        superPageFetch.setLsn(undoLsn);
        superPageLatch.release();
    }

    // Appends a free page entry to the last allocation page, adding a new allocation page when it is full.
    private void addPageEntry(TransactionSession ks, long freePage, long lsn, boolean createAfterCheckpoint) {
        FederationServer server = ks.getServer();
        while (true) {
            synchronized (this) {
                long superPageId = getSuperPageId();
                CachedPage superPageFetch = ks.getBufferPool().getPage(server, superPageId);
                byte[] superPageData = superPageFetch.getData();
                long lastAllocPage = Page.unpack7(superPageData, SUPER_LAST_OFFSET);
                // With an empty chain or a full tail, the monitor is left and the chain is
                // extended below. The loop then re-reads the tail under the monitor and redoes the
                // space check.
                if (lastAllocPage != superPageId) {
                    CachedPage lastAllocPageFetch = ks.getBufferPool().getPage(server, lastAllocPage);
                    byte[] lastAllocPageData = lastAllocPageFetch.getData();
                    verifyOwner(lastAllocPageData);
                    int lastOffset = Page.readUnsignedShort(lastAllocPageData, LAST_OUTER_OFFSET);
                    // An entry fits when it ends at or before the page end. Example with a
                    // 4096-byte page: an end cursor of 4081 still fits, while 4082 does not.
                    if (lastOffset + ITEM_SIZE <= lastAllocPageData.length) {
                        long freePageLsn;
                        long undoLsn;
                        // The entry's LSN, later compared against the reuse threshold, is the
                        // transaction id for a temporary segment and the session's current LSN
                        // otherwise.
                        long valueToUseInLog = isTemporary() ? (ks.getTransactionId()) : (ks.getCurrentLsn());
                        LatchTable.Latch lastAllocPageLatch = server.getLatchTable().acquireWrite(lastAllocPage);
                        lastAllocPageFetch = ks.getBufferPool().readPage(server, lastAllocPage);
                        // Only restorePages passes true, selecting the PageAllocRecord log record.
                        // Other callers log through PageAllocLog.writeAllocSet, or log nothing for
                        // temporary segments.
                        if (createAfterCheckpoint) {
                            assert !isTemporary();
                            undoLsn = PageAllocRecord.logPageAllocation(ks, freePage, lastAllocPage, lastOffset, valueToUseInLog, lsn);
                            freePageLsn = valueToUseInLog;
                        } else {
                            freePageLsn = valueToUseInLog;
                            if (isTemporary()) {
                                undoLsn = 0L;
                            } else {
                                undoLsn = PageAllocLog.writeAllocSet(ks, freePage, lastAllocPage, lastOffset, freePageLsn, lsn);
                            }
                        }
                        lastAllocPageData = lastAllocPageFetch.getData();
                        verifyOwner(lastAllocPageData);
                        // The LSN and page id are written at the old end cursor, and the end
                        // cursor then advances by one entry.
                        Page.writeLong(lastAllocPageData, lastOffset, freePageLsn);
                        Page.pack7(lastAllocPageData, lastOffset + PAGE_ID_OFFSET, freePage);
                        Page.writeShort(lastAllocPageData, LAST_OUTER_OFFSET, lastOffset + ITEM_SIZE);
                        lastAllocPageFetch.setLsn(undoLsn);
                        lastAllocPageLatch.release();
                        return;
                    }
                }
            }
            // The page from the base class's allocatePage becomes the new tail, giving the next
            // pass room to append.
            long newAllocPage = allocatePage(ks);
            appendAllocPage(ks, newAllocPage, lsn);
        }
    }

    @Override
    void freeExtentRange(TransactionSession ks, long startPageOffset, int pageCount) {
        for (int i = 0; i < pageCount; i++) {
            long offsetInFile = startPageOffset + i;
            long lastLsn = ks.getPrevLsn();
            addPageEntry(ks, offsetInFile, lastLsn, false);
        }
    }

    /**
     * Cancels one entry by zeroing its LSN rather than removing it. takeFreePage steps over zeroed
     * entries, and getFreePageCount and markPages ignore them. The given lsn is replaced by the
     * AllocFreeLog record's LSN, which stamps the page. Meant for non-temporary segments only.
     */
    @Override
    public synchronized void releaseExtent(TransactionSession ks, long adminPageOffset, int itemOffset, long lsn) {
        assert !isTemporary();
        FederationServer server = ks.getServer();
        LatchTable.Latch latch = server.getLatchTable().acquireWrite(adminPageOffset);
        CachedPage adminPage = ks.getBufferPool().readPage(server, adminPageOffset);
        lsn = AllocFreeLog.writeAllocFree(ks, adminPageOffset, itemOffset, lsn);
        byte[] adminPageData = adminPage.getData();
        verifyOwner(adminPageData);
        Page.writeLong(adminPageData, itemOffset, 0L);
        adminPage.setLsn(lsn);
        latch.release();
    }

    /**
     * Replays appendAllocPage, taking latches in the same order as the original. The new page is
     * rebuilt unconditionally from readPageWithRedo. The old tail and the super page are changed
     * only when their LSN is older than the record.
     */
    public static void redoNewAllocPage(TransactionSession ks, long lsn, long adminPageId, long superPageId, long oldLastAlloc) {
        FederationServer s = ks.getServer();

        LatchTable latchManager = s.getLatchTable();

        LatchTable.Latch newAllocPageLatch = latchManager.acquireWrite(adminPageId);
        CachedPage adminPage = ks.getBufferPool().readPageWithRedo(s, adminPageId, lsn);
        byte[] adminPageData = adminPage.getData();
        Page.pack7(adminPageData, FIRST_ADMIN_OFFSET, superPageId);
        Page.writeShort(adminPageData, FIRST_OUTER_OFFSET, FIRST_ITEM_OFFSET);
        Page.writeShort(adminPageData, LAST_OUTER_OFFSET, FIRST_ITEM_OFFSET);
        Page.pack7(adminPageData, NEXT_ADMIN_OFFSET, superPageId);
        adminPage.setLsn(lsn);
        newAllocPageLatch.release();

        // A super page id as the old tail means the chain was empty, so the new page also becomes
        // the head below.
        if (oldLastAlloc != superPageId) {
            LatchTable.Latch oldLastAllocLatch = latchManager.acquireWrite(oldLastAlloc);
            CachedPage oldLastAllocPage = ks.getBufferPool().getPage(s, oldLastAlloc);
            long existingLSN = oldLastAllocPage.getPageLsn();
            if (lsn > existingLSN && existingLSN != 0L) {
                oldLastAllocPage = ks.getBufferPool().fetchPageForUpdate(s, oldLastAlloc, lsn);
                byte[] oldLastAllocPageData = oldLastAllocPage.getData();
                verifyOwner(oldLastAllocPageData);
                Page.pack7(oldLastAllocPageData, NEXT_ADMIN_OFFSET, adminPageId);
                oldLastAllocPage.setLsn(lsn);
            }
            oldLastAllocLatch.release();
        }

        LatchTable.Latch superPageLatch = latchManager.acquireWrite(superPageId);
        CachedPage superPage = ks.getBufferPool().getPage(s, superPageId);
        long existingLSN = superPage.getPageLsn();
        assert existingLSN != 0L;
        if (lsn > existingLSN) {
            superPage = ks.getBufferPool().fetchPageForUpdate(s, superPageId, lsn);
            byte[] superPageData = superPage.getData();
            Page.pack7(superPageData, SUPER_LAST_OFFSET, adminPageId);
            if (oldLastAlloc == superPageId) {
                Page.pack7(superPageData, SUPER_FIRST_OFFSET, adminPageId);
            }
            superPage.setLsn(lsn);
        }
        superPageLatch.release();
    }

    /**
     * Replays an append into allocation page firstAlloc: it writes the entry at allocOffset and
     * moves the end cursor just past it. The entry's LSN comes from the replaying session's
     * current LSN, not from the record.
     */
    private static void redoPageEntry(TransactionSession ks, long lsn, long pageToFree, long firstAlloc, int allocOffset) {
        FederationServer s = ks.getServer();
        LatchTable.Latch latch = s.getLatchTable().acquireWrite(firstAlloc);
        CachedPage p = ks.getBufferPool().getPage(s, firstAlloc);
        long existingLSN = p.getPageLsn();
        if (lsn > existingLSN && existingLSN != 0L) {
            p = ks.getBufferPool().fetchPageForUpdate(s, firstAlloc, lsn);
            byte[] pageData = p.getData();
            verifyOwner(pageData);
            Page.writeLong(pageData, allocOffset, ks.getCurrentLsn());
            Page.pack7(pageData, allocOffset + PAGE_ID_OFFSET, pageToFree);
            Page.writeShort(pageData, LAST_OUTER_OFFSET, allocOffset + ITEM_SIZE);
            p.setLsn(lsn);
        }
        latch.release();
    }

    /**
     * Performs the same replay as redoPageAlloc.
     */
    public static void redoAllocPage(TransactionSession ks, long lsn, long pageToFree, long firstAlloc, int allocOffset) {
        redoPageEntry(ks, lsn, pageToFree, firstAlloc, allocOffset);
    }

    /**
     * Replays releaseExtent by zeroing the LSN of the entry at allocOffset. It follows the same
     * rule as the other redo methods: apply only when the page LSN is nonzero and older than the
     * record.
     */
    public static void clearAllocOffset(TransactionSession ks, long lsn, long firstAlloc, int allocOffset) {
        FederationServer s = ks.getServer();
        LatchTable.Latch latch = s.getLatchTable().acquireWrite(firstAlloc);
        CachedPage p = ks.getBufferPool().getPage(s, firstAlloc);
        long existingLSN = p.getPageLsn();
        if (lsn > existingLSN && existingLSN != 0L) {
            p = ks.getBufferPool().fetchPageForUpdate(s, firstAlloc, lsn);
            byte[] data = p.getData();
            verifyOwner(data);
            Page.writeLong(data, allocOffset, 0L);
            p.setLsn(lsn);
        }
        latch.release();
    }

    /**
     * Removes the segment through the base class while holding the monitor, so no chain walk or
     * edit runs at the same time.
     */
    @Override
    synchronized void doRelease(TransactionSession ks, boolean reposition, boolean doFileFinish, boolean doFreePages, boolean redo) {
        removeSegment(ks, reposition, doFileFinish, doFreePages, redo);
    }


    /**
     * Marks the segment detached through the base class while holding the monitor.
     */
    @Override
    synchronized void doDetach(boolean doFreePages, boolean redo) {
        markDetached(doFreePages, redo);
    }

    /**
     * Non-data pages are counted the same as free pages.
     */
    @Override
    long getNonDataPageCount() {
        return getFreePageCount();
    }

    /**
     * Counts pages that could be handed out now: each allocation page in the chain, since
     * takeFreePage returns one once it has no usable entries, plus each live entry whose LSN is
     * nonzero and below the reuse threshold. Example: two allocation pages, the first holding
     * three entries of which two are reusable and the second holding none, give 1 + 2 + 1 = 4. A
     * read-only server reports 0 without reading any page.
     */
    @Override
    synchronized long getFreePageCount() {
        long freePages = 0L;

        FederationServer s = getServer();
        if (s.isReadOnly()) {
            return 0L;
        }
        long minUndoLsn = isTemporary() ? (s.getLastCheckpointLSN()) : (s.getGloballyOldestUndoLSN());
        BufferPool bufferPool = s.getBufferPool();

        long superPageId = this.getSuperPageId();
        CachedPage superPageFetch = bufferPool.getPage(s, superPageId);
        byte[] superPageData = superPageFetch.getData();
        long firstAllocId = Page.unpack7(superPageData, SUPER_FIRST_OFFSET);
        long adminPageOffset = firstAllocId;
        while (true) {
            if (adminPageOffset != superPageId) {
                freePages += 1;

                CachedPage adminPageFetch = bufferPool.getPage(s, adminPageOffset);
                byte[] adminPageData = adminPageFetch.getData();
                verifyOwner(adminPageData);
                int startOfList = Page.readUnsignedShort(adminPageData, FIRST_OUTER_OFFSET);
                int endOfList = Page.readUnsignedShort(adminPageData, LAST_OUTER_OFFSET);
                int itemOffset = startOfList;
                while (itemOffset < endOfList) {
                    long undoLsn = Page.readLong(adminPageData, itemOffset);
                    if (undoLsn != 0L && undoLsn < minUndoLsn) {
                        freePages += 1;
                    }
                    itemOffset += ITEM_SIZE;
                }
                adminPageOffset = Page.unpack7(adminPageData, NEXT_ADMIN_OFFSET);
            } else {
                break;
            }
        }

        return freePages;
    }


    /**
     * Clears bits in a bitmap indexed by offset in file: one bit for every allocation page and one
     * for every reusable entry's page. The asserts expect each such page to lie in thisFileNumber
     * and its bit to be set beforehand.
     */
    @Override
    synchronized void markPages(BitSet allocatedPages, int thisFileNumber) {
        assert (!isTemporary());
        FederationServer s = getServer();
        long minUndoLsn = s.getGloballyOldestUndoLSN();
        BufferPool bufferPool = s.getBufferPool();

        long superPageId = this.getSuperPageId();
        CachedPage superPageFetch = bufferPool.getPage(s, superPageId);
        byte[] superPageData = superPageFetch.getData();
        long firstAllocId = Page.unpack7(superPageData, SUPER_FIRST_OFFSET);
        long adminPageOffset = firstAllocId;
        while (true) {
            if (adminPageOffset != superPageId) {
                assert (Server.getFileNumber(adminPageOffset) == thisFileNumber);
                int bitNumber = (int) FederationServer.getOffsetInFile(adminPageOffset);
                assert (allocatedPages.get(bitNumber)) : Long.toHexString(adminPageOffset);
                allocatedPages.clear(bitNumber);

                CachedPage adminPageFetch = bufferPool.getPage(s, adminPageOffset);
                byte[] adminPageData = adminPageFetch.getData();
                verifyOwner(adminPageData);
                int startOfList = Page.readUnsignedShort(adminPageData, FIRST_OUTER_OFFSET);
                int endOfList = Page.readUnsignedShort(adminPageData, LAST_OUTER_OFFSET);
                int itemOffset = startOfList;
                while (itemOffset < endOfList) {
                    long undoLsn = Page.readLong(adminPageData, itemOffset);
                    if (undoLsn != 0L && undoLsn < minUndoLsn) {
                        long itemPageId = Page.unpack7(adminPageData, itemOffset + PAGE_ID_OFFSET);
                        assert (Server.getFileNumber(itemPageId) == thisFileNumber);
                        bitNumber = (int) FederationServer.getOffsetInFile(itemPageId);
                        assert (allocatedPages.get(bitNumber)) : ("allocId = " + Long.toHexString(adminPageOffset) + " start = " + Integer.toHexString(itemOffset) + " pageid = " + Long.toHexString(itemPageId));
                        allocatedPages.clear(bitNumber);
                    }
                    itemOffset += ITEM_SIZE;
                }
                adminPageOffset = Page.unpack7(adminPageData, NEXT_ADMIN_OFFSET);
            } else {
                break;
            }
        }
    }

    @Override
    public void writeSegmentData() {
    }


    /**
     * Registers, under one owner name, the header page of each data file and then each allocation
     * page of the chain. Page ids listed in entries are left to addPagesToSession.
     */
    @Override
    void addPagesTo(BasicPagesList pagesList, final TransactionSession ks) {
        final String ownerName = getOwnerName();
        for (SegmentFile segmentFile : getDataFiles()) {
            StoredObject.checkAndSetDbPagesList(pagesList, segmentFile.getHeaderId(), ownerName, ks);
        }

        forEachPage(pagesList, new PageTask() {
            @Override
            void runIfEnabled(long pageid, byte[] data, Object userData) {
                StoredObject.checkAndSetDbPagesList((BasicPagesList) userData, pageid, ownerName, ks);
            }
        });
    }


    /**
     * Owner label used when registering pages, built from the segment id.
     */
    private String getOwnerName() {
        return "queue segment id='" + getId() + "'";
    }

    /**
     * Registers every page id stored between the cursors of each allocation page, whatever its
     * LSN. This includes zeroed entries and entries not yet reusable.
     */
    @Override
    void addPagesToSession(BasicPagesList pl, final Session s) {
        forEachPage(pl, new PageTask() {
            @Override
            void runIfEnabled(long pageid, byte[] data, Object userData) {
                int startOfList = Page.readUnsignedShort(data, FIRST_OUTER_OFFSET);
                int endOfList = Page.readUnsignedShort(data, LAST_OUTER_OFFSET);
                int itemOffset = startOfList;
                while (itemOffset < endOfList) {
                    long itemPageId = Page.unpack7(data, itemOffset + PAGE_ID_OFFSET);
                    StoredObject.checkAndSetDbPagesList((BasicPagesList) userData, itemPageId, QueueSegment.this.getOwnerName(), s);

                    itemOffset += ITEM_SIZE;
                }
            }
        });
    }

    /**
     * Reports whether findPageId appears in any live entry; allocation pages themselves are not
     * matched. The flag lives in a PageRef passed as user data so the anonymous task can set it. A
     * match ends the scan of that one page only.
     */
    @Override
    boolean containsPage(long findPageId) {
        final PageRef pair = new PageRef(findPageId, false);
        forEachPage(pair, new PageTask() {
            @Override
            void runIfEnabled(long adminPage, byte[] adminPageData, Object userData) {
                PageRef pair = (PageRef) userData;
                int startOfList = Page.readUnsignedShort(adminPageData, FIRST_OUTER_OFFSET);
                int endOfList = Page.readUnsignedShort(adminPageData, LAST_OUTER_OFFSET);
                int itemOffset = startOfList;
                while (itemOffset < endOfList) {
                    long itemPageId = Page.unpack7(adminPageData, itemOffset + PAGE_ID_OFFSET);
                    if (itemPageId == pair.pageId) {
                        pair.exists = true;
                        return;
                    }
                    itemOffset += ITEM_SIZE;
                }
            }
        });
        return pair.exists;
    }

    /**
     * Walks the chain from the head under the monitor, passing each allocation page's id and data
     * to the task. It stops on reaching the super page id and does not call verifyOwner.
     */
    private void forEachPage(Object userData, PageTask pageTask) {
        FederationServer server = getServer();
        synchronized (this) {
            long superPageId = this.getSuperPageId();
            CachedPage superPageFetch = server.getBufferPool().getPage(server, superPageId);
            byte[] superPageData = superPageFetch.getData();
            long firstAllocId = Page.unpack7(superPageData, SUPER_FIRST_OFFSET);
            long adminPageOffset = firstAllocId;
            while (true) {
                if (adminPageOffset != superPageId) {
                    CachedPage adminPageFetch = server.getBufferPool().getPage(server, adminPageOffset);
                    byte[] adminPageData = adminPageFetch.getData();
                    pageTask.runIfEnabled(adminPageOffset, adminPageData, userData);
                    adminPageOffset = Page.unpack7(adminPageData, NEXT_ADMIN_OFFSET);
                } else {
                    break;
                }
            }
        }
    }

    // Allocation pages must record an owner that lies at the start of a file.
    private static void verifyOwner(byte[] allocPage) {
        // Called before an allocation page is read or changed, except in forEachPage and
        // verifyPage. verifyPage checks the same rule itself and reports a failure instead of
        // throwing.
        long alOwner = Page.unpack7(allocPage, FIRST_ADMIN_OFFSET);
        long wouldBeOffset = FederationServer.getOffsetInFile(alOwner);
        if (wouldBeOffset != 0L) {
            throw new MinetraException(2, "Expected allocation page owner at start of file, found " + Long.toHexString(alOwner));
        }
    }


    /**
     * Writes a consistency report for the chain and returns whether it passed. It checks that the
     * super page starts a file and that the first and last slots are both, or neither, the super
     * page. For each allocation page it checks the owner, the cursors and each live entry's LSN,
     * and that the page whose next pointer returns to the super page is the recorded tail. The
     * first failure prints a message and returns false, and any exception is reported the same
     * way.
     */
    @Override
    boolean verifyPage(TransactionSession ks, ReportPrinter pw) {
        pw.printBanner("Queue segment id=" + getId() + ", dbid=" + ks.getDatabase().getName() + " consistency report.");
        int currentLogicalPageSize;

        try {
            FederationServer server = ks.getServer();
            currentLogicalPageSize = server.getPageSize();

            synchronized (this) {
                long superPageId = this.getSuperPageId();

                long superPageOffset = FederationServer.getOffsetInFile(superPageId);
                if (superPageOffset != 0L) {
                    pw.println("Corrupted super block identifier : " + Long.toHexString(superPageId));
                    pw.printFailed();
                    return false;
                }

                CachedPage superPageFetch = ks.getBufferPool().getPage(server, superPageId);
                byte[] superPageData = superPageFetch.getData();
                long firstAllocId = Page.unpack7(superPageData, SUPER_FIRST_OFFSET);
                long lastAllocId = Page.unpack7(superPageData, SUPER_LAST_OFFSET);
                // Exactly one slot pointing at the super page is inconsistent; both pointing there
                // means an empty, consistent chain.
                if (firstAllocId == superPageId || lastAllocId == superPageId) {
                    if (firstAllocId == superPageId && lastAllocId == superPageId) {
                        pw.printConsistent("queue segment");
                        return true;
                    }
                    pw.println("Superblock data corrupted.");
                    pw.println("Both first and last allocation pages should point to superblock.");
                    pw.println("firstAllocId=" + Long.toHexString(firstAllocId) + " lastAllocId=" + Long.toHexString(lastAllocId) + " superblock id=" + Long.toHexString(superPageId));
                    pw.printFailed();

                    return false;
                }

                long adminPageOffset = firstAllocId;

                while (true) {
                    CachedPage adminPageFetch = ks.getBufferPool().getPage(server, adminPageOffset);
                    byte[] adminPageData = adminPageFetch.getData();

                    long adminPageOwner = Page.unpack7(adminPageData, FIRST_ADMIN_OFFSET);
                    long wouldBeOffset = FederationServer.getOffsetInFile(adminPageOwner);
                    if (wouldBeOffset != 0L) {
                        pw.println("Corrupted allocation page owner : " + Long.toHexString(adminPageOwner));
                        pw.printFailed();
                        return false;
                    }

                    int startOfList = Page.readUnsignedShort(adminPageData, FIRST_OUTER_OFFSET);
                    int endOfList = Page.readUnsignedShort(adminPageData, LAST_OUTER_OFFSET);
                    // A start cursor past the end cursor is rejected before the range checks.
                    if (startOfList > endOfList) {
                        pw.println("Corrupted allocation page id=" + Long.toHexString(adminPageOffset));
                        pw.println("The page looks like empty : allocOffset = " + Integer.toHexString(startOfList) + " freeOffset = " + Integer.toHexString(endOfList));
                        pw.printFailed();

                        return false;
                    }
                    // The start cursor must lie in [37, pageSize - 15], or equal the end cursor on a
                    // fully consumed page, and the end cursor in [37, pageSize).
                    if ((startOfList < FIRST_ITEM_OFFSET) || (startOfList != endOfList && startOfList > currentLogicalPageSize - ALLOC_LSN_OFFSET) || (endOfList < FIRST_ITEM_OFFSET) || (endOfList >= currentLogicalPageSize)) {
                        pw.println("Corrupted allocation page id=" + Long.toHexString(adminPageOffset));
                        pw.println("allocOffset: " + Integer.toHexString(startOfList) + " or freeOffset: " + Integer.toHexString(endOfList) + " values are corrupted");
                        pw.printFailed();
                        return false;
                    }

                    int itemOffset = startOfList;
                    while (itemOffset < endOfList) {
                        long freePageLSN = Page.readLong(adminPageData, itemOffset);
                        // Only live entries between the cursors are checked. The log manager
                        // judges each LSN, told whether the segment is temporary.
                        if (!server.getLogManager().isLsnValid(freePageLSN, isTemporary())) {
                            pw.println("Corrupted LSN value : " + Long.toHexString(freePageLSN) + " of free page structure");
                            pw.printFailed();
                            return false;
                        }

                        itemOffset += ITEM_SIZE;
                    }

                    long oldAdminPageOffset = adminPageOffset;
                    adminPageOffset = Page.unpack7(adminPageData, NEXT_ADMIN_OFFSET);
                    // The walk ends on the page whose next pointer is the super page, and that
                    // page must be the one recorded in the last slot.
                    if (adminPageOffset == superPageId) {
                        if (oldAdminPageOffset != lastAllocId) {
                            pw.println("Corrupted super block id =" + Long.toHexString(superPageId) + "last admin page is corrupted, id=" + Long.toHexString(lastAllocId));
                            pw.printFailed();

                            return false;
                        }
                        break;
                    }

                }
            }

            pw.printConsistent("queue segment");

            return true;
        } catch (Exception e) {
            pw.println("exception occured during queue segment administration space consistency check : " + e.toString());
            pw.printFailed();

            return false;
        }
    }

    /**
     * Damages the segment's pages for the given condition while holding the monitor and a write
     * latch on the super page. Changes go straight into page data, with no log record or new page
     * LSN. Each known condition returns after its change, and an unrecognised one raises
     * MinetraException with code 2.
     */
    @Override
    void corruptOther(TransactionSession ks, SegmentCorruptionType condition) {

        if (condition == SegmentCorruptionType.CORRUPT_NOTHING) {
            return;
        }

        FederationServer server = ks.getServer();
        synchronized (this) {
            long superPageId = this.getSuperPageId();
            LatchTable.Latch superPageLatch = server.getLatchTable().acquireWrite(superPageId);
            boolean superPageLatchReleased = false;
            try {

                CachedPage superPageFetch = ks.getBufferPool().readPage(server, superPageId);
                byte[] superPageData = superPageFetch.getData();

                long firstAllocId = Page.unpack7(superPageData, SUPER_FIRST_OFFSET);
                if (condition == SegmentCorruptionType.CORRUPT_SUPERBLOCK) {
                    fillSuperPage(superPageData);
                    return;
                }

                if (condition == SegmentCorruptionType.CORRUPT_SUPER_FIRST_PAGE) {
                    Page.pack7(superPageData, SUPER_FIRST_OFFSET, -1L);
                    return;
                }

                if (condition == SegmentCorruptionType.CORRUPT_SUPER_LAST_PAGE) {
                    Page.pack7(superPageData, SUPER_LAST_OFFSET, -1L);
                    return;
                }

                // Needs a non-empty chain. The owner of the head allocation page is overwritten,
                // and verifyOwner and verifyPage then reject that page.
                if (condition == SegmentCorruptionType.CORRUPT_ADMIN_PAGE_OWNER) {
                    checkAdminPagesExist(firstAllocId, superPageId);
                    LatchTable.Latch allocPageLatch = server.getLatchTable().acquireWrite(firstAllocId);
                    try {
                        CachedPage adminPageFetch = ks.getBufferPool().readPage(server, firstAllocId);
                        byte[] adminPageData = adminPageFetch.getData();

                        Page.pack7(adminPageData, FIRST_ADMIN_OFFSET, -1L);
                        return;
                    } finally {
                        allocPageLatch.release();
                    }
                }

                // The super page latch is released first, and the flag stops the finally block
                // from releasing it again. Then one page is taken through allocateExtent and the
                // result is discarded.
                if (condition == SegmentCorruptionType.LEAK_FREE_PAGE) {
                    superPageLatch.release();
                    superPageLatchReleased = true;
                    allocateExtent(ks, 1, 1);
                    return;
                }

                throw new MinetraException(2, "Unknown corruption type given for queue segment");

            } finally {
                if (!superPageLatchReleased) {
                    superPageLatch.release();
                }
            }

        }
    }

    /**
     * Raises MinetraException with code 2 when the chain is empty, since there is then no
     * allocation page to corrupt.
     */
    private void checkAdminPagesExist(long firstAllocId, long superPageId) {
        if (firstAllocId == superPageId) {
            throw new MinetraException(2, "There is no admin pages. Cannot corrupt not existing page.");
        }

    }
}
