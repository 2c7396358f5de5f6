package com.minetra.kernel;

import com.minetra.core.StoredObject;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.error.MinetraException;
import com.minetra.util.ReportPrinter;
import com.minetra.xDB_10_5_11.ExtentAllocLogRecord;
import com.minetra.xDB_10_5_11.PageAllocLogRecord;
import com.minetra.xDB_10_5_11.PageAllocationLog;
import com.minetra.xDB_10_5_11.AllocBitmapLog;
import com.minetra.xDB_10_5_11.SegmentAllocLogRecord;
import com.minetra.xDB_10_5_11.SpaceAllocLog;

import java.util.BitSet;

/**
 * QueueSegment is implementation of Segment which keeps its free pages in
 * a chain of allocation pages linked from the super block.
 * Each allocation page holds free entries (lsn, page id) that are handed
 * out in the order in which they were added.
 */
public final class QueueSegment extends Segment {

    // Super block: first and last allocation page of the chain
    private final static int FIRST_ALLOC_OFFSET = 49;
    private final static int LAST_ALLOC_OFFSET = 56;
    /**
     * Bytes this class uses in the super block end here, since 49 + 7 + 7 = 63, and getSuperOffset
     * reports this value.
     */
    private final static int SUPER_END_OFFSET = 63;
    // Allocation page: owner, first used entry, first free entry, next allocation page
    private final static int OWNER_OFFSET = 19;
    /**
     * The owner id fills bytes 19 to 25, so the two unsigned-short offsets sit at 26 and 28 and
     * the 7-byte next pointer at 30, ending at 37 where entries begin.
     */
    private final static int ALLOC_START_OFFSET = 26;
    private final static int ALLOC_FREE_OFFSET = 28;
    private final static int NEXT_ALLOC_OFFSET = 30;
    // First free entry; each entry is an 8 byte lsn followed by a 7 byte page id
    private final static int FIRST_DATA_OFFSET = 37;

    /**
     * Creates queue segment or opens existing
     */
    QueueSegment(String nodeName, Database2 db, String segId, boolean temp,
                 int segmentVersion, MinetraSegmentIf.SegmentState segmentState, MinetraSegmentIf.SegmentUsage usage,
                 boolean usable, boolean reserved) {
        super(nodeName, db, segId, temp, segmentVersion, segmentState, usage, usable,
                reserved);
    }

    @Override
    void writeSuperPageTo(long superId, byte[] superData,
                          long segmObjPageid) {
        // An empty queue: first and last allocation page point to the super block itself
        Page.pack7(superData, FIRST_ALLOC_OFFSET, superId);
        Page.pack7(superData, LAST_ALLOC_OFFSET, superId);
    }

    @Override
    int getSuperOffset() {
        return SUPER_END_OFFSET;
    }

    @Override
    long findFreePage(TransactionSession session) {
        // Yields 0 when no entry is reusable yet; otherwise a page id from the queue head or an
        // emptied allocation page, as popFreePage decides.
        return popFreePage(session);
    }

    @Override
    Extent findExtent(TransactionSession session, int desiredSize, int maxSize) {
        // Queue segments hand out one page at a time, so desiredSize and maxSize do not change the
        // extent length, and a 0 from popFreePage becomes null.
        long newPageNo = popFreePage(session);
        if (newPageNo == 0) {
            return null;
        }
        checkNotHeaderPage(newPageNo);
        return new Segment.Extent(newPageNo, 1);
    }

    /**
     * Returns 0 when the chain is empty or the head entry is still too recent, the head entry's
     * page id when its lsn is below the undo bound, or the first allocation page itself once it
     * has nothing left to take.
     */
    private long popFreePage(TransactionSession session) {
        LocalServer server = session.getServer();
        long retPageNo;
        long firstAllocPageno;
        long lsn = 0;

        // Segment super block
        synchronized (this) {
            long superPageno = getSuperPageId();
            CachedPage superPage = session.getBufferPool()
                    .getPage(server, superPageno, session.getContext());
            byte superData[] = superPage.acquireData();
            // A first pointer equal to the super block id means the queue has no allocation pages,
            // so nothing can be handed out.
            firstAllocPageno = Page.readLong7(superData, FIRST_ALLOC_OFFSET);
            if (firstAllocPageno == superPageno) {
                return 0;
            }
            // First allocation page
            CachedPage allocPage = session.getBufferPool()
                    .getPage(server, firstAllocPageno, session.getContext());
            byte allocData[] = allocPage.acquireData();
            checkAllocOwner(allocData);
            // Entries lie between the start offset, the next one to hand out, and the free offset,
            // the next one to write; for example start 37 and free 67 hold two entries, at 37 and
            // 52.
            int allocOffset = Page.readUnsignedShort(allocData, ALLOC_START_OFFSET);
            int freeOffset = Page.readUnsignedShort(allocData, ALLOC_FREE_OFFSET);

            // The loop stops at the first non-zero entry: either that entry is handed out or, if
            // too recent, the method returns 0 without looking at later entries, keeping the order
            // first in, first out.
            while (allocOffset < freeOffset) {
                long lsnFromTxId = Page.readLong(allocData, allocOffset);
                // A zero lsn marks an entry released by logPagesFreed or redoReleaseFreeEntry; its
                // page is passed over and the scan moves 15 bytes on.
                if (lsnFromTxId == 0) {
                    allocOffset += 8 + 7;
                    continue;
                }

                // Temporary segments compare with the server's minimum undo lsn and the rest with
                // the globally oldest undo lsn; only an entry strictly older than this bound is
                // reused.
                long minUndoLSN = isTemporary() ?
                        server.getMinUndoLsn() :
                        server.getGloballyOldestUndoLSN();
                if (lsnFromTxId < minUndoLSN) {
                    // Continuing the example, the page id is read at 37 + 8 = 45 and the new start
                    // becomes 52, which is the offset logged and written back.
                    retPageNo = Page.readLong7(allocData, allocOffset + 8);
                    allocOffset += 8 + 7;
                    // Update page before free entry
                    LatchTable.Latch latch = server.getLatchTable().acquireWrite(firstAllocPageno);
                    // The page is fetched again through readPage once the write latch is held, and
                    // the new start offset is written into that copy.
                    allocPage = session.getBufferPool()
                            .readPage(server, firstAllocPageno, session.getContext());
                    if (!isTemporary()) {
                        // We don't have to log for temporary segments
                        lsn = ExtentAllocLogRecord.logExtentAlloc(session,
                                retPageNo, firstAllocPageno,
                                allocOffset);
                    }
                    allocData = allocPage.acquireData();
                    checkAllocOwner(allocData);
                    Page.writeShort(allocData, ALLOC_START_OFFSET, allocOffset);
                    // For temporary segments no record is written and lsn stays 0, so the page is
                    // stamped with 0.
                    allocPage.writeLsn(lsn);
                    latch.release();
                    return retPageNo;
                } else {
                    // The free entry may still be needed for undo
                    return 0;
                }
            }

            // No free pages at the first admin page
            long nextAllocPageno = Page.readLong7(allocData, NEXT_ALLOC_OFFSET);
            // Remove an empty allocation page
            LatchTable.Latch latch = server.getLatchTable()
                    .acquireWrite(superPageno);
            // Reaching here means the first allocation page has no entry to hand out, so it is
            // unlinked by pointing the super block at its next page and then returned itself as
            // the free page.
            superPage = session.getBufferPool()
                    .readPage(server, superPageno, session.getContext());
            if (!isTemporary()) {
                // We don't have to log for temporary segments
                lsn = SegmentAllocLogRecord.logSegmentAlloc(session,
                        firstAllocPageno,
                        superPageno, nextAllocPageno);
            }
            superData = superPage.acquireData();
            Page.pack7(superData, FIRST_ALLOC_OFFSET, nextAllocPageno);
            // A next pointer equal to the super block means the removed page was the only one, so
            // the last pointer is reset too and the queue becomes empty.
            if (nextAllocPageno == superPageno) {// the last allocation page will be removed
                Page.pack7(superData, LAST_ALLOC_OFFSET, nextAllocPageno);
            }
            superPage.writeLsn(lsn);
            latch.release();
        }
        // The log is flushed up to the unlink record after the monitor is released and before the
        // page id is returned to the caller.
        if (!isTemporary()) {
            getServer().getLogManager().flushToLSN(lsn);
        }
        return firstAllocPageno;
    }

    @Override
    public void logPagesAllocated(TransactionSession session, long firstPage, int numPages,
                                  long prevLSN) {
        // For numPages = 3 and firstPage = 100, pages 100 and 101 get ordinary entries through
        // markPagesAllocated, then firstPage becomes 102 and that page is added with the undo flag
        // and prevLSN.
        int earlierPages = numPages - 1;
        if (earlierPages > 0) {
            markPagesAllocated(session, firstPage, earlierPages);
        }
        firstPage += earlierPages;
        // Add the last page to the allocation space as part of undo
        addFreePage(session, firstPage, prevLSN, true);
    }

    public static void redoPopFreePage(TransactionSession session, long lsn, long allocPageno,
                                       int currentEntryOffset) {
        LocalServer server = session.getServer();
        CachedPage allocPage = server.getBufferPool()
                .getPage(server, allocPageno, session.getContext());
        // The page lsn is checked here before any write latch is taken, unlike the other redo
        // methods, which latch first.
        long pageLsn = allocPage.getLsn();
        // Log with this lsn already redone
        if (lsn <= pageLsn || pageLsn == 0) {
            return;
        }
        byte allocData[] = allocPage.acquireData();
        checkAllocOwner(allocData);
        // The offset passed in is the start after the pop, as popFreePage logs it, so the entry
        // that was taken sits 15 bytes earlier; its lsn goes to awaitUndoLSN before the start
        // offset is advanced.
        int prevEntryOffset = currentEntryOffset - (8 + 7);
        long previousTxid = Page.readLong(allocData, prevEntryOffset);
        server.awaitUndoLSN(previousTxid);

        // Update page before free entry
        LatchTable.Latch latch = server.getLatchTable().acquireWrite(allocPageno);
        allocPage = server.getBufferPool().getPageForUpdate(server, allocPageno, lsn, session.getContext());
        allocData = allocPage.acquireData();
        checkAllocOwner(allocData);
        Page.writeShort(allocData, ALLOC_START_OFFSET, currentEntryOffset);
        allocPage.writeLsn(lsn);
        latch.release();
    }

    public static void redoSetFirstAllocPage(TransactionSession session, long lsn,
                                             long superPageno, long firstAllocPageno) {
        // Replays the unlink step of popFreePage: the super block's first pointer moves to the
        // given page, and when that page is the super block itself the last pointer is reset too,
        // leaving the queue empty.
        LocalServer server = session.getServer();
        LatchTable.Latch latch = server.getLatchTable().acquireWrite(superPageno);
        CachedPage superPage = session.getBufferPool().getPage(server, superPageno, session.getContext());
        long pageLsn = superPage.getLsn();
        // The super block must already carry an lsn; a record at or below it was applied earlier
        // and is skipped.
        assert pageLsn != 0;
        if (lsn <= pageLsn) {
            latch.release();
            return;
        }
        superPage = session.getBufferPool().getPageForUpdate(server, superPageno, lsn, session.getContext());
        byte superData[] = superPage.acquireData();
        // New head of alloc pages:
        Page.pack7(superData, FIRST_ALLOC_OFFSET,
                firstAllocPageno);
        if (firstAllocPageno == superPageno) {
            Page.pack7(superData, LAST_ALLOC_OFFSET,
                    firstAllocPageno);
        }
        superPage.writeLsn(lsn);
        latch.release();
    }

    /**
     * Replays an entry written by addFreePage; the lsn check and the write happen in
     * writeFreeEntry.
     */
    public static void redoWriteFreeEntry(TransactionSession session, long lsn, long pageno, long allocPageno, int currentFreeEntryOffset) {
        writeFreeEntry(session, lsn, pageno, allocPageno, currentFreeEntryOffset);
    }

    private synchronized void appendNewAllocPage(TransactionSession session, long newAllocPageTo, long prevLSN) {
        // Latches are taken in the order new page, old last page, super block, and the single log
        // record's lsn stamps all three changed pages.
        long superPageno = getSuperPageId();
        LocalServer server = session.getServer();
        CachedPage superPage = session.getBufferPool()
                .getPage(server, superPageno, session.getContext());
        byte suprerData[] = superPage.acquireData();
        long lastAllocPageno = Page.readLong7(suprerData, LAST_ALLOC_OFFSET);

        LatchTable latchTable = server.getLatchTable();
        LatchTable.Latch latch = latchTable
                .acquireWrite(newAllocPageTo);
        CachedPage newAllocPage = session.getBufferPool()
                .getPageWithUpdateFlag(server, newAllocPageTo, true, session.getContext());
        CachedPage lastAllocPage = null;
        LatchTable.Latch latch0 = null;
        // When the queue already has pages, the old last page is latched and read too, so its next
        // pointer can be switched to the new page below.
        if (lastAllocPageno != superPageno) {
            // Lock the current last allocation page
            latch0 = latchTable
                    .acquireWrite(lastAllocPageno);
            lastAllocPage = session.getBufferPool()
                    .readPage(server, lastAllocPageno, session.getContext());
        }

        // The super block latch is taken last and released last, after both allocation pages are
        // done.
        LatchTable.Latch superLatch = latchTable.acquireWrite(superPageno);
        superPage = session.getBufferPool()
                .readPage(server, superPageno, session.getContext());
        // Should only be logged if the segment is not temporary
        long lsn = 0;
        if (!isTemporary()) {
            // addFreePage passes its lsnFromTxId here as prevLSN; temporary segments log nothing
            // and stamp 0.
            lsn = SpaceAllocLog.logSpaceAlloc(session,
                    newAllocPageTo,
                    superPageno, lastAllocPageno, prevLSN);
        }
        byte newAllocData[] = newAllocPage.acquireData();
        // Set the first free slot to be one behind the admin page header
        Page.pack7(newAllocData, OWNER_OFFSET,
                superPageno);
        // Start and free offsets both equal 37, so the new page holds no entries until addFreePage
        // writes one.
        Page.writeShort(newAllocData,
                ALLOC_START_OFFSET, FIRST_DATA_OFFSET);
        Page.writeShort(newAllocData,
                ALLOC_FREE_OFFSET, FIRST_DATA_OFFSET);
        // The new page is the end of the chain, so it links back to the super block
        Page.pack7(newAllocData, NEXT_ALLOC_OFFSET,
                superPageno);
        newAllocPage.writeLsn(lsn);
        latch.release();
        // When the queue was empty there is no old last page to relink; the super block's first
        // pointer is set to the new page instead.
        if (lastAllocPageno != superPageno) {
            byte[] lastAllocData = lastAllocPage.acquireData();
            checkAllocOwner(lastAllocData);
            // Update the old last page
            Page
                    .pack7(
                            lastAllocData,
                            NEXT_ALLOC_OFFSET,
                            newAllocPageTo);
            lastAllocPage.writeLsn(lsn);
            latch0.release();
        }
        suprerData = superPage.acquireData();
        if (lastAllocPageno == superPageno) {// empty queue
            // Update the superBlock first admin page pointer
            Page.pack7(suprerData, FIRST_ALLOC_OFFSET,
                    newAllocPageTo);
        }
        // Set the last page pointer to be new page
        Page.pack7(suprerData, LAST_ALLOC_OFFSET,
                newAllocPageTo);
        superPage.writeLsn(lsn);
        superLatch.release();
    }

    private void addFreePage(TransactionSession session, long pageno,
                             long lsnFromTxId, boolean undo) {
        // Adds pageno as an entry at the last allocation page's free offset; the undo flag chooses
        // which record type is logged and may be set only for non-temporary segments.
        LocalServer server = session.getServer();

        // Loops until the last allocation page has room, appending a new one if needed
        while (true) {
            synchronized (this) {
                long superPageno = getSuperPageId();
                CachedPage superPage = session.getBufferPool()
                        .getPage(server, superPageno, session.getContext());
                byte superData[] = superPage.acquireData();

                long lastAllocPageno = Page
                        .readLong7(superData, LAST_ALLOC_OFFSET);

                CachedPage lastAllocPage;
                if (lastAllocPageno != superPageno) { // Has at least one allocation page
                    lastAllocPage = session.getBufferPool()
                            .getPage(server, lastAllocPageno, session.getContext());
                    byte lastAllocData[] = lastAllocPage.acquireData();
                    checkAllocOwner(lastAllocData);
                    // Check if it is not full
                    int lastAllocFreeOffset = Page.readUnsignedShort(lastAllocData,
                            ALLOC_FREE_OFFSET);
                    // An entry fits when its 15 bytes end within the page array; for a 4096-byte
                    // array the last entry can start at 4081, and a free offset of 4082 sends the
                    // method on to append a new page.
                    if (lastAllocFreeOffset + 8 + 7 <= lastAllocData.length) {
                        long pagelsn;
                        // The stored entry lsn is the transaction id for temporary segments and
                        // the session's last lsn otherwise; lsnFromTxId only reaches the log
                        // record and appendNewAllocPage.
                        if (isTemporary()) {
                            pagelsn = session.getTransactionId();
                        } else {
                            pagelsn = session.getLastLsn();
                        }

                        // Update page before free entry
                        LatchTable.Latch latch = server.getLatchTable()
                                .acquireWrite(lastAllocPageno);
                        lastAllocPage = session.getBufferPool()
                                .readPage(server, lastAllocPageno, session.getContext());

                        long lsn = 0;
                        // Will not log for temporary segments
                        if (undo) {
                            assert !isTemporary();
                            lsn = PageAllocLogRecord.logPageAlloc(session,
                                    pageno,
                                    lastAllocPageno, lastAllocFreeOffset,
                                    pagelsn, lsnFromTxId);
                        } else {
                            if (isTemporary()) {
                                lsn = 0;
                            } else {
                                lsn = PageAllocationLog.logPageAllocation(
                                        session,
                                        pageno,
                                        lastAllocPageno,
                                        lastAllocFreeOffset,
                                        pagelsn, lsnFromTxId);
                            }
                        }

                        lastAllocData = lastAllocPage.acquireData();
                        checkAllocOwner(lastAllocData);
                        // The lsn goes first and the page id at offset + 8, then the free offset
                        // moves on by 15, matching the layout popFreePage and the scanners read.
                        Page.writeLong(lastAllocData,
                                lastAllocFreeOffset, pagelsn);
                        Page.pack7(lastAllocData,
                                lastAllocFreeOffset + 8, pageno);
                        Page.writeShort(lastAllocData, ALLOC_FREE_OFFSET,
                                lastAllocFreeOffset
                                        + 8 + 7);

                        lastAllocPage.writeLsn(lsn);
                        latch.release();
                        return;
                    }
                }
            }
            // Make a new allocation page:
            // First make a free page
            long newAllocPageTo = allocatePage(session);
            appendNewAllocPage(session, newAllocPageTo, lsnFromTxId);
        }
    }

    @Override
    void markPagesAllocated(TransactionSession session, long pageno, int l) {
        // Each of the l consecutive pages from pageno gets its own entry, all stamped with the
        // session's current last lsn and logged without the undo flag; an l of 0 or less adds
        // nothing.
        for (int i = 0; i < l; i++) {
            addFreePage(session, pageno + i, session.getLastLsn(), false);
        }
    }

    @Override
    public synchronized void logPagesFreed(TransactionSession session, long allocPageno,
                                              int currentEntryOffset, long prevLSN) {
        assert !isTemporary();
        LocalServer server = session.getServer();

        // Zeroing the entry's lsn releases it in place: the offsets stay put, and popFreePage,
        // getPageCount and collectPageBits pass over zero entries.
        LatchTable.Latch latch = server.getLatchTable()
                .acquireWrite(allocPageno);
        CachedPage allocPage = session.getBufferPool()
                .readPage(server, allocPageno, session.getContext());

        // The record is written while the latch is held and before the page changes, and its lsn
        // then stamps the page.
        long lsn = AllocBitmapLog.logAllocBitmap(session, allocPageno,
                currentEntryOffset, prevLSN);

        byte allocData[] = allocPage.acquireData();
        checkAllocOwner(allocData);
        Page.writeLong(allocData, currentEntryOffset, 0);
        allocPage.writeLsn(lsn);
        latch.release();
    }

    public static void redoAppendNewAllocPage(TransactionSession session, long lsn, long pageid,
                                              long superId,
                                              long oldAlloc) {
        LocalServer server = session.getServer();
        LatchTable latchTable = server.getLatchTable();
        LatchTable.Latch latch = latchTable.acquireWrite(pageid);
        // The new page's header is rewritten without comparing lsns; the old last page and the
        // super block below are changed only when the record is newer than their page lsn.
        CachedPage newPage = session.getBufferPool().readPageWithRedo(server, pageid, lsn, session.getContext());
        byte newData[] = newPage.acquireData();
        Page.pack7(newData, OWNER_OFFSET, superId);
        // Set the first free slot to be one behind the admin page header
        Page.writeShort(newData, ALLOC_START_OFFSET, FIRST_DATA_OFFSET);
        Page.writeShort(newData, ALLOC_FREE_OFFSET, FIRST_DATA_OFFSET);
        // The new page links back to the super block
        Page.pack7(newData, NEXT_ALLOC_OFFSET, superId);
        newPage.writeLsn(lsn);
        latch.release();

        // oldAlloc equal to superId means the queue was empty when the page was appended, so no
        // old page is relinked and the super block's first pointer is set as well.
        if (oldAlloc != superId) {
            LatchTable.Latch oldLatch = latchTable.acquireWrite(oldAlloc);
            CachedPage allocPage = session.getBufferPool().getPage(server, oldAlloc, session.getContext());
            long pageLsn = allocPage.getLsn();
            if (lsn > pageLsn && pageLsn != 0) {
                allocPage = session.getBufferPool().getPageForUpdate(server, oldAlloc, lsn, session.getContext());
                byte allocData[] = allocPage.acquireData();
                checkAllocOwner(allocData);
                Page.pack7(allocData, NEXT_ALLOC_OFFSET, pageid);
                allocPage.writeLsn(lsn);
            }
            oldLatch.release();
        }

        LatchTable.Latch superLatch = latchTable.acquireWrite(superId);
        CachedPage superPage = session.getBufferPool().getPage(server, superId, session.getContext());
        long pageLsn = superPage.getLsn();
        assert pageLsn != 0;
        if (lsn > pageLsn) {
            superPage = session.getBufferPool().getPageForUpdate(server, superId, lsn, session.getContext());
            byte superData[] = superPage.acquireData();
            Page.pack7(superData, LAST_ALLOC_OFFSET, pageid);
            if (oldAlloc == superId) {
                Page.pack7(superData, FIRST_ALLOC_OFFSET, pageid);
            }
            superPage.writeLsn(lsn);
        }
        superLatch.release();
    }

    private static void writeFreeEntry(TransactionSession session,
                                       long lsn, long pageno, long allocPageno,
                                       int currentEntryOffset) {
        LocalServer server = session.getServer();
        LatchTable.Latch latch = server.getLatchTable().acquireWrite(allocPageno);
        CachedPage allocPage = session.getBufferPool().getPage(server, allocPageno, session.getContext());
        long pageLsn = allocPage.getLsn();
        // A page with lsn 0, or with an lsn at or past the record's, is left untouched.
        if (lsn <= pageLsn || pageLsn == 0) {
            latch.release();
            return;
        }
        allocPage = session.getBufferPool()
                .getPageForUpdate(server, allocPageno, lsn, session.getContext());
        byte allocData[] = allocPage.acquireData();
        checkAllocOwner(allocData);
        // Write free entry
        Page.writeLong(allocData, currentEntryOffset, session.getLastLsn());
        Page.pack7(allocData, currentEntryOffset + 8, pageno);
        // Update the free entry pointer
        Page.writeShort(allocData, ALLOC_FREE_OFFSET, currentEntryOffset + 8 + 7);
        allocPage.writeLsn(lsn);
        // Release locks
        latch.release();
    }

    /**
     * Undo writes the same entry as redo of addFreePage, going through writeFreeEntry with its lsn
     * check.
     */
    public static void undoPushFreePage(TransactionSession session, long lsn,
                                        long pageno,
                                        long allocPageno,
                                        int currentEntryOffset) {
        writeFreeEntry(session, lsn, pageno, allocPageno, currentEntryOffset);
    }

    public static void redoReleaseFreeEntry(TransactionSession session, long
            lsn, long
            allocPageno, int
                                                    currentEntryOffset) {
        //read header of associated allocation page
        //compare pageLsn with lsn. If less or equal, do nothing
        LocalServer server = session.getServer();
        LatchTable.Latch latch = server.getLatchTable()
                .acquireWrite(allocPageno);
        CachedPage allocPage = session.getBufferPool().getPage(server, allocPageno, session.getContext());

        long pageLSN = allocPage.getLsn();
        if (lsn <= pageLSN || pageLSN == 0) {
            latch.release();
            return;
        }

        // Replays logPagesFreed by zeroing the entry's lsn once the record is known to be newer;
        // start and free offsets are left as they are.
        allocPage = session.getBufferPool()
                .getPageForUpdate(server, allocPageno, lsn, session.getContext());
        byte[] allocData = allocPage.acquireData();
        checkAllocOwner(allocData);
        //make this entry free again
        Page.writeLong(allocData, currentEntryOffset, 0);

        allocPage.writeLsn(lsn);
        latch.release();
    }

    //Segment level flush

    @Override
    synchronized void doFlush(TransactionSession session, boolean force,
                              boolean reserve, boolean skipDataFiles, long recLSN, boolean forceBF) {
        flushWithCheck(session, force, reserve, skipDataFiles, recLSN,
                forceBF);
    }

    @Override
    synchronized void doDetach(boolean isDetachPoint, long recLSN,
                               String sessionContext) {
        detach(isDetachPoint, recLSN, sessionContext);
    }

    @Override
    long countUsedPages(boolean isSuperblockLatched, String sessionContext) {
        // isSuperblockLatched is not consulted; the result is exactly getPageCount.
        return getPageCount(sessionContext);
    }

    @Override
    synchronized long getPageCount(String sessionContext) {
        long pageCount = 0;
        LocalServer server = getServer();
        // A read-only server reports 0 without walking the chain.
        if (server.isReadOnly()) {
            return 0;
        }
        long minUndoLSN = isTemporary() ?
                server.getMinUndoLsn() :
                server.getGloballyOldestUndoLSN();
        BufferPool bufferPool = server.getBufferPool();

        long superPageNo = getSuperPageId();
        CachedPage superb =
                bufferPool.getPage(server, superPageNo, sessionContext);
        byte superb_image[] = superb.acquireData();
        long allocPid = Page.readLong7(superb_image,
                FIRST_ALLOC_OFFSET);
        // Each allocation page counts once, plus each entry whose lsn is non-zero and below the
        // undo bound; one page holding a zeroed, an old and a too-recent entry gives 2.
        while (allocPid != superPageNo) {
            ++pageCount;
            CachedPage alloc = bufferPool.getPage(server, allocPid, sessionContext);
            byte alloc_image[] = alloc.acquireData();
            checkAllocOwner(alloc_image);
            // freeOffset is read from the start field and firstFreeEntryOffset from the free
            // field, so the scan covers the entries still queued.
            int freeOffset = Page.readUnsignedShort(alloc_image,
                    ALLOC_START_OFFSET);
            int firstFreeEntryOffset = Page.readUnsignedShort(alloc_image, ALLOC_FREE_OFFSET);

            int freeEntryOffset = freeOffset;
            while (freeEntryOffset < firstFreeEntryOffset) {
                long lsn = Page.readLong(alloc_image, freeEntryOffset);
                if (lsn == 0) {
                    freeEntryOffset += (8 + 7);
                    continue;
                } else {
                    // Only entries older than the oldest undo lsn can be reused
                    if (lsn < minUndoLSN) {
                        ++pageCount;
                    }
                    freeEntryOffset += (8 + 7);
                }
            }

            allocPid = Page.readLong7(alloc_image, NEXT_ALLOC_OFFSET);
        }
        return pageCount;
    }

    @Override
    synchronized void collectPageBits(BitSet bits, int fileid, String sessionContext) {
        assert !isTemporary();
        LocalServer server = getServer();
        // Only non-temporary segments are walked, so the globally oldest undo lsn is the bound;
        // each allocation page and each reusable free page has the bit for its offset in the file
        // cleared, and the asserts require that bit to be set beforehand and the page to lie in
        // fileid.
        long minUndoLSN = server.getGloballyOldestUndoLSN();
        BufferPool bufferPool = server.getBufferPool();
        long superPageNo = getSuperPageId();
        CachedPage superb = bufferPool.getPage(server, superPageNo, sessionContext);
        byte superb_image[] = superb.acquireData();
        long allocPid = Page.readLong7(superb_image, FIRST_ALLOC_OFFSET);

        while (allocPid != superPageNo) {
            assert Server.getFileNumber(allocPid) == fileid;

            int bit = (int) LocalServer.getPageOffset(allocPid);
            assert bits.get(bit) : Long.toHexString(allocPid);
            bits.clear(bit);
            CachedPage alloc = bufferPool.getPage(server, allocPid, sessionContext);
            byte alloc_image[] = alloc.acquireData();
            checkAllocOwner(alloc_image);
            int freeOffset = Page.readUnsignedShort(alloc_image, ALLOC_START_OFFSET);
            int firstFreeEntryOffset = Page.readUnsignedShort(alloc_image, ALLOC_FREE_OFFSET);

            // Zeroed entries and entries at or above the bound keep their bits.
            for (int freeEntryOffset = freeOffset; freeEntryOffset < firstFreeEntryOffset; freeEntryOffset += (8 + 7)) {
                long lsn = Page.readLong(alloc_image, freeEntryOffset);
                if (lsn != 0 && lsn < minUndoLSN) {
                    long freePageNo = Page.readLong7(alloc_image, freeEntryOffset + 8);
                    assert Server.getFileNumber(freePageNo) == fileid;
                    bit = (int) LocalServer.getPageOffset(freePageNo);
                    assert bits.get(bit) : "allocId = " + Long.toHexString(allocPid)
                            + " start = " + Integer.toHexString(freeEntryOffset)
                            + " pageid = " + Long.toHexString(freePageNo);
                    bits.clear(bit);
                }
            }

            allocPid = Page.readLong7(alloc_image, NEXT_ALLOC_OFFSET);
        }
    }

    @Override
    public void rebuild() {
    }

    @Override
    void addPagesTo(BasicPagesList dbPagesList, TransactionSession session) {
        String description = describeOwner();
        // Every data file's header page and then every allocation page in the chain are recorded
        // under the description from describeOwner.
        for (DataFile dataFile : getDataFiles()) {
            StoredObject.checkAndSetDbPagesList(dbPagesList, dataFile.getHeaderPageId(), description, session);
        }

        forEachAllocPage(dbPagesList, new PageCallback() {
            @Override
            void onPage(long pageno, byte[] dummy, Object userData) {
                StoredObject.checkAndSetDbPagesList((BasicPagesList) userData, pageno, description, session);
            }
        }, session.getContext());
    }

    private String describeOwner() {
        StringBuilder description = new StringBuilder();
        description.append("queue segment id='");
        description.append(getId());
        description.append("'");
        return description.toString();
    }

    @Override
    void addPagesToSession(BasicPagesList dbPagesList,
                           final Session session) {
        // Only the page ids held in entries are recorded here, not the allocation pages, and
        // zeroed entries are included since their lsn is not read.
        forEachAllocPage(dbPagesList, new PageCallback() {
            @Override
            void onPage(long pageno, byte[] adminData,
                        Object userData) {
                int startOffset = Page.readUnsignedShort(adminData, ALLOC_START_OFFSET);
                int freeOffset = Page.readUnsignedShort(adminData, ALLOC_FREE_OFFSET);
                while (startOffset < freeOffset) {
                    long pageNo = Page.readLong7(adminData, startOffset + 8);
                    StoredObject.checkAndSetDbPagesList((BasicPagesList) userData, pageNo,
                            describeOwner(), session);
                    startOffset += (8 + 7);
                }
            }
        }, session.getContext());
    }

    @Override
    boolean ownsPage(long pageid, String sessionContext) {
        final PageLookup pair = new PageLookup(pageid, false);
        // The return inside the callback ends the scan of the current allocation page only;
        // forEachAllocPage still visits the rest, and the answer is read from the shared
        // PageLookup. Allocation page ids themselves are not matched, while entries with a zero
        // lsn are.
        forEachAllocPage(pair, new PageCallback() {
            @Override
            void onPage(long pageno, byte adminData[], Object userData) {
                PageLookup pair2 = (PageLookup) userData;
                int startOffset = Page.readUnsignedShort(adminData, ALLOC_START_OFFSET);
                int freeOffset = Page.readUnsignedShort(adminData, ALLOC_FREE_OFFSET);
                while (startOffset < freeOffset) {
                    long pageNo = Page.readLong7(adminData, startOffset + 8);
                    if (pageNo == pair2.pageId) {
                        pair2.exists = true;
                        return;
                    }
                    startOffset += (8 + 7);
                }
            }
        }, sessionContext);
        return pair.exists;
    }

    // Walks the chain of allocation pages and calls task.onPage() on each page.
    private void forEachAllocPage(Object userData, PageCallback task, String sessionContext) {
        LocalServer server = getServer();
        synchronized (this) {
            long superPageNo = getSuperPageId();
            CachedPage superb =
                    server.getBufferPool().getPage(server, superPageNo, sessionContext);
            byte[] superb_image = superb.acquireData();
            long firstAllocPageid =
                    Page.readLong7(superb_image, FIRST_ALLOC_OFFSET);
            long currentAllocPageid = firstAllocPageid;
            // An empty chain calls the callback zero times, and the owner of each visited page is
            // not checked here.
            while (currentAllocPageid != superPageNo) {
                CachedPage alloc =
                        server.getBufferPool().getPage(server, currentAllocPageid, sessionContext);
                byte adminData[] = alloc.acquireData();
                task.onPage(currentAllocPageid, adminData, userData);
                currentAllocPageid = Page.readLong7(adminData, NEXT_ALLOC_OFFSET);
                if (currentAllocPageid == superPageNo) {
                    break;
                }
            }
        }
    }

    /**
     * An allocation page's owner must be a page at offset 0 of its file. Only the offset is
     * tested, not that it equals this segment's super block. Throws MinetraException with code 2
     * otherwise.
     */
    private static void checkAllocOwner(byte[] alloc_image) {
        long pageNo = Page.readLong7(alloc_image, OWNER_OFFSET);
        long localID = LocalServer.getPageOffset(pageNo);
        if (localID != 0) {
            throw new MinetraException(
                    MinetraException.INTERNAL_ERROR,
                    "Expected allocation page owner at start of file, found "
                            + Long.toHexString(pageNo));
        }
    }

    //Consistency checker
    @Override
    boolean accept(TransactionSession session, ReportPrinter dbchecker) {
        dbchecker.printBanner("Queue segment id=" + getId() + ", dbid="
                + session.getDatabase().getName() + " consistency report.");
        try {
            LocalServer server = session.getServer();
            int pageSize = server.getPageSize();
            synchronized (this) {
                long superPageNo = getSuperPageId();
                // The super block itself must sit at offset 0 of its file, the same rule
                // checkAllocOwner applies to owners.
                if (LocalServer.getPageOffset(superPageNo) != 0) {
                    dbchecker.println("Corrupted super block identifier : "
                            + Long.toHexString(superPageNo));
                    dbchecker.printFailed();
                    return false;
                }

                CachedPage superb = session.getBufferPool().getPage(server, superPageNo, session.getContext());
                byte[] superData = superb.acquireData();
                long firstAdminPageNo =
                        Page.readLong7(superData, FIRST_ALLOC_OFFSET);
                long lastAdminPageNo =
                        Page.readLong7(superData, LAST_ALLOC_OFFSET);

                // An empty queue needs both pointers at the super block; exactly one pointing
                // there is reported as corruption, while both is a consistent empty segment.
                if (firstAdminPageNo == superPageNo || lastAdminPageNo == superPageNo) {
                    if (firstAdminPageNo != superPageNo || lastAdminPageNo != superPageNo) {
                        dbchecker
                                .println("Superblock data corrupted.");
                        dbchecker
                                .println("Both first and last allocation pages should point to superblock.");
                        dbchecker.println("firstAllocId="
                                + Long.toHexString(firstAdminPageNo)
                                + " lastAllocId="
                                + Long.toHexString(lastAdminPageNo)
                                + " superblock id="
                                + Long.toHexString(superPageNo));
                        dbchecker.printFailed();
                        return false;
                    }

                    dbchecker.printConsistent("queue segment");
                    return true;
                }
                long desiredAllocPageId = firstAdminPageNo;
                long allocPageId;

                // A do-while fits because the empty case returned above, so firstAdminPageNo names
                // a real page; allocPageId keeps the page just checked for the last-pointer test
                // below.
                do {
                    CachedPage allocPage = session.getBufferPool().getPage(server, desiredAllocPageId, session.getContext());
                    byte[] adminData = allocPage.acquireData();
                    long ownerPageId = Page.readLong7(adminData, OWNER_OFFSET);
                    long localID = LocalServer.getPageOffset(ownerPageId);

                    // Check owner
                    if (localID != 0) {
                        // Illegal owner pointer
                        dbchecker
                                .println("Corrupted allocation page owner : "
                                        + Long.toHexString(ownerPageId));
                        dbchecker.printFailed();
                        return false;
                    }

                    int allocOffset = Page.readUnsignedShort(adminData, ALLOC_START_OFFSET);
                    // A page in the chain may be fully taken (start equal to free offset) until
                    // the next popFreePage unlinks it. Otherwise its start must be at or after 37
                    // and leave room for one 15 byte entry before pageSize, and its free offset
                    // must be below pageSize.
                    int freeOffset = Page.readUnsignedShort(adminData, ALLOC_FREE_OFFSET);
                    // Allocation page structure:
                    // owner(long7) | allocOffset(short) | freeOffset(short) | next allocation page(long7)
                    // and then sequence of
                    // lsn[long] pageNo[long7] in order of freeing
                    if ((allocOffset > freeOffset)
                            || (allocOffset < QueueSegment.FIRST_DATA_OFFSET)
                            || (allocOffset != freeOffset && allocOffset > pageSize - (8 + 7))
                            || (freeOffset < QueueSegment.FIRST_DATA_OFFSET)
                            || (freeOffset >= pageSize)) {
                        // For a 4096-byte page, start 37 with free 37 passes the test above, start
                        // 4090 with free 4095 fails for leaving under 15 bytes, and a free offset
                        // of 4096 fails.
                        dbchecker.println("Corrupted allocation page id="
                                + Long.toHexString(desiredAllocPageId));

                        if (allocOffset > freeOffset) {
                            dbchecker
                                    .println("The page looks like empty : allocOffset = "
                                            + Integer.toHexString(allocOffset)
                                            + " freeOffset = "
                                            + Integer.toHexString(freeOffset));
                        } else {
                            dbchecker.println("allocOffset: "
                                    + Integer.toHexString(allocOffset)
                                    + " or freeOffset: "
                                    + Integer.toHexString(freeOffset)
                                    + " values are corrupted");
                        }

                        dbchecker.printFailed();
                        return false;
                    }

                    while (allocOffset < freeOffset) {
                        long lsn = Page.readLong(adminData, allocOffset);
                        // Every entry lsn, zero ones included, must be accepted by the log
                        // manager's isValidLSN for this segment's temporary flag.
                        if (!server.getLogManager().isValidLSN(lsn, isTemporary())) {
                            dbchecker
                                    .println("Corrupted LSN value : "
                                            + Long.toHexString(lsn)
                                            + " of free page structure");
                            dbchecker.printFailed();
                            return false;
                        }

                        allocOffset += 8 + 7;
                    }

                    allocPageId = desiredAllocPageId;
                    desiredAllocPageId = Page.readLong7(adminData, NEXT_ALLOC_OFFSET);
                } while (desiredAllocPageId != superPageNo);

                // The page reached last by following next pointers must be the one the super block
                // names as last.
                if (allocPageId != lastAdminPageNo) {
                    // Illegal last admin page
                    dbchecker
                            .println("Corrupted super block id ="
                                    + Long.toHexString(superPageNo)
                                    + "last admin page is corrupted, id="
                                    + Long.toHexString(lastAdminPageNo));
                    dbchecker.printFailed();
                    return false;
                }
            }

            dbchecker.printConsistent("queue segment");
            return true;
        } catch (Exception e) {
            dbchecker
                    .println("exception occured during queue segment administration space consistency check : "
                            + e.toString());
            dbchecker.printFailed();
            return false;
        }
    }

    @Override
    void corruptSegment(TransactionSession session, SegmentCorruptionType type) {
        // Damage is written straight into the latched super block or first allocation page, with
        // no log record and no new page lsn.
        if (type == SegmentCorruptionType.CORRUPT_NOTHING) {
            return;
        }

        LocalServer server = session.getServer();
        synchronized (this) {
            long superPageNo = getSuperPageId();
            LatchTable.Latch latch = server.getLatchTable().acquireWrite(superPageNo);
            // latchReleased keeps the finally block from releasing the super block latch a second
            // time after the LEAK_FREE_PAGE branch has released it early.
            boolean latchReleased = false;
            try {
                CachedPage superPage = session.getBufferPool().readPage(server, superPageNo, session.getContext());
                byte superData[] = superPage.acquireData();

                long firstAdminPageNo = Page.readLong7(superData, FIRST_ALLOC_OFFSET);

                if (type == SegmentCorruptionType.CORRUPT_SUPERBLOCK) {
                    fillSuperFree(superData);
                } else if (type == SegmentCorruptionType.CORRUPT_SUPER_FIRST_PAGE) {
                    Page.pack7(superData, FIRST_ALLOC_OFFSET, -1);
                } else if (type == SegmentCorruptionType.CORRUPT_SUPER_LAST_PAGE) {
                    Page.pack7(superData, LAST_ALLOC_OFFSET, -1);
                } else if (type == SegmentCorruptionType.CORRUPT_ADMIN_PAGE_OWNER) {
                    // Fails with INTERNAL_ERROR when the queue has no allocation page to damage.
                    checkAllocExists(firstAdminPageNo, superPageNo);
                    LatchTable.Latch latch2 = server.getLatchTable().acquireWrite(firstAdminPageNo);
                    try {
                        CachedPage allocPage =
                                session.getBufferPool().readPage(server, firstAdminPageNo, session.getContext());
                        byte[] adminData = allocPage.acquireData();
                        Page.pack7(adminData, OWNER_OFFSET, -1);
                    } finally {
                        latch2.release();
                    }
                } else if (type == SegmentCorruptionType.LEAK_FREE_PAGE) {
                    // allocateExtent(session, 1, 1) runs with the super latch already released,
                    // and the extent it returns is dropped.
                    latch.release();
                    latchReleased = true;
                    // Allocate one page and never use it
                    allocateExtent(session, 1, 1);
                    return;
                } else {
                    throw new MinetraException(MinetraException.INTERNAL_ERROR,
                                             "Unknown corruption type given for queue segment");
                }
            } finally {
                if (!latchReleased) {
                    latch.release();
                }
            }
        }
    }

    @Override
    void reportCorruption(TransactionSession session) {

    }

    private void checkAllocExists(long firstAdminPageno, long superPageno) {
        if (firstAdminPageno == superPageno) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR,
                                     "There is no admin pages. Cannot corrupt not existing page.");
        }
    }
}
