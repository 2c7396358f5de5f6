package com.minetra.kernel;

import com.minetra.core.PagesListChecker;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.error.MinetraDataCorruptionException;
import com.minetra.error.MinetraException;
import com.minetra.util.ReportPrinter;
import com.minetra.xDB_10_3_0.ExtentTreeLogs;
import com.minetra.xDB_10_3_0.HeadClearLog;
import com.minetra.xDB_10_3_0.HeadLinkLog;
import com.minetra.xDB_10_3_0.HeadSetLog;
import com.minetra.xDB_10_3_0.NextLinkLog;
import com.minetra.xDB_10_3_0.PageNextLog;
import com.minetra.xDB_10_3_0.TailAppendLog;
import com.minetra.xDB_10_3_0.TailTrimLog;
import com.minetra.xDB_10_3_0.TreeTailLog;

import java.util.BitSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A segment with tree admin. Free extents are kept in an extent queue and in
 * two extent trees (sorted by block address and by size).
 *
 * Super page: magic, pointer to the possibly empty alloc stack, pointers to
 * queue head and tail (if tail is 0, head must be 0), root and depth of the
 * block tree, root and depth of the size tree.
 *
 * Extent queue page: pointer to super page, magic, head in page, tail in
 * page, pointer to next page (either 0, or current is full and next exists),
 * then repeated: alloc lsn of extent, first page of extent, size of extent.
 */
public final class TreeSegment extends Segment {
    /**
     * Super page layout: the magic is a long at 49..56, and the page ids take 7 bytes each at 57,
     * 64, 71 and 78. The block tree depth is one byte at 85, followed by the size tree root at 86
     * and its depth byte at 93.
     */
    private static final int SUPER_MAGIC = 49;
    private static final long SUPER_MAGIC_VALID = 9066470626071121759L;
    private static final int SUPER_ALLOC_STACK_HEAD = 57;
    private static final int SUPER_QUEUE_HEAD = 64;
    private static final int SUPER_QUEUE_TAIL = 71;
    private static final int SUPER_BLOCK_TREE_ROOT = 78;
    private static final int SUPER_BLOCK_TREE_DEPTH = 85;
    private static final int SUPER_SIZE_TREE_ROOT = 86;
    private static final int SUPER_SIZE_TREE_DEPTH = 93;
    private static final int SUPER_OBJECT_SERVER_SEGMENT = 94;
    private static final int SUPER_END = 94;

    /**
     * Alloc stack page header: owner page id at 19..25, magic long at 26..33, next page id from
     * 34.
     */
    private static final int ALLOC_PAGE_OWNER_OFFSET = 19;
    private static final int ALLOC_PAGE_MAGIC_OFFSET = 26;
    private static final long ALLOC_PAGE_MAGIC_VALID = -385815486592388353L;
    private static final int ALLOC_PAGE_NEXT = 34;

    /**
     * Queue page header: owner at 19, magic at 26, head and tail offsets as shorts at 34 and 36,
     * next page id at 38..44. Entries start at 45.
     */
    private static final int QUEUE_PAGE_OWNER_OFFSET = 19;
    private static final int QUEUE_PAGE_MAGIC_OFFSET = 26;
    private static final long QUEUE_PAGE_MAGIC_VALID = 8833748715045695396L;
    private static final int QUEUE_HEAD_IN_PAGE = 34;
    private static final int QUEUE_TAIL_IN_PAGE = 36;
    private static final int QUEUE_PAGE_NEXT_OFFSET = 38;
    private static final int QUEUE_PAGE_END = 45;

    /**
     * Entry layout: allocation lsn as a long at +0, first page as a 7-byte id at +8, size as an
     * int at +15..+18, 19 bytes in all. The second entry on a page starts at 45 + 19 = 64, and its
     * size field is at 79.
     */
    private static final int QUEUE_ENTRY_FIRST_PAGE = 8;
    private static final int QUEUE_ENTRY_NUM_PAGES = 15;
    private static final int QUEUE_ENTRY_LENGTH = 19;

    /**
     * Two extent trees are maintained per segment: one sorted on block
     * address, for merging adjacent extents, and one sorted on size, for
     * finding large extents.
     */
    private final BlockTree blockTree = new BlockTree(this);

    private final SizeTree sizeTree = new SizeTree(this);

    /**
     * Set while a cleaner is running, so that only one cleaner runs at a time.
     */
    private boolean cleaning2;

    /**
     * Allocation lsn from which the extent queue needs cleaning, or 0 if no
     * cleaning is scheduled. This field is non-persistent.
     */
    private long cleanLsn;

    /**
     * Number of entries in the extent queue, or -1 if not counted yet.
     */
    private final AtomicInteger queueCount = new AtomicInteger(-1);

    /**
     * Written only under cleaningLock. It is volatile so that reads outside the lock see the
     * latest value.
     */
    private volatile boolean cleaningAllowed;

    /**
     * Guards cleaningAllowed and serializes cleaning runs.
     */
    private final Object cleaningLock = new Object();

    /**
     * A pool of sessions for cleaning segments in this node.
     */
    private final SessionPool cleanerSessions;

    TreeSegment(String nodeName, KernelDatabase db, String segId,
            boolean temp, int segmentVersion, MinetraSegmentIf.SegmentState segmentState,
            MinetraSegmentIf.SegmentUsage usage, boolean usable, boolean reserved) {
        super(nodeName, db, segId, temp, segmentVersion, segmentState, usage, usable, reserved);

        this.cleanerSessions = getServer().getNodeAddressInfo();

        isReadWrite();
    }

    /**
     * Convenience methods to avoid ugly code.
     */
    private LatchTable latchTable() {
        return getServer().getLatchTable();
    }

    private LatchTable.Latch readLatch(long pageid) {
        return latchTable().readLatch(pageid);
    }

    private LatchTable.Latch writeLatch(long pageid) {
        return latchTable().writeLatch(pageid);
    }

    byte[] readPageData(long pageid, LatchTable.Latch latch) {
        try {
            FederationServer server = getServer();
            CachedPage bufferedPage = server.getBufferPool().getPage(server, pageid);
            return bufferedPage.getData();

        } catch (MinetraException ex) {
            // On data corruption or error code 2006 the given latch is released here before the
            // rethrow, so callers must not release it again on that path. On any other exception
            // the latch stays held. A null latch is allowed.
            if (ex instanceof MinetraDataCorruptionException || ex.getErrorCode() == 2006) {
                if (latch != null) {
                    latch.release();
                }
            }
            throw ex;
        }

    }

    CachedPage getPage(long pageid) {
        FederationServer server = getServer();
        return server.getBufferPool().getPage(server, pageid);
    }

    CachedPage getPageForUpdate(long pageid) {
        FederationServer server = getServer();
        return server.getBufferPool().getPageForUpdate(server, pageid);
    }

    CachedPage getPageAtLsn(long pageid, long lsn) {
        FederationServer server = getServer();
        return server.getBufferPool().getPageAtLsn(server, pageid, lsn);
    }

    CachedPage getNewPage(long pageid) {
        FederationServer server = getServer();
        return server.getBufferPool().getNewPage(server, pageid, true);
    }

    CachedPage getPageForUpdateAtLsn(long pageid, long lsn) {
        FederationServer server = getServer();
        return server.getBufferPool().getPageForUpdateAtLsn(server, pageid, lsn);
    }

    @Override
    void updateSuperPage(long superid, byte[] super_data, long oid_segm_pid) {
        // A new segment starts with an empty alloc stack, an empty queue (head and tail 0) and two
        // empty trees of depth 0.
        Page.writeLong(super_data, SUPER_MAGIC, SUPER_MAGIC_VALID);
        Page.pack7(super_data, SUPER_ALLOC_STACK_HEAD, 0L);
        Page.pack7(super_data, SUPER_QUEUE_HEAD, 0L);
        Page.pack7(super_data, SUPER_QUEUE_TAIL, 0L);
        Page.pack7(super_data, SUPER_BLOCK_TREE_ROOT, 0L);
        Page.writeByte(super_data, SUPER_BLOCK_TREE_DEPTH, 0);
        Page.pack7(super_data, SUPER_SIZE_TREE_ROOT, 0L);
        Page.writeByte(super_data, SUPER_SIZE_TREE_DEPTH, 0);
        Page.writeLong(super_data, SUPER_OBJECT_SERVER_SEGMENT, oid_segm_pid);
    }

    /**
     * Pops a page from the allocation stack.
     *
     * @param session The session to log under.
     * @return The page id, or 0 if the stack is empty.
     */
    @Override
    long allocateFreePage(TransactionSession session) {
        long superid = getSuperPageId();

        // A read-latched look comes first, so an empty stack never costs a write latch on the
        // super page.
        LatchTable.Latch super_latch = readLatch(superid);

        byte[] super_data = readPageData(superid, super_latch);
        checkSuperMagic(super_data);

        long result = Page.unpack7(super_data, SUPER_ALLOC_STACK_HEAD);

        super_latch.release();

        if (result == 0) {
            return 0;
        }

        // The head is read again under the write latch. Between the two latches another thread may
        // have popped the stack, so result can now be 0 or a different page.
        super_latch = writeLatch(superid);

        CachedPage superPage = getPageForUpdate(superid);
        super_data = superPage.getData();
        checkSuperMagic(super_data);

        result = Page.unpack7(super_data, SUPER_ALLOC_STACK_HEAD);

        if (result != 0) {
            byte[] page_data = readPageData(result, null);
            checkAllocPage(page_data, result);

            long next = Page.unpack7(page_data, ALLOC_PAGE_NEXT);

            // The pop is logged as a link to the next page. Temporary segments are not logged and
            // mark the page with lsn 0.
            long lsn = isTemporary() ? 0
                    : NextLinkLog.logNextLink(session, result, next);

            Page.pack7(super_data, SUPER_ALLOC_STACK_HEAD, next);

            superPage.setModified(lsn);
        }

        super_latch.release();

        return result;
    }

    void checkSuperMagic(byte[] super_data) {
        if (Page.readLong(super_data, SUPER_MAGIC) != SUPER_MAGIC_VALID) {
            throw new MinetraException(2,
                    "Superblock page " + Long.toHexString(getSuperPageId())
                    + " contains incorrect magic number");
        }
    }

    private void checkAllocPage(byte[] page_data, long result) {
        if (Page.unpack7(page_data, ALLOC_PAGE_OWNER_OFFSET) != getSuperPageId()) {
            throw new MinetraException(2,
                    "Page " + Long.toHexString(result)
                    + " on allocation stack contains incorrect owner");
        }

        if (Page.readLong(page_data, ALLOC_PAGE_MAGIC_OFFSET) != ALLOC_PAGE_MAGIC_VALID) {
            throw new MinetraException(2,
                    "Page " + Long.toHexString(result)
                    + " on allocation stack contains incorrect magic number");
        }

    }

    private void checkQueuePage(byte[] page_data, long onPage) {
        long owner = Page.unpack7(page_data, QUEUE_PAGE_OWNER_OFFSET);
        if (owner != getSuperPageId()) {
            throw new MinetraException(2,
                    "Page " + Long.toHexString(onPage)
                    + " in extent queue contains incorrect owner");
        }

        if (Page.readLong(page_data, QUEUE_PAGE_MAGIC_OFFSET) != QUEUE_PAGE_MAGIC_VALID) {
            throw new MinetraException(2,
                    "Page " + Long.toHexString(onPage)
                    + " in extent queue contains incorrect magic number");
        }

        int first = Page.readUnsignedShort(page_data, QUEUE_HEAD_IN_PAGE);
        int last = Page.readUnsignedShort(page_data, QUEUE_TAIL_IN_PAGE);
        // A head past the tail cannot come from appends or trims, so it is treated as corruption.
        if (first > last) {
            throw new MinetraException(2,
                    "Page " + Long.toHexString(onPage)
                    + " in extent queue has head after tail");
        }

        // Only a full page may point to a next page, because appends go only to the tail.
        if (Page.unpack7(page_data, QUEUE_PAGE_NEXT_OFFSET) != 0 && last
                + QUEUE_ENTRY_LENGTH < page_data.length) {
            throw new MinetraException(2,
                    "Page " + Long.toHexString(onPage)
                    + " in extent queue has next, but is not full");
        }
    }

    public void pushAllocStackHead(TransactionSession session, long head, long prevLsn) {
        pushAllocStack(session, head, prevLsn);
    }

    /**
     * Sets the alloc stack head to the given page, unless the super page
     * already has a newer lsn.
     *
     * @param lsn The lsn of the log record that calls this method
     * @param next The new alloc stack head.
     */
    public void setAllocHeadNext(long lsn, long next) {
        long superid = getSuperPageId();
        LatchTable.Latch super_latch = writeLatch(superid);
        CachedPage superPage = getPage(superid);

        long page_lsn = superPage.getLsn();
        assert page_lsn != 0;

        // Replay rule: the change is applied only when the record's lsn is above the page lsn, so
        // replaying the same record twice leaves the page unchanged.
        if (lsn > page_lsn) {
            superPage = getPageAtLsn(superid, lsn);
            byte[] super_data = superPage.getData();
            checkSuperMagic(super_data);
            Page.pack7(super_data, SUPER_ALLOC_STACK_HEAD, next);
            superPage.setModified(lsn);
        }

        super_latch.release();
    }

    /**
     * Pushes the given page on the allocation stack.
     *
     * @param session The session to log under.
     * @param pageid The new stack admin page.
     * @param prevLsn The previous lsn of the session.
     */
    void pushAllocStack(TransactionSession session, long pageid, long prevLsn) {
        long superid = getSuperPageId();
        LatchTable.Latch page_latch = writeLatch(pageid);
        // The stack page is latched before the super page, the same order linkAllocPage uses.
        CachedPage bufferedPage = getNewPage(pageid);

        LatchTable.Latch super_latch = writeLatch(superid);
        CachedPage superPage = getPageForUpdate(superid);
        byte[] super_data = superPage.getData();
        checkSuperMagic(super_data);

        long next = Page.unpack7(super_data, SUPER_ALLOC_STACK_HEAD);

        // The record carries the old head as next, which is what linkAllocPage needs to rebuild
        // both the page and the head link.
        long lsn = isTemporary() ? 0 : PageNextLog.logPageNext(session,
                pageid, next, prevLsn);

        Page.pack7(super_data, SUPER_ALLOC_STACK_HEAD, pageid);
        byte[] page_byte_data = bufferedPage.getData();
        // The old head becomes this page's next, so the push is last-in, first-out.
        initAllocPage(page_byte_data, superid, next);

        superPage.setModified(lsn);
        bufferedPage.setModified(lsn);

        super_latch.release();
        page_latch.release();
    }

    public void linkAllocPage(long lsn, long pageid, long next) {
        long superid = getSuperPageId();
        LatchTable.Latch page_latch = writeLatch(pageid);
        // The pushed page is rebuilt whatever its lsn, while the super page is changed only if it
        // is older than the record.
        CachedPage bufferedPage = getPageForUpdateAtLsn(pageid, lsn);
        byte[] page_byte_data = bufferedPage.getData();
        initAllocPage(page_byte_data, superid, next);
        bufferedPage.setModified(lsn);
        page_latch.release();

        LatchTable.Latch super_latch = writeLatch(superid);
        CachedPage superPage = getPage(superid);
        byte[] super_data = superPage.getData();
        checkSuperMagic(super_data);

        long page_lsn = superPage.getLsn();
        assert page_lsn != 0;

        if (lsn > page_lsn) {
            superPage = getPageAtLsn(superid, lsn);
            super_data = superPage.getData();
            Page.pack7(super_data, SUPER_ALLOC_STACK_HEAD, pageid);
            superPage.setModified(lsn);
        }

        super_latch.release();
    }

    private static void initAllocPage(byte[] page_byte_data, long owner,
            long next) {
        Page.pack7(page_byte_data, ALLOC_PAGE_OWNER_OFFSET, owner);
        Page.writeLong(page_byte_data, ALLOC_PAGE_MAGIC_OFFSET, ALLOC_PAGE_MAGIC_VALID);
        Page.pack7(page_byte_data, ALLOC_PAGE_NEXT, next);
    }

    // For checkpointing

    long getCleanLsn() {
        // A clean lsn of 0 is allowed only while the queue still has entries.
        long cLsn = cleanLsn;
        assert cLsn != 0 || !isQueueEmpty();
        return cLsn;
    }

    /**
     * Frees the extents at the front of the queue whose allocation lsn is
     * older than the oldest undo lsn.
     *
     * @param fromSegmentCleaner whether this is called by the segment cleaner
     */
    void cleanExtents(boolean fromSegmentCleaner) {
        // cleaningLock is held for the whole run, so setCleaningAllowed(false) waits until a
        // running cleaner has finished.
        synchronized (cleaningLock) {
            if (!cleaningAllowed) {
                return;
            }

            if (!beginCleaning(fromSegmentCleaner)) {
                return;
            }

            // The pooled session must not be joined by anyone else. It is always left and returned
            // to the pool, and it is rolled back first if it did not commit.
            TransactionSession session = cleanerSessions.getCleanerSession(
                    "cleaner session for segment " + getId());
            assert !session.isJoined();

            session.join();
            long result = 0;
            try {
                session.begin();

                result = cleanQueueHead(session);

                session.commit(0);
            } finally {
                if (session.isOpen()) {
                    session.rollback();
                }

                session.leave();
                cleanerSessions.returnCleanerSession(session);
                // Also reached when cleanQueueHead or commit throws.
                endCleaning(result);
            }
        }
    }

    /**
     * Also tests if cleaning is needed (before grabbing a session).
     */
    private synchronized boolean beginCleaning(boolean fromSegmentCleaner) {
        // Only one run at a time; a second caller returns at once without waiting.
        if (cleaning2) {
            return false;
        }

        // Calls that do not come from the segment cleaner need a pending clean lsn and at least 20
        // queue entries. They must also take this segment off the checkpointer's queue, and if
        // dequeue returns false the run is skipped.
        if (!fromSegmentCleaner) {
            if (cleanLsn == 0 || isQueueLow()) {
                return false;
            }

            boolean remove = getServer().getCheckpointer().dequeue(this, false);
            if (!remove) {
                return false;
            }
        }

        cleaning2 = true;
        // cleanLsn is cleared for the duration of the run. endCleaning puts back the lsn the run
        // returns, and markCleanable may set a new one in the meantime.
        cleanLsn = 0;

        return true;
    }

    private synchronized void endCleaning(long lsn) {
        cleaning2 = false;
        // A result of 0 keeps any cleanLsn that markCleanable set during the run. Whenever
        // cleanLsn ends up nonzero, the segment goes back on the checkpointer.
        if (lsn != 0) {
            cleanLsn = lsn;
        }
        if (cleanLsn != 0) {
            getServer().getCheckpointer().enqueue(this);
        }
    }

    /**
     * Frees queue entries from the front while their allocation lsn is older than the oldest lsn
     * still needed. Returns 0 when the queue is drained, or when the head page is drained but not
     * full. Otherwise it returns the allocation lsn of the first entry that is still too young,
     * and endCleaning keeps that as the next clean lsn.
     */
    private long cleanQueueHead(TransactionSession session) {
        long lsn = session.getLastLsn();

        long superid = getSuperPageId();
        LatchTable.Latch super_latch = readLatch(superid);
        byte[] super_data = readPageData(superid, super_latch);
        checkSuperMagic(super_data);

        long page_id = Page.unpack7(super_data, SUPER_QUEUE_HEAD);

        super_latch.release();

        while (page_id != 0) {
            LatchTable.Latch page_latch = writeLatch(page_id);

            CachedPage bufferedPage = getPageForUpdate(page_id);
            byte[] page_data = bufferedPage.getData();
            checkQueuePage(page_data, page_id);

            int first = Page.readUnsignedShort(page_data, QUEUE_HEAD_IN_PAGE);
            int last = Page.readUnsignedShort(page_data, QUEUE_TAIL_IN_PAGE);
            if (first >= last) {
                // Page is empty; if it is also full, remove it from the queue
                // and push it on the allocation stack.
                if ((last + QUEUE_ENTRY_LENGTH) > page_data.length) {
                    // The page latch is dropped before removeQueueHead, which latches the super
                    // page and then reads this page. Holding it here would take the two latches in
                    // the reverse order.
                    page_latch.release();
                    page_id = removeQueueHead(session, page_id, lsn);
                    continue;
                } else {
                    page_latch.release();
                    // A drained page that still has room is the page being appended to, so it
                    // stays in the queue. Nothing behind it can hold entries.
                    return 0;
                }
            }

            long aLsn = Page.readLong(page_data, first);
            // Temporary segments are not logged, so their entries are compared against the last
            // checkpoint lsn instead of the oldest undo lsn.
            long oldestLsn = isTemporary() ? getServer().getLastCheckpointLSN()
                    : getServer().getGloballyOldestUndoLSN();
            // The run stops at the first entry that is not older than oldestLsn; entries after it
            // are not examined in this run.
            if (aLsn >= oldestLsn) {
                page_latch.release();
                return aLsn;
            }

            long extent_id = Page.unpack7(page_data, first + QUEUE_ENTRY_FIRST_PAGE);
            int extent_size = Page.readInt(page_data, first + QUEUE_ENTRY_NUM_PAGES);

            // The head move is logged with the old head offset before the page changes, and the
            // page takes that log lsn. trimQueueHeadAt replays it as head + 19.
            long lsnLink = isTemporary() ? 0 : HeadSetLog.logHeadSet(session,
                    page_id, first);

            first += QUEUE_ENTRY_LENGTH;
            Page.writeShort(page_data, QUEUE_HEAD_IN_PAGE, first);
            bufferedPage.setModified(lsnLink);

            page_latch.release();

            // A size of 0 marks an entry cleared by releaseExtent, which already decremented
            // queueCount. Such an entry is passed over without freeing or counting. The extent is
            // freed only after the page latch is released.
            if (extent_size > 0) {
                freeExtent(session, extent_id, extent_size, lsn, null);
                adjustQueueCount(false);
            }
        }

        return 0;
    }

    /**
     * Sets the head in page of the given queue page.
     *
     * @param session The session to log under.
     * @param page_id The queue page.
     * @param head The new head pointer.
     * @param lsn The previous lsn of the session.
     */
    public void trimQueueHead(TransactionSession session, long page_id, int head,
            long lsn) {
        assert !isTemporary();
        LatchTable.Latch page_latch = writeLatch(page_id);
        CachedPage bufferedPage = getPageForUpdate(page_id);
        byte[] page_data = bufferedPage.getData();
        checkQueuePage(page_data, page_id);

        long lsnTrim = HeadClearLog.logHeadClear(session, page_id, head, lsn);

        Page.writeShort(page_data, QUEUE_HEAD_IN_PAGE, head);
        bufferedPage.setModified(lsnTrim);
        page_latch.release();
    }

    public void redoTrimQueueHead(long lsn, long page_id, int head) {
        trimQueueHeadAt(lsn, page_id, head, false);
    }

    public void undoTrimQueueHead(long lsn, long page_id, int head) {
        trimQueueHeadAt(lsn, page_id, head, true);
    }

    private void trimQueueHeadAt(long lsn, long page_id, int head, boolean undo) {
        LatchTable.Latch page_latch = writeLatch(page_id);
        CachedPage bufferedPage = getPage(page_id);
        long page_lsn = bufferedPage.getLsn();
        assert page_lsn != 0;
        // Applied only when this record is newer than the page. Redo moves the head past the entry
        // at head, and undo puts the head back on it. For head 45, redo writes 64 and undo writes
        // 45.
        if (lsn > page_lsn) {
            bufferedPage = getPageAtLsn(page_id, lsn);
            byte[] page_data = bufferedPage.getData();
            checkQueuePage(page_data, page_id);
            if (undo) {
                Page.writeShort(page_data, QUEUE_HEAD_IN_PAGE, head);
            } else {
                Page.writeShort(page_data, QUEUE_HEAD_IN_PAGE, head + QUEUE_ENTRY_LENGTH);
            }
            bufferedPage.setModified(lsn);
        }
        page_latch.release();
    }

    /**
     * Removes the emptied first page of the extent queue and pushes it on the
     * allocation stack.
     *
     * @param session The session to log under.
     * @param aPage_id The emptied first page to remove.
     * @param lsn The previous lsn of the session.
     * @return The new queue head.
     */
    private long removeQueueHead(TransactionSession session, long aPage_id,
            long lsn) {
        long super_id = getSuperPageId();

        LatchTable.Latch super_latch = writeLatch(super_id);
        CachedPage superPage = getPageForUpdate(super_id);
        byte[] super_data = superPage.getData();
        checkSuperMagic(super_data);

        // The page must still be the queue head when its removal starts.
        assert aPage_id == Page.unpack7(super_data, SUPER_QUEUE_HEAD);

        // The next pointer is read under a page read latch while the super write latch is held:
        // super page before queue page.
        long next = readNextQueueHead(aPage_id);

        long lsnLink = isTemporary() ? 0 : HeadLinkLog.logHeadLink(session,
                aPage_id, next);

        Page.pack7(super_data, SUPER_QUEUE_HEAD, next);
        // Without a next page the head was also the tail. The queue becomes empty, and the tail is
        // cleared as well to keep the rule that the head is 0 whenever the tail is 0.
        if (next == 0) {
            assert aPage_id == Page.unpack7(super_data, SUPER_QUEUE_TAIL);
            Page.pack7(super_data, SUPER_QUEUE_TAIL, 0L);
        }

        superPage.setModified(lsnLink);

        super_latch.release();

        // Called after the super latch is released, because pushAllocStack latches the page and
        // then the super page.
        pushAllocStack(session, aPage_id, lsn);

        return next;
    }

    private long readNextQueueHead(long page_id) {
        LatchTable.Latch page_latch = readLatch(page_id);
        byte[] page_data = readPageData(page_id, page_latch);
        checkQueuePage(page_data, page_id);
        long next = Page.unpack7(page_data, QUEUE_PAGE_NEXT_OFFSET);
        page_latch.release();
        return next;
    }

    /**
     * Puts the given page in front of the extent queue.
     *
     * @param session The session to log under.
     * @param new_head The new extent queue head.
     * @param lsn The previous lsn of the session.
     */
    public void prependQueuePage(TransactionSession session, long new_head, long lsn) {
        assert !isTemporary();
        LatchTable.Latch new_head_latch = writeLatch(new_head);
        CachedPage newHeadPage = getPageForUpdate(new_head);
        byte[] new_head_data = newHeadPage.getData();
        checkQueuePage(new_head_data, new_head);

        long super_id = getSuperPageId();
        LatchTable.Latch super_latch = writeLatch(super_id);
        CachedPage superPage = getPageForUpdate(super_id);
        byte[] super_data = superPage.getData();
        checkSuperMagic(super_data);

        long old_head_id = Page.unpack7(super_data, SUPER_QUEUE_HEAD);

        long lsnLink = ExtentTreeLogs.logHeadNext(session, new_head,
                old_head_id, lsn);

        // The old head becomes the next of the new head below, so the whole queue stays behind it.
        Page.pack7(super_data, SUPER_QUEUE_HEAD, new_head);
        // If the queue was empty, the new head is the tail as well.
        if (old_head_id == 0) {
            assert new_head == Page.unpack7(super_data, SUPER_QUEUE_TAIL);
            Page.pack7(super_data, SUPER_QUEUE_TAIL, new_head);
        }
        superPage.setModified(lsnLink);

        Page.pack7(new_head_data, QUEUE_PAGE_NEXT_OFFSET, old_head_id);
        newHeadPage.setModified(lsnLink);

        super_latch.release();
        new_head_latch.release();
    }

    public void setQueueHeadNext(long lsn, long head) {
        long superid = getSuperPageId();

        LatchTable.Latch super_latch = writeLatch(superid);

        CachedPage superPage = getPage(superid);
        long page_lsn = superPage.getLsn();
        assert page_lsn != 0;
        if (lsn > page_lsn) {
            superPage = getPageAtLsn(superid, lsn);
            byte[] super_data = superPage.getData();
            checkSuperMagic(super_data);
            Page.pack7(super_data, SUPER_QUEUE_HEAD, head);
            // An empty queue has no tail either.
            if (head == 0) {
                Page.pack7(super_data, SUPER_QUEUE_TAIL, 0L);
            }
            superPage.setModified(lsn);
        }
        super_latch.release();

    }

    public void setQueueHeadLinks(long lsn, long head, long next) {
        LatchTable.Latch this_page_latch = writeLatch(head);
        CachedPage newHeadPage = getPage(head);
        long page_lsn = newHeadPage.getLsn();
        assert page_lsn != 0;
        // Each page is checked on its own lsn, so one page may need the change while the other
        // already has it.
        if (lsn > page_lsn) {
            newHeadPage = getPageAtLsn(head, lsn);
            byte[] new_head_data = newHeadPage.getData();
            checkQueuePage(new_head_data, head);
            Page.pack7(new_head_data, QUEUE_PAGE_NEXT_OFFSET, next);
            newHeadPage.setModified(lsn);
        }
        this_page_latch.release();

        long super_id = getSuperPageId();
        LatchTable.Latch super_latch = writeLatch(super_id);
        CachedPage superPage = getPage(super_id);
        page_lsn = superPage.getLsn();
        assert page_lsn != 0;
        if (lsn > page_lsn) {
            superPage = getPageAtLsn(super_id, lsn);
            byte[] super_data = superPage.getData();
            checkSuperMagic(super_data);
            Page.pack7(super_data, SUPER_QUEUE_HEAD, head);
            // If the queue was empty, the new head is the tail as well.
            if (next == 0) {
                assert head == Page.unpack7(super_data, SUPER_QUEUE_TAIL);
                Page.pack7(super_data, SUPER_QUEUE_TAIL, head);
            }
            superPage.setModified(lsn);
        }
        super_latch.release();
    }

    // ////////////////////////////////////////////////////////////////////
    // // ALLOCATION OF EXTENTS ///
    // ////////////////////////////////////////////////////////////////////

    /**
     * Inserts the newly freed extent in the trees, coalescing it with its
     * neighbours in the block tree where possible.
     *
     * @param session The session to log under.
     * @param first_page First page of the extent to be added.
     * @param size_pages Number of pages of the extent to be added.
     * @param lsn The previous lsn of the session.
     * @param undo_extent The extent to log for undo, may be null.
     */
    private void freeExtent(TransactionSession session, long first_page,
            int size_pages, long lsn, Extent undo_extent) {
        /* sides describes the sides we still need to try to coalesce with. */
        int sides = 3;

        // Each pass looks for a free neighbour that touches the extent on a side still set in
        // sides. Bit 1 is the lower neighbour, which ends at first_page. Bit 2 is the upper
        // neighbour, which starts at first_page + size_pages. Example: freeing pages 100..109 next
        // to free extents 90..99 and 110..114 takes two merges and ends with one extent of 25
        // pages at 90.
        while (true) {
            Extent extent = new Extent(first_page, size_pages);
            Extent far = blockTree.findNeighbour(session, extent, session.getLastLsn(), sides);

            // This is the only exit from the loop. When no neighbour is left, the grown extent
            // goes into the size tree with the caller's lsn and undo extent.
            if (far == null) {
                sizeTree.insertFreeExtent(session, extent, lsn, undo_extent);
                break;
            }

            assert sides != 0;

            // The neighbour leaves the size tree first, and it leaves the block tree only when
            // that worked, so both trees keep listing the same extents. A failed removal does not
            // fail the free; it only clears that side's bit, so the loop ends once both sides are
            // done.
            boolean removed = sizeTree.tryRemoveExtent(session, far);
            long placeID = far.getFirstPage();
            if (removed) {
                // Neighbour removed from both trees: merge it and try again.
                blockTree.removeExtent(session, far);
                int p = far.getNumPages();

                // A lower neighbour moves the start down to its own first page. An upper neighbour
                // leaves the start alone. In both cases size_pages grows by the neighbour's size.
                if (placeID < first_page) {
                    assert (sides & 1) != 0;
                    assert placeID + p == first_page;
                    first_page = placeID;
                } else {
                    assert (sides & 2) != 0;
                    assert first_page + size_pages == placeID;
                }

                size_pages += p;
            } else {
                // Neighbour could not be removed; stop coalescing on that side.
                if (placeID < first_page) {
                    sides = sides & ~1;
                } else {
                    sides = sides & ~2;
                }
            }
        }
    }

    @Override
    int getSuperOffset() {
        return SUPER_END;
    }

    private void cleanIfNeeded() {
        cleanExtents(false);
    }

    @Override
    Extent allocateExtent(TransactionSession session, int desiredSize, int maxSize) {
        // May move entries from the queue into the trees before the search, if cleaning is due.
        cleanIfNeeded();

        // The lsn is read before takeExtent and is passed unchanged to freeExtent below.
        long lsn = session.getLastLsn();
        // A page id of -1 makes this a lookup by size alone.
        Extent result = sizeTree.takeExtent(session, -1L, desiredSize, maxSize);
        if (result == null) {
            return null;
        }
        // Remove the chosen extent from the block tree as well.
        blockTree.removeExtent(session, result);

        long id = result.getFirstPage();
        // Example: a 12-page extent at 500 with maxSize 8 gives the caller pages 500..507. Pages
        // 508..511 are freed again, logged with the shortened result for undo.
        int extra = result.getNumPages() - maxSize;
        if (extra > 0) {
            // Give back the pages beyond maxSize.
            result = new Extent(id, maxSize);

            freeExtent(session, id + maxSize, extra, lsn, result);
        }

        return result;
    }

    /**
     * Re-inserts the extent described by the given arguments in the trees.
     *
     * @param session The session to log under.
     * @param firstPage The first page of the extent.
     * @param numPages The number of pages in the extent.
     * @param lsn The previous lsn of the session.
     */
    @Override
    public void restorePages(TransactionSession session, long firstPage,
            int numPages, long lsn) {
        freeExtent(session, firstPage, numPages, lsn, null);
    }

    /**
     * Frees the given range of pages by appending it to the extent queue,
     * adding a new queue page as long as that fails.
     *
     * @param session The session to log under.
     * @param id The first page of the range.
     * @param size The number of pages in the range.
     */
    @Override
    void freeExtentRange(TransactionSession session, long id, int size) {
        // Repeats until the append succeeds. After a failure, appendQueuePage either links a new
        // tail page or finds that the tail has room again.
        while (true) {
            boolean newPage = tryAppendExtent(session, id, size);
            if (newPage) {
                break;
            } else {
                appendQueuePage(session);
            }
        }
    }

    /**
     * Tries to append the range to the queue tail.
     *
     * @param session The session to log under.
     * @param id The first page of the range.
     * @param size The number of pages in the range.
     * @return false if there is no tail or the tail is full.
     */
    private boolean tryAppendExtent(TransactionSession session, long id,
            int size) {
        // queueCount must be known before adjustQueueCount below changes it.
        initQueueCount();
        long super_id = getSuperPageId();
        LatchTable.Latch super_latch = readLatch(super_id);
        byte[] super_data = readPageData(super_id, super_latch);
        checkSuperMagic(super_data);

        long tail_id = Page.unpack7(super_data, SUPER_QUEUE_TAIL);
        if (tail_id == 0) {
            super_latch.release();
            return false;
        }

        // The tail is write-latched before the super read latch is dropped, so the tail read from
        // the super page is still the tail once latched.
        LatchTable.Latch tail_page_latch = writeLatch(tail_id);
        super_latch.release();

        CachedPage tailPage = getPageForUpdate(tail_id);
        byte[] tail_data = tailPage.getData();
        checkQueuePage(tail_data, tail_id);

        int after_tail = Page.readUnsignedShort(tail_data, QUEUE_TAIL_IN_PAGE);
        // An entry is added only if all 19 bytes fit. For instance, a 4096-byte page holds (4096 -
        // 45) / 19 = 213 entries: after them the tail is at 4092, and 4092 + 19 > 4096.
        if (after_tail + QUEUE_ENTRY_LENGTH > tail_data.length) {
            tail_page_latch.release();
            return false;
        }

        long allocLsn;
        long lsn;

        if (isTemporary()) {
            // Temporary segments use the transaction id as allocation lsn
            // and are not logged.
            allocLsn = session.getTransactionId();
            lsn = 0;
        } else {
            allocLsn = session.getAllocationLsn();
            lsn = TailAppendLog.logTailAppend(session, tail_id,
                    after_tail, id, size);
        }

        writeQueueEntry(tail_data, after_tail, allocLsn, id, size);
        tailPage.setModified(lsn);

        // Only the first allocation lsn after cleanLsn was cleared is kept, so cleanLsn is the
        // oldest point cleaning has to start from.
        markCleanable(allocLsn);

        tail_page_latch.release();

        adjustQueueCount(true);
        return true;
    }

    private synchronized void markCleanable(long lsn) {
        // If a cleaner is running, the segment is not enqueued here; endCleaning enqueues it when
        // the run ends.
        if (cleanLsn == 0) {
            cleanLsn = lsn;
            if (!cleaning2) {
                getServer().getCheckpointer().enqueue(this);
            }
        }
    }

    synchronized void maybeEnqueueCleaning() {
        // Nothing to schedule when the queue is empty and no clean lsn is pending, or while a
        // cleaner runs.
        if ((isQueueEmpty() && cleanLsn == 0) || cleaning2) {
            return;
        }

        getServer().getCheckpointer().enqueue(this);
    }

    /**
     * Writes a queue entry on the tail page, unless the page already has a
     * newer lsn.
     *
     * @param session The session whose allocation lsn is stored.
     * @param lsn The lsn of the log record.
     * @param stage_page_id The queue tail page.
     * @param blocked_in_index The place on the queue tail page.
     * @param id The first page of the extent.
     * @param size The size of the extent.
     */
    public void writeQueueExtent(TransactionSession session,
            long lsn, long stage_page_id, int blocked_in_index,
            long id, int size) {
        LatchTable.Latch queue_tail_latch = writeLatch(stage_page_id);

        CachedPage queueTailPage = getPage(stage_page_id);
        byte[] queue_data_page;

        long page_lsn = queueTailPage.getLsn();
        assert page_lsn != 0;

        // Replay of an append, applied only when the record is newer than the page. The allocation
        // lsn is taken from the session at replay time.
        if (lsn > page_lsn) {
            queueTailPage = getPageAtLsn(stage_page_id, lsn);
            queue_data_page = queueTailPage.getData();
            checkQueuePage(queue_data_page, stage_page_id);
            long alsn = session.getAllocationLsn();
            writeQueueEntry(queue_data_page, blocked_in_index, alsn, id, size);
            queueTailPage.setModified(lsn);
        }

        queue_tail_latch.release();
    }

    private static void writeQueueEntry(byte[] queue_data_page,
            int blocked_in_index, long alloc_lsn, long id, int size) {
        Page.writeLong(queue_data_page, blocked_in_index, alloc_lsn);
        Page.pack7(queue_data_page, blocked_in_index + QUEUE_ENTRY_FIRST_PAGE, id);
        Page.writeInt(queue_data_page, blocked_in_index + QUEUE_ENTRY_NUM_PAGES, size);
        // The tail moves past the new entry: an entry written at 45 sets the tail to 64.
        Page.writeShort(queue_data_page, QUEUE_TAIL_IN_PAGE, blocked_in_index
                + QUEUE_ENTRY_LENGTH);
    }

    /**
     * Clears the size of the queue entry at the given offset.
     *
     * @param session The session to log under.
     * @param page_id The queue page.
     * @param unstaged_in_page The offset of the entry.
     * @param lsn The previous lsn of the session.
     */
    @Override
    public void releaseExtent(TransactionSession session, long page_id,
            int unstaged_in_page, long lsn) {
        LatchTable.Latch queue_page_latch = writeLatch(page_id);

        CachedPage bufferedPage = getPageForUpdate(page_id);
        byte[] queue_data_page = bufferedPage.getData();
        checkQueuePage(queue_data_page, page_id);

        // Only the size field is zeroed. The entry keeps its slot until the head passes it, and
        // cleanQueueHead skips it. queueCount is decremented here, so the cleaner must not count
        // it again.
        long trim_lsn = TailTrimLog.logTailTrim(session, page_id,
                unstaged_in_page, lsn);

        adjustQueueCount(false);

        clearQueueEntryData(queue_data_page, unstaged_in_page);
        bufferedPage.setModified(trim_lsn);

        queue_page_latch.release();
    }

    public void clearQueueEntry(long lsn, long page_id, int unstaged_in_page) {
        LatchTable.Latch queue_page_latch = writeLatch(page_id);

        CachedPage bufferedPage = getPage(page_id);
        byte[] queue_data_page;
        long page_lsn = bufferedPage.getLsn();
        assert page_lsn != 0;
        // Replay of releaseExtent, applied only when the record is newer than the page.
        if (lsn > page_lsn) {
            bufferedPage = getPageAtLsn(page_id, lsn);
            queue_data_page = bufferedPage.getData();
            checkQueuePage(queue_data_page, page_id);

            clearQueueEntryData(queue_data_page, unstaged_in_page);
            bufferedPage.setModified(lsn);
        }

        queue_page_latch.release();
    }

    private static void clearQueueEntryData(byte[] queue_data_page,
            int unstaged_in_page) {
        Page.writeInt(queue_data_page,
                unstaged_in_page + QUEUE_ENTRY_NUM_PAGES, 0);
    }

    /**
     * Appends a new page to the extent queue. If the current tail turns out to
     * have room, the new page is pushed on the allocation stack instead.
     *
     * @param session The session to log under.
     */
    private void appendQueuePage(TransactionSession session) {
        long lsn = session.getLastLsn();
        // The page is allocated before any latch is taken here. It is latched ahead of the super
        // page, and at this point it is not linked into the queue.
        long new_tail_id = allocatePage(session);
        LatchTable.Latch new_tail_latch = writeLatch(new_tail_id);
        CachedPage newTailPage = getNewPage(new_tail_id);
        byte[] new_tail_byte_data = newTailPage.getData();

        long super_id = getSuperPageId();
        initQueuePage(new_tail_byte_data, super_id);

        LatchTable.Latch super_latch = writeLatch(super_id);
        CachedPage superPage = getPageForUpdate(super_id);
        byte[] super_data = superPage.getData();
        checkSuperMagic(super_data);

        long old_tail_id = Page.unpack7(super_data, SUPER_QUEUE_TAIL);

        LatchTable.Latch old_tail_latch = null;
        CachedPage oldTailPage = null;
        if (old_tail_id == 0) {
            // Empty queue: the new page becomes both head and tail.
        } else {
            old_tail_latch = writeLatch(old_tail_id);
            oldTailPage = getPageForUpdate(old_tail_id);
            byte[] old_tail_data = oldTailPage.getData();
            checkQueuePage(old_tail_data, old_tail_id);

            int after_tail = Page.readUnsignedShort(old_tail_data, QUEUE_TAIL_IN_PAGE);

            // The old tail still has room, so no new page is needed.
            if (after_tail + QUEUE_ENTRY_LENGTH <= old_tail_data.length) {
                // Room appeared in the old tail after tryAppendExtent failed, so the new page is
                // not needed. All latches are released first, because pushAllocStack latches this
                // page and the super page itself. The caller then retries the append.
                super_latch.release();
                old_tail_latch.release();
                new_tail_latch.release();
                pushAllocStack(session, new_tail_id, lsn);
                return;
            }
        }

        // One log record covers the super page, the old tail and the new tail, and all three take
        // its lsn. With an empty queue old_tail_id is 0, and setTailPointers sets the head as
        // well.
        long lsnLink = isTemporary() ? 0 : TreeTailLog.writeTailChange(session,
                new_tail_id, old_tail_id, lsn);

        setTailPointers(super_data, old_tail_id, new_tail_id);
        superPage.setModified(lsnLink);
        super_latch.release();

        if (oldTailPage != null) {
            byte[] old_tail_data = oldTailPage.getData();
            linkOldTail(old_tail_data, new_tail_id);
            oldTailPage.setModified(lsnLink);
            old_tail_latch.release();
        }

        newTailPage.setModified(lsnLink);
        new_tail_latch.release();
    }

    public void linkQueueTail(long lsn, long new_tail_id, long old_tail_id) {
        long super_id = getSuperPageId();
        LatchTable.Latch new_tail_latch = writeLatch(new_tail_id);
        // The new tail is rebuilt whatever its lsn. The old tail and the super page change only if
        // they are older than the record. With old_tail_id 0 the queue was empty, and only the
        // super page is linked.
        CachedPage newTailPage = getPageForUpdateAtLsn(new_tail_id, lsn);
        byte[] new_tail_byte_data = newTailPage.getData();
        initQueuePage(new_tail_byte_data, super_id);
        newTailPage.setModified(lsn);
        new_tail_latch.release();

        if (old_tail_id != 0) {
            LatchTable.Latch old_tail_latch = writeLatch(old_tail_id);
            CachedPage oldTailPage = getPage(old_tail_id);
            long page_lsn = oldTailPage.getLsn();
            assert page_lsn != 0;
            if (lsn > page_lsn) {
                oldTailPage = getPageAtLsn(old_tail_id, lsn);
                byte[] old_tail_data = oldTailPage.getData();
                checkQueuePage(old_tail_data, old_tail_id);
                linkOldTail(old_tail_data, new_tail_id);
                oldTailPage.setModified(lsn);
            }
            old_tail_latch.release();
        }

        LatchTable.Latch super_latch = writeLatch(super_id);
        CachedPage superPage = getPage(super_id);
        long page_lsn = superPage.getLsn();
        assert page_lsn != 0;

        if (lsn > page_lsn) {
            superPage = getPageAtLsn(super_id, lsn);
            byte[] super_data = superPage.getData();
            checkSuperMagic(super_data);
            setTailPointers(super_data, old_tail_id, new_tail_id);
            superPage.setModified(lsn);
        }

        super_latch.release();
    }

    private static void initQueuePage(byte[] new_tail_byte_data, long super_root) {
        Page.pack7(new_tail_byte_data, QUEUE_PAGE_OWNER_OFFSET, super_root);
        Page.writeLong(new_tail_byte_data, QUEUE_PAGE_MAGIC_OFFSET,
                QUEUE_PAGE_MAGIC_VALID);
        // Head and tail both at 45 mark an empty page. Entries start right after the header.
        Page.writeShort(new_tail_byte_data, QUEUE_HEAD_IN_PAGE, QUEUE_PAGE_END);
        Page.writeShort(new_tail_byte_data, QUEUE_TAIL_IN_PAGE, QUEUE_PAGE_END);
        Page.pack7(new_tail_byte_data, QUEUE_PAGE_NEXT_OFFSET, 0L);
    }

    private static void linkOldTail(byte[] old_tail_data, long new_tail_id) {
        Page.pack7(old_tail_data, QUEUE_PAGE_NEXT_OFFSET, new_tail_id);
    }

    private static void setTailPointers(byte[] super_data, long old_tail_id,
            long newTailId) {
        // Appending to an empty queue makes the new page the head as well.
        if (old_tail_id == 0) {
            Page.pack7(super_data, SUPER_QUEUE_HEAD, newTailId);
        }
        Page.pack7(super_data, SUPER_QUEUE_TAIL, newTailId);
    }

    @Override
    void doRelease(TransactionSession session, boolean force,
            boolean reserve, boolean skipDataFiles, boolean redo) {
        long superid = getSuperPageId();
        LatchTable.Latch super_latch = writeLatch(superid);
        // A null session is allowed only during redo. The update bracket is opened only when there
        // is a session, and the super latch is released whatever removeSegment does.
        if (session != null) {
            session.beginUpdate();
        } else {
            assert redo;
        }
        try {
            removeSegment(session, force, reserve, skipDataFiles, redo);
        } finally {
            super_latch.release();
            if (session != null) {
                session.endUpdate();
            }
        }
    }

    @Override
    void doDetach(boolean isDetachPoint, boolean redo) {
        long super_id = getSuperPageId();

        // prevent segment to be cleaned
        setCleaningAllowed(false);

        LatchTable.Latch super_latch = writeLatch(super_id);
        try {
            markDetached(isDetachPoint, redo);
        } finally {
            super_latch.release();

            // check if we need to enable cleaning
            if (isReadWrite() && getBindingNodes().contains(
                    getServer().getNodeName())) {
                // Cleaning is scheduled again only when the segment is read-write and this node is
                // one of its binding nodes.
                maybeEnqueueCleaning();
            }
        }
    }

    @Override
    long getNonDataPageCount() {
        final class PageCounter implements PageVisitor {
            private long value;
            private boolean counting;

            private long countPages() {
                // Extent pages are counted only while walking the size tree. The block tree, queue
                // and alloc stack add only their own chain pages. All walks pass true, so the
                // caller must hold the super page latch.
                counting = true;
                sizeTree.forEachPage(true, this);

                counting = false;
                blockTree.forEachPage(true, this);
                visitQueue(true, this);
                visitAllocStack(true, this);

                return value;
            }

            @Override
            public void onChainPage(long pageid) {
                ++value;
            }

            @Override
            public void onExtentPage(long pageid) {
                if (counting) {
                    ++value;
                }
            }
        }

        return new PageCounter().countPages();
    }

    /**
     * Counts the pages of the extents in the size tree.
     */
    @Override
    long getFreePageCount() {
        final class ExtentCounter implements PageVisitor {
            private long value;

            private long countPages() {
                // Only pages inside size-tree extents are counted. Chain pages and queue entries
                // add nothing.
                sizeTree.forEachPage(false, this);
                return value;
            }

            @Override
            public void onChainPage(long pageid) {
                /* nothing */
            }

            @Override
            public void onExtentPage(long pageid) {
                ++value;
            }
        }

        return new ExtentCounter().countPages();
    }

    /**
     * Clears the bits of all admin and free pages of this segment in the
     * BitSet, used for consistency check.
     */
    @Override
    void markPages(final BitSet bits, final int fileid) {
        abstract class ClearingVisitor implements PageVisitor {
            final BitSet bits;

            final int fileid;

            ClearingVisitor(BitSet bits, int fileid) {
                this.bits = bits;
                this.fileid = fileid;
            }

            @Override
            public final void onChainPage(long pageid) {
                clearBit(bits, fileid, pageid);
            }
        }

        PageVisitor extentClearer = new ClearingVisitor(bits, fileid) {
            @Override
            public void onExtentPage(long pageid) {
                clearBit(bits, fileid, pageid);
            }
        };

        // The size tree clears the bits of its extents first. The block tree then only asserts
        // that those bits are already clear, so every extent must be present in both trees.
        sizeTree.forEachPage(false, extentClearer);

        blockTree.forEachPage(false, new ClearingVisitor(bits, fileid) {
            @Override
            public void onExtentPage(long pageid) {
                assert Server.getFileNumber(pageid) == fileid : Long.toHexString(pageid);

                int bit = (int) FederationServer.getOffsetInFile(pageid);
                assert bit >= 0 && !bits.get(bit) : Long.toHexString(pageid);
            }
        });

        visitQueue(false, extentClearer);

        visitAllocStack(false, extentClearer);
    }

    private static void clearBit(BitSet bits, int fileid, long pageid) {
        assert Server.getFileNumber(pageid) == fileid : Long.toHexString(pageid);

        int bit = (int) FederationServer.getOffsetInFile(pageid);

        // Each page may be cleared once. A page met twice, whether in two structures or twice in
        // one, fails this assert.
        assert bit >= 0 && bits.get(bit) : Long.toHexString(pageid);

        bits.clear(bit);
    }

    /**
     * Visits all queue pages and all pages of the extents in the queue.
     *
     * @param lockAlreadyHeld whether the super page latch is already held
     * @param action the visitor
     */
    private void visitQueue(boolean lockAlreadyHeld, final PageVisitor action) {
        long super_id = getSuperPageId();
        // With lockAlreadyHeld the caller already holds the super page latch, so none is taken and
        // super_latch starts as null. While aSuper_id still equals super_id that null latch is
        // never released.
        LatchTable.Latch super_latch = lockAlreadyHeld ? null : readLatch(super_id);
        byte[] super_data = readPageData(super_id, super_latch);

        checkSuperMagic(super_data);

        long aSuper_id = super_id;
        long pid = Page.unpack7(super_data, SUPER_QUEUE_HEAD);

        while (pid != 0) {
            // Latch coupling: the next page is latched before the previous latch is released, so
            // the chain cannot change between reading a next pointer and latching the page it
            // names.
            LatchTable.Latch nextLatch = readLatch(pid);

            if (!lockAlreadyHeld || aSuper_id != super_id) {
                super_latch.release();
            }

            super_latch = nextLatch;

            action.onChainPage(pid);

            byte[] data = readPageData(pid, super_latch);
            checkQueuePage(data, pid);

            int head = Page.readUnsignedShort(data, QUEUE_HEAD_IN_PAGE);
            int tail = Page.readUnsignedShort(data, QUEUE_TAIL_IN_PAGE);

            for (int slot = head; slot < tail; slot += QUEUE_ENTRY_LENGTH) {
                long start = Page.unpack7(data, slot + QUEUE_ENTRY_FIRST_PAGE);
                int extentSize = Page.readInt(data, slot + QUEUE_ENTRY_NUM_PAGES);

                // Every page of every entry is visited. An entry cleared to size 0 visits none.
                for (int i = 0; i < extentSize; ++i) {
                    action.onExtentPage(start + i);
                }
            }

            aSuper_id = pid;
            pid = Page.unpack7(data, QUEUE_PAGE_NEXT_OFFSET);
        }

        if (!lockAlreadyHeld || aSuper_id != super_id) {
            super_latch.release();
        }

    }

    private void visitAllocStack(boolean lockAlreadyHeld, PageVisitor action) {
        long super_id = getSuperPageId();
        // Same latch rules as visitQueue: with lockAlreadyHeld the caller's super latch is neither
        // taken nor released.
        LatchTable.Latch super_latch = lockAlreadyHeld ? null : readLatch(super_id);
        byte[] super_data = readPageData(super_id, super_latch);

        checkSuperMagic(super_data);

        long aSuper_id = super_id;
        long pid = Page.unpack7(super_data, SUPER_ALLOC_STACK_HEAD);

        while (pid != 0) {
            LatchTable.Latch nextLatch = readLatch(pid);

            if (!lockAlreadyHeld || aSuper_id != super_id) {
                super_latch.release();
            }

            super_latch = nextLatch;

            action.onChainPage(pid);

            byte[] alloc_data = readPageData(pid, super_latch);
            checkAllocPage(alloc_data, pid);

            aSuper_id = pid;
            pid = Page.unpack7(alloc_data, ALLOC_PAGE_NEXT);
        }

        if (!lockAlreadyHeld || aSuper_id != super_id) {
            super_latch.release();
        }
    }

    @Override
    public void writeSegmentData() {
        getServer().getCheckpointer().cleanSegment(this);
    }

    /**
     * Inserts an extent in the size or block tree.
     *
     * @param session The session to log under.
     * @param sid Identifies whether to use the size or block tree.
     * @param firstPage The first page of the extent to insert.
     * @param numPages The number of pages in the extent to insert.
     * @param lsn The previous lsn of the session.
     */
    public void addExtentToTree(TransactionSession session, boolean sid,
            long firstPage, int numPages, long lsn) {
        ExtentTree whichTree = selectTree(sid);

        Extent extent = new Extent(firstPage, numPages);

        whichTree.insertExtent(session, extent, lsn);
    }

    /**
     * Inserts the given extent at the given position of a tree page.
     *
     * @param lsn The lsn of the log record
     * @param pid Tree page to insert the extent into
     * @param keynum Position in that page
     * @param sid Identifies whether to use the size or block tree
     * @param firstPage First page of the extent to insert
     * @param numPages Number of pages in the extent to insert
     */
    public void addTreeEntry(long lsn, long pid, int keynum, boolean sid,
            long firstPage, int numPages) {
        ExtentTree tree = selectTree(sid);

        tree.insertEntry(lsn, pid, keynum, firstPage, numPages);
    }

    /**
     * Removes the entry at the given position of a tree page.
     *
     * @param lsn The lsn of the log record
     * @param pid Tree page to remove the entry from
     * @param keynum Position in that page
     * @param sid Identifies whether to use the size or block tree
     */
    public void removeTreeEntry(long lsn, long pid, int keynum, boolean sid) {
        ExtentTree tree = selectTree(sid);

        tree.removeEntry(lsn, pid, keynum);
    }

    /**
     * Removes an extent from the size or block tree.
     *
     * @param session The session to log under.
     * @param sid Identifies whether to use the size or block tree.
     * @param firstPage The first page of the extent.
     * @param numPages The number of pages in the extent.
     * @param lsn The previous lsn of the session.
     */
    public void removeExtentFromTree(TransactionSession session, boolean sid,
            long firstPage, int numPages, long lsn) {
        ExtentTree tree = selectTree(sid);

        Extent extent = new Extent(firstPage, numPages);

        tree.deleteExtent(session, extent, lsn);
    }

    /**
     * Updates the key at the given position of a tree page.
     *
     * @param lsn The lsn of the log record
     * @param pid Tree page
     * @param keynum Position in that page
     * @param sid Identifies whether to use the size or block tree
     */
    public void updateTreeKey(long lsn, long pid, int keynum, boolean sid) {
        ExtentTree tree = selectTree(sid);

        tree.updateKey(lsn, pid, keynum);
    }

    /**
     * Replaces the entry at the given position of a tree page.
     *
     * @param lsn The lsn of the log record
     * @param id Tree page
     * @param keynum Position in that page
     * @param sid Identifies whether to use the size or block tree
     * @param firstPage First page of the new extent
     * @param numPages Number of pages in the new extent
     */
    public void replaceTreeEntry(long lsn, long id, int keynum, boolean sid,
            long firstPage, int numPages) {
        ExtentTree tree = selectTree(sid);

        tree.replaceEntry(lsn, id, keynum, firstPage, numPages);
    }

    /**
     * Sets a new root page on the given tree.
     *
     * @param lsn The lsn of the log record
     * @param newPageId The new root page.
     * @param oldRoot The old root page.
     * @param oldDepth The depth of the tree under the old root.
     * @param sid Identifies whether to use the size or block tree
     */
    public void setTreeRoot(long lsn, long newPageId, long oldRoot, int oldDepth,
            boolean sid) {
        ExtentTree tree = selectTree(sid);

        tree.setRoot(lsn, newPageId, oldRoot, oldDepth);
    }

    /**
     * Splits a tree node.
     */
    public void splitTreeNode(long lsn, long parent, long child, long newPageId,
            int parentKeynum, long splitExtentFirstPage, int splitExtentNumPages,
            int splitKey, boolean sid, byte[] newContent, int newDataOffset, int newDataLength) {
        ExtentTree tree = selectTree(sid);

        tree.splitNode(lsn, parent, child, newPageId, parentKeynum, splitExtentFirstPage,
                splitExtentNumPages, splitKey, newContent, newDataOffset, newDataLength);

    }

    /**
     * Pushes the given page on the alloc stack.
     *
     * @param session The session to log under.
     * @param pid The page to push.
     * @param lsn The previous lsn of the session.
     */
    public void pushAllocStackPage(TransactionSession session, long pid, long lsn) {
        pushAllocStack(session, pid, lsn);
    }

    /**
     * @param lsn The lsn of the log record
     * @param pid the parent page
     * @param keynum position of the key in the parent page
     * @param sid identifies whether to use the size or block tree
     */
    public void updateTreeParent(long lsn, long pid, int keynum, boolean sid) {
        ExtentTree tree = selectTree(sid);

        tree.updateParent(lsn, pid, keynum);
    }

    public void flushTree(long pageLSN, boolean sid) {
        ExtentTree tree = selectTree(sid);

        tree.flush(pageLSN);
    }

    private ExtentTree selectTree(boolean sid) {

        // true selects the size tree and false the block tree. Every replay and logging method
        // above depends on this mapping.
        return (sid ? sizeTree : blockTree);
    }

    /**
     * onChainPage gets each of the structure's own pages, and onExtentPage gets every page of a
     * free extent the structure lists.
     */
    interface PageVisitor {
        void onChainPage(long pageid);

        void onExtentPage(long pageid);
    }

    /**
     * Extent tree sorted on block address.
     */
    private static final class BlockTree extends ExtentTree {
        private BlockTree(TreeSegment segment) {
            super(segment);
        }

        @Override
        boolean isSizeTree() {
            return false;
        }

        @Override
        long readRoot(byte[] superData) {
            return Page.unpack7(superData, SUPER_BLOCK_TREE_ROOT);
        }

        @Override
        void writeRoot(byte[] superData, long root) {
            Page.pack7(superData, SUPER_BLOCK_TREE_ROOT, root);
        }

        @Override
        int readDepth(byte[] superData) {
            return Page.unpack1(superData, SUPER_BLOCK_TREE_DEPTH);
        }

        @Override
        void writeDepth(byte[] superData, int depth) {
            Page.writeByte(superData, SUPER_BLOCK_TREE_DEPTH, depth);
        }

        @Override
        long getNodeMagic() {
            return -6146148833597510163L;
        }

        @Override
        long getLeafMagic() {
            return 4090564158926354298L;
        }

        @Override
        int compare(Extent extent, long firstPage, int numPages) {
            // Ordered by first page, then by size. Two extents compare equal only if both values
            // match.
            long extentFirstPage = extent.getFirstPage();
            if (extentFirstPage == firstPage) {
                int extentNumPages = extent.getNumPages();
                if (extentNumPages == numPages) {
                    return 0;
                }
                return extentNumPages < numPages ? -1 : 1;
            }
            return extentFirstPage < firstPage ? -1 : 1;
        }

        @Override
        boolean matches(int numPages, long numId, int desiredSize, long desiredID) {
            assert desiredSize == -1;
            // An extent matches when desiredID lies inside it. For an extent at 100 with 10 pages,
            // ids 100..109 match and 110 does not. Block-tree lookups always pass desiredSize -1.
            if (numId != desiredID && (numId >= desiredID || numId + numPages <= desiredID)) {
                return false;
            }
            return true;
        }

        @Override
        boolean isBefore(int numPages, int desiredSize, long numId, long desiredID) {
            // Only the page id decides the order; the sizes are ignored.
            if (numId < desiredID) {
                return true;
            }
            return false;
        }
    }

    /**
     * Extent tree sorted on size.
     */
    private static final class SizeTree extends ExtentTree {
        private SizeTree(TreeSegment segment) {
            super(segment);
        }

        @Override
        boolean isSizeTree() {
            return true;
        }

        @Override
        long readRoot(byte[] superData) {
            return Page.unpack7(superData, SUPER_SIZE_TREE_ROOT);
        }

        @Override
        void writeRoot(byte[] superData, long root) {
            Page.pack7(superData, SUPER_SIZE_TREE_ROOT, root);
        }

        @Override
        int readDepth(byte[] superData) {
            return Page.unpack1(superData, SUPER_SIZE_TREE_DEPTH);
        }

        @Override
        void writeDepth(byte[] superData, int depth) {
            Page.writeByte(superData, SUPER_SIZE_TREE_DEPTH, depth);
        }

        @Override
        long getNodeMagic() {
            return -5796546006026900790L;
        }

        @Override
        long getLeafMagic() {
            return 6705666757025182668L;
        }

        @Override
        int compare(Extent extent, long firstPage, int numPages) {
            // Ordered by size, with ties broken by first page, so extents of equal size still have
            // distinct keys.
            int extentNumPages = extent.getNumPages();
            if (extentNumPages == numPages) {
                long extentFirstPage = extent.getFirstPage();
                if (extentFirstPage == firstPage) {
                    return 0;
                }
                return extentFirstPage < firstPage ? -1 : 1;
            }
            return extentNumPages < numPages ? -1 : 1;
        }

        @Override
        boolean matches(int numPages, long numId, int desiredSize, long desiredID) {
            assert desiredID == -1L;
            // Only an exact size matches. Size-tree lookups always pass desiredID -1.
            if (numPages == desiredSize) {
                return true;
            }
            return false;
        }

        @Override
        boolean isBefore(int numPages, int desiredSize, long pageId, long desiredId) {
            // Only the size decides the order; the page ids are ignored.
            if (numPages < desiredSize) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void collectAdminPages(BasicPagesList dbPagesList, TransactionSession session) {
        for (SegmentFile dataFile : getDataFiles()) {
            PagesListChecker.checkAndSetDbPagesList(dbPagesList, dataFile.getHeaderPageId(), describe(), session);
        }
        collectAllocStackPages(dbPagesList, session);
        collectQueuePages(dbPagesList, session);
        sizeTree.collectTreePages(dbPagesList, session);
        blockTree.collectTreePages(dbPagesList, session);
    }

    private void collectAllocStackPages(BasicPagesList dbPagesList, Session session) {
        long super_id = getSuperPageId();
        LatchTable.Latch prev_latch = readLatch(super_id);
        byte[] super_data = readPageData(super_id, prev_latch);

        long head = Page.unpack7(super_data, SUPER_ALLOC_STACK_HEAD);
        while (head != 0) {
            // Same coupling here: the next stack page is latched before the previous latch is
            // released.
            LatchTable.Latch head_latch = readLatch(head);
            prev_latch.release();
            PagesListChecker.checkAndSetDbPagesList(dbPagesList, head, describe(), session);
            byte[] head_data = readPageData(head, head_latch);
            prev_latch = head_latch;
            head = Page.unpack7(head_data, ALLOC_PAGE_NEXT);
        }
        prev_latch.release();
    }

    private void collectQueuePages(BasicPagesList dbPagesList, final Session session) {
        forEachQueuePage(dbPagesList, new Segment.PageTask() {
            @Override
            public void processPage(long pageid, byte[] data, Object userData) {
                PagesListChecker.checkAndSetDbPagesList((BasicPagesList) userData, pageid,
                        TreeSegment.this.describe(), session);
            }
        });
    }

    @Override
    boolean isFreePage(long pageid) {
        // A page is free if it lies in a queue entry or in a block-tree extent. The size tree is
        // not consulted.
        if (!queueContainsPage(pageid) && !blockTree.containsPage(pageid)) {
            return false;
        }
        return true;
    }

    private boolean queueContainsPage(long pageid) {
        Segment.PageSearch search = new Segment.PageSearch(pageid, false);
        forEachQueuePage(search, new Segment.PageTask() {
            @Override
            public void processPage(long pageid2, byte[] data, Object userData) {
                Segment.PageSearch search2 = (Segment.PageSearch) userData;
                int head = Page.readUnsignedShort(data, QUEUE_HEAD_IN_PAGE);
                int tail = Page.readUnsignedShort(data, QUEUE_TAIL_IN_PAGE);
                // This is a linear scan over every page of every entry. The return ends only the
                // scan of this page; forEachQueuePage still walks the remaining pages, but found
                // stays true.
                for (int offset = head; offset < tail; offset += QUEUE_ENTRY_LENGTH) {
                    long firstPage = Page.unpack7(data, offset + QUEUE_ENTRY_FIRST_PAGE);
                    int numPages = Page.readInt(data, offset + QUEUE_ENTRY_NUM_PAGES);
                    for (long id = firstPage; id < firstPage + numPages; id++) {
                        if (id == search2.pageid) {
                            search2.found = true;
                            return;
                        }
                    }
                }
            }
        });
        return search.found;
    }

    /**
     * Runs the task on every page of the extent queue.
     */
    private void forEachQueuePage(Object userData, Segment.PageTask task) {
        long super_id = getSuperPageId();
        LatchTable.Latch prev_latch = readLatch(super_id);
        byte[] super_data = readPageData(super_id, prev_latch);

        long pid = Page.unpack7(super_data, SUPER_QUEUE_HEAD);
        while (pid != 0) {
            // Latch coupling: the next page is latched before the previous latch is released.
            LatchTable.Latch page_latch = readLatch(pid);
            prev_latch.release();
            byte[] data = readPageData(pid, page_latch);
            task.handlePage(pid, data, userData);
            prev_latch = page_latch;
            pid = Page.unpack7(data, QUEUE_PAGE_NEXT_OFFSET);
        }
        prev_latch.release();
    }

    @Override
    public void collectFreePages(BasicPagesList dbPagesList, Session session) {
        collectQueueExtentPages(dbPagesList, session);
        blockTree.collectExtentPages(dbPagesList, session);
    }

    private void collectQueueExtentPages(BasicPagesList dbPagesList, final Session session) {
        forEachQueuePage(dbPagesList, new Segment.PageTask() {
            @Override
            public void processPage(long pageid, byte[] data, Object userData) {
                int head = Page.readUnsignedShort(data, QUEUE_HEAD_IN_PAGE);
                int tail = Page.readUnsignedShort(data, QUEUE_TAIL_IN_PAGE);
                for (int offset = head; offset < tail; offset += QUEUE_ENTRY_LENGTH) {
                    long firstPage = Page.unpack7(data, offset + QUEUE_ENTRY_FIRST_PAGE);
                    int numPages = Page.readInt(data, offset + QUEUE_ENTRY_NUM_PAGES);
                    for (long id = firstPage; id < firstPage + numPages; id++) {
                        PagesListChecker.checkAndSetDbPagesList((BasicPagesList) userData, id,
                                TreeSegment.this.describe(), session);
                    }
                }
            }
        });
    }

    String describe() {
        return "tree segment id='" + getId() + "'";
    }

    /**
     * Verifies the administration pages of the segment.
     *
     * @param session the session to verify under
     * @param pw writer for the report
     * @return whether the segment is consistent
     */
    @Override
    boolean verifyPage(TransactionSession session, ReportPrinter pw) {
        pw.printBanner("Tree segment id=" + getId() + ", dbid="
                + session.getDatabase().getName() + " consistency report.");

        boolean ok = true;
        try {
            // 1. check super page

            if (!verifySuperblock(pw)) {
                // Every later check reaches its structure through the super page, so a bad super
                // page ends the check at once.
                return false;
            }

            // 2. alloc stack, foreach page :
            // 2.1 nextpointer valid
            // 2.2 owner = current super
            // 2.3 magic number valid

            ok = verifyAllocStack(pw) ? ok : false;

            // 3. extent queue :

            ok = verifyQueue(pw) ? ok : false;

            // 4. size tree (recursive)

            ok = verifySizeTree(pw) ? ok : false;

            // 5. block tree (recursive)

            ok = verifyBlockTree(pw) ? ok : false;

            // 6. block and size tree must contain same extent entries

            ok = verifyTrees(pw) ? ok : false;

            if (ok) {
                pw.printConsistent("tree segment");
            } else {
                pw.printFailed();
            }

            return ok;

        } catch (Throwable ex) {
            pw.println("exception occured during tree segment administration space consistency check : " + ex.toString());
            pw.printFailed();
            return false;
        }
    }

    /**
     * Verify if all superblock fields have valid data. Check existence of root
     * pages.
     */
    private boolean verifySuperblock(ReportPrinter pw) {
        long super_id = getSuperPageId();
        LatchTable.Latch super_latch = null;

        try {

            super_latch = readLatch(super_id);
            byte[] super_data = readPageData(super_id, super_latch);

            long aMagic = 0L;
            if ((aMagic = Page.readLong(super_data, SUPER_MAGIC)) != SUPER_MAGIC_VALID) {
                pw.println("Corrupted superblock : incorrect magic number : "
                        + Long.toHexString(aMagic));
                return false;
            }

            // allocation stack, queue and tree roots may be null (0)

            if (!verifyRootPage(super_data, SUPER_ALLOC_STACK_HEAD, pw,
                    "corrupted SUPER_ALLOC_STACK_HEAD")) {
                return false;
            }
            if (!verifyRootPage(super_data, SUPER_QUEUE_HEAD, pw,
                    "corrupted SUPER_QUEUE_HEAD")) {
                return false;
            }
            if (!verifyRootPage(super_data, SUPER_QUEUE_TAIL, pw,
                    "corrupted SUPER_QUEUE_TAIL")) {
                return false;
            }
            if (!verifyRootPage(super_data, SUPER_BLOCK_TREE_ROOT, pw,
                    "corrupted SUPER_BLOCK_TREE_ROOT")) {
                return false;
            }
            if (!verifyRootPage(super_data, SUPER_SIZE_TREE_ROOT, pw,
                    "corrupted SUPER_SIZE_TREE_ROOT")) {
                return false;
            }

            int tdepth = Page.unpack1(super_data, SUPER_BLOCK_TREE_DEPTH);

            if (tdepth < 0) {
                pw.println("Corrupted block tree depth : "
                        + Integer.toString(tdepth));
                return false;
            }

            tdepth = Page.unpack1(super_data, SUPER_SIZE_TREE_DEPTH);

            if (tdepth < 0) {
                pw.println("Corrupted size tree depth : "
                        + Integer.toString(tdepth));
                return false;
            }

        } finally {
            if (super_latch != null) {
                super_latch.release();
            }
        }
        return true;
    }

    /**
     * Reads the page referenced at the given offset of the super page, if any,
     * and checks that it is readable.
     */
    private boolean verifyRootPage(byte[] super_data, int offset, ReportPrinter pw,
            String remark) {
        long page_id = Page.unpack7(super_data, offset);

        if (page_id == 0) {
            return true;
        }

        boolean ok = true;
        LatchTable.Latch page_latch = readLatch(page_id);
        if (readPageChecked(page_id, page_latch, pw, remark) == null) {
            ok = false;
        }
        page_latch.release();
        return ok;
    }

    /**
     * Go through the allocation stack and check consistency, checking all pages
     * in the stack.
     */
    private boolean verifyAllocStack(ReportPrinter pw) {

        long super_id = getSuperPageId();
        LatchTable.Latch super_latch = readLatch(super_id);
        byte[] super_data = readPageData(super_id, super_latch);

        long pid = Page.unpack7(super_data, SUPER_ALLOC_STACK_HEAD);
        while (pid != 0) {
            LatchTable.Latch nextLatch = readLatch(pid);

            super_latch.release();
            super_latch = nextLatch;

            byte[] alloc_data = readPageChecked(pid, super_latch, pw,
                    "corrupted pointer to next stack admin page, id="
                    + Long.toHexString(pid));

            if (alloc_data == null) {
                super_latch.release();
                return false;
            }

            long owner = Page.unpack7(alloc_data, ALLOC_PAGE_OWNER_OFFSET);
            if (owner != super_id) {
                pw.println("Corrupted stack owner id : "
                        + Long.toHexString(owner) + "super id="
                        + Long.toHexString(super_id));
                super_latch.release();
                return false;
            }

            long aMagic = Page.readLong(alloc_data, ALLOC_PAGE_MAGIC_OFFSET);
            if (aMagic != ALLOC_PAGE_MAGIC_VALID) {
                pw.println("allocation admin page corrupted : magic="
                        + Long.toHexString(aMagic));
                super_latch.release();
                return false;
            }

            pid = Page.unpack7(alloc_data, ALLOC_PAGE_NEXT);
        } // while alloc stack page not null

        super_latch.release();
        return true;
    }

    /**
     * Go through the extent queue and check consistency, checking all pages
     * in the queue.
     */
    private boolean verifyQueue(ReportPrinter pw) {

        long super_id = getSuperPageId();
        LatchTable.Latch super_latch = readLatch(super_id);
        byte[] super_data = readPageData(super_id, super_latch);

        long pid = Page.unpack7(super_data, SUPER_QUEUE_HEAD);
        long tail = Page.unpack7(super_data, SUPER_QUEUE_TAIL);

        // prev_id starts as the head, so an empty queue passes only if the tail is 0 as well.
        long prev_id = pid;
        while (pid != 0) {
            LatchTable.Latch nextLatch = readLatch(pid);

            super_latch.release();
            super_latch = nextLatch;

            byte[] queue_data = readPageChecked(pid, super_latch, pw,
                    "corrupted pointer to queue page, id="
                    + Long.toHexString(pid));
            if (queue_data == null) {
                super_latch.release();
                return false;
            }

            if (!verifyQueuePage(queue_data, pid, pw)) {
                super_latch.release();
                return false;
            }

            prev_id = pid;
            pid = Page.unpack7(queue_data, QUEUE_PAGE_NEXT_OFFSET);
        } // while queue page not null

        super_latch.release();

        // check if tail is last page in queue
        if (prev_id != tail) {
            pw.println("last page id=" + Long.toHexString(prev_id)
                    + " is not equal to tail pageid=" + Long.toHexString(tail));
            return false;
        }

        return true;
    }

    private boolean verifySizeTree(ReportPrinter pw) {
        return sizeTree.checkConsistency(pw);
    }

    private boolean verifyBlockTree(ReportPrinter pw) {
        return blockTree.checkConsistency(pw);
    }

    private boolean verifyTrees(ReportPrinter pw) {
        return ExtentTree.checkSizeAndBlockTrees(blockTree, sizeTree, pw);
    }

    /**
     * Reads a page; if some kind of exception occurs, reports it and returns
     * null.
     */
    byte[] readPageChecked(long pid, LatchTable.Latch latch, ReportPrinter pw,
            String errorMessage) {
        try {
            byte[] result = readPageData(pid, null);
            return result;
        } catch (Exception ex) {
            pw.println(errorMessage + " page is not readable, pageid="
                    + Long.toHexString(pid) + " exception occured : "
                    + ex.toString());
        }
        return null;
    }

    /**
     * Checks that the extent lies in a known datafile and that its size is
     * within the size of that datafile.
     */
    boolean verifyExtent(long firstPage, int size, ReportPrinter pw) {
        SegmentFile datafile = getServer().getDataFile(firstPage);
        if (datafile == null) {
            pw.println("Corrupted segment, cannot find datafile for pageid="
                    + Long.toHexString(firstPage));
            return false;
        }
        long filePagesNum = datafile.getPageCount();
        // A size of 0 passes, since entries cleared by releaseExtent have size 0.
        if (size < 0 || size > filePagesNum) {
            pw.println("Corrupted extent, num pages=" + Integer.toString(size)
                    + " wrong number of pages in DataFile ="
                    + Long.toString(filePagesNum));
            return false;
        }
        return true;
    }

    /**
     * Verifies the header and the entries of a queue page. If an error occurs,
     * returns false.
     */
    private boolean verifyQueuePage(byte[] queue_data, long pid, ReportPrinter pw) {
        try {
            // 1. owner = current super
            // 2. magic number valid

            long owner = Page.unpack7(queue_data, QUEUE_PAGE_OWNER_OFFSET);
            if (owner != getSuperPageId()) {
                pw.println("Page " + Long.toHexString(pid)
                        + " in extent queue contains incorrect owner");
                return false;
            }

            if (Page.readLong(queue_data, QUEUE_PAGE_MAGIC_OFFSET) != QUEUE_PAGE_MAGIC_VALID) {
                pw.println("Page " + Long.toHexString(pid)
                        + " in extent queue contains incorrect magic number");
                return false;
            }

            // 3. head and tail in range ( <= data.length)
            // 4. head <=tail
            int head = Page.readUnsignedShort(queue_data, QUEUE_HEAD_IN_PAGE);
            int tail = Page.readUnsignedShort(queue_data, QUEUE_TAIL_IN_PAGE);

            // Offsets are range-checked before they are compared, so a wild head or tail is
            // reported as such rather than as head after tail.
            if (head > queue_data.length || tail > queue_data.length) {
                pw.println("Page " + Long.toHexString(pid)
                        + " in extent queue contains incorrect head or tail in page : "
                        + Integer.toString(head) + " " + Integer.toString(tail));
                return false;
            }

            if (head > tail) {
                pw.println("Page " + Long.toHexString(pid)
                        + " in extent queue has head after tail");
                return false;
            }

            // check the entries

            for (int offset = head; offset < tail; offset += QUEUE_ENTRY_LENGTH) {
                long allocLSN = Page.readLong(queue_data, offset);

                long extent_first_page = Page.unpack7(queue_data, offset
                        + QUEUE_ENTRY_FIRST_PAGE);
                int size = Page.readInt(queue_data, offset
                        + QUEUE_ENTRY_NUM_PAGES);

                // check if lsn is valid

                if (!getServer().getLogManager().isValidLsn(allocLSN,
                        isTemporary())) {
                    pw.println("tree segment queue structure corrupted : alloc lsn="
                            + Long.toHexString(allocLSN) + " is not valid");
                    return false;
                }

                if (!verifyExtent(extent_first_page, size, pw)) {
                    return false; // if size < 0 or exceeds datafile size
                }
            }

            // The same rule as checkQueuePage: only a full page may point to a next page.
            if (Page.unpack7(queue_data, QUEUE_PAGE_NEXT_OFFSET) != 0
                    && tail + QUEUE_ENTRY_LENGTH < queue_data.length) {
                pw.println("Page " + Long.toHexString(pid)
                        + " in extent queue has next, but is not full");
                return false;
            }

            return true;
        } catch (Throwable t) {
            pw.println("tree segment check exception : " + t);
            return false;
        }
    }

    /**
     * Tests if the front page of the extent queue holds no entries, or if the
     * queue is empty.
     */
    public boolean hasNoFrontEntries() {

        long super_id = getSuperPageId();
        LatchTable.Latch super_latch = readLatch(super_id);
        byte[] super_data = readPageData(super_id, super_latch);

        long ptid = Page.unpack7(super_data, SUPER_QUEUE_HEAD);
        if (ptid == 0) {
            super_latch.release();
            return true;
        }

        // The head page is latched before the super latch is released, so it cannot be removed in
        // between.
        LatchTable.Latch page_latch = readLatch(ptid);
        super_latch.release();
        byte[] page_data = readPageData(ptid, page_latch);

        int head = Page.readUnsignedShort(page_data, QUEUE_HEAD_IN_PAGE);
        int tail = Page.readUnsignedShort(page_data, QUEUE_TAIL_IN_PAGE);
        page_latch.release();

        // A drained head page counts as having no front entries, even if later pages still hold
        // entries.
        if (head >= tail) {
            return true;
        }

        return false;
    }

    @Override
    void corruptOther(TransactionSession session,
            SegmentCorruptionType spec) {

        // These two types change nothing here, so no latch is taken.
        if (spec == SegmentCorruptionType.CORRUPT_NOTHING
                || spec == SegmentCorruptionType.CORRUPT_EXTERNAL_INDEX) {
            return;
        }

        FederationServer server = session.getServer();

        long super_id = getSuperPageId();
        LatchTable.Latch latch = writeLatch(super_id);
        boolean doRelease = true;

        try {
            CachedPage superPage = session.getBufferPool().getPageForUpdate(server, super_id);
            byte[] super_data = superPage.getData();

            if (spec == SegmentCorruptionType.CORRUPT_SUPERBLOCK) {

                fillSuperPage(super_data);

            } else if (spec == SegmentCorruptionType.CORRUPT_SUPERBLOCK_MAGIC_NUMBER) {

                Page.writeLong(super_data, SUPER_MAGIC, 111L);

            } else if (spec == SegmentCorruptionType.CORRUPT_TREE_SUPER_SUPER_ALLOC_STACK_HEAD) {

                Page.pack7(super_data, SUPER_ALLOC_STACK_HEAD, -1L);

            } else if (spec == SegmentCorruptionType.CORRUPT_TREE_SUPER_QUEUE_HEAD) {

                Page.pack7(super_data, SUPER_QUEUE_HEAD, -1L);

            } else if (spec == SegmentCorruptionType.CORRUPT_TREE_SUPER_QUEUE_TAIL) {

                Page.pack7(super_data, SUPER_QUEUE_TAIL, -1L);

            } else if (spec == SegmentCorruptionType.CORRUPT_TREE_SUPER_BLOCK_TREE) {

                Page.pack7(super_data, SUPER_BLOCK_TREE_ROOT, -1L);

            } else if (spec == SegmentCorruptionType.CORRUPT_TREE_SUPER_SIZE_TREE) {

                Page.pack7(super_data, SUPER_SIZE_TREE_ROOT, -1L);

            } else if (spec == SegmentCorruptionType.CORRUPT_TREE_STACK_OWNER) {

                corruptPageField(super_data, spec,
                        SUPER_ALLOC_STACK_HEAD, session, server);

            } else if (spec == SegmentCorruptionType.CORRUPT_TREE_STACK_MAGIC) {

                corruptPageField(super_data, spec,
                        SUPER_ALLOC_STACK_HEAD, session, server);

            } else if (spec == SegmentCorruptionType.CORRUPT_TREE_STACK_NEXT) {

                corruptPageField(super_data, spec,
                        SUPER_ALLOC_STACK_HEAD, session, server);

            } else if (spec == SegmentCorruptionType.CORRUPT_TREE_QUEUE_OWNER) {

                corruptPageField(super_data, spec, SUPER_QUEUE_HEAD,
                        session, server);

            } else if (spec == SegmentCorruptionType.CORRUPT_TREE_QUEUE_MAGIC) {

                corruptPageField(super_data, spec, SUPER_QUEUE_HEAD,
                        session, server);

            } else if (spec == SegmentCorruptionType.CORRUPT_TREE_QUEUE_NEXT) {

                corruptPageField(super_data, spec,
                        SUPER_QUEUE_HEAD, session, server);

            } else if (spec == SegmentCorruptionType.CORRUPT_TREE_QUEUE_HEAD_IN_PAGE) {

                corruptPageField(super_data, spec,
                        SUPER_QUEUE_HEAD, session, server);

            } else if (spec == SegmentCorruptionType.CORRUPT_TREE_QUEUE_TAIL_IN_PAGE) {

                corruptPageField(super_data, spec,
                        SUPER_QUEUE_HEAD, session, server);

            } else if (spec == SegmentCorruptionType.CORRUPT_TREE_SIZE_TREE_LEAF_PAGE_NUM_PAGES) {

                sizeTree.corruptSizeTreeLeaf(super_data, spec);

            } else if (spec == SegmentCorruptionType.CORRUPT_TREE_SIZE_TREE_LEAF_PAGE_FIRST_PAGE_POINTER) {

                sizeTree.corruptSizeTreeLeaf(super_data, spec);

            } else if (spec == SegmentCorruptionType.CORRUPT_TREE_SIZE_TREE_INTERNAL_PAGE_LINK) {

                sizeTree.corruptSizeTreeInternal(super_data, spec);

            } else if (spec == SegmentCorruptionType.LEAK_FREE_PAGE) {

                // The super write latch is released first, because tryAppendExtent read-latches
                // the super page itself. Setting doRelease to false stops the finally block from
                // releasing it a second time.
                latch.release();
                doRelease = false;
                tryAppendExtent(session, 1, 1);
            } else {
                throw new MinetraException(2,
                        "Unknown corruption type given for tree segment");
            }
        } finally {
            if (doRelease) {
                latch.release();
            }
        }
    }

    /**
     * Utility routine for corrupting the first alloc stack or queue page
     */
    private void corruptPageField(byte[] super_data,
            SegmentCorruptionType spec, int super_offset,
            TransactionSession session, FederationServer server) {
        long currentpid = Page.unpack7(super_data, super_offset);
        // The chosen chain must have a first page to corrupt; an empty stack or queue is an error.
        if (currentpid == 0) {
            throw new MinetraException(2,
                    "cannot corrupt not existing stack admin page");
        }

        LatchTable.Latch page_latch = writeLatch(currentpid);

        try {
            CachedPage bufferedPage = session.getBufferPool().getPageForUpdate(server, currentpid);
            byte[] data = bufferedPage.getData();

            if (spec == SegmentCorruptionType.CORRUPT_TREE_STACK_OWNER) {

                Page.pack7(data, ALLOC_PAGE_OWNER_OFFSET, -1L);

            } else if (spec == SegmentCorruptionType.CORRUPT_TREE_STACK_MAGIC) {

                Page.writeLong(data, ALLOC_PAGE_MAGIC_OFFSET, -1L);

            } else if (spec == SegmentCorruptionType.CORRUPT_TREE_STACK_NEXT) {

                Page.pack7(data, ALLOC_PAGE_NEXT, -1L);

            } else if (spec == SegmentCorruptionType.CORRUPT_TREE_QUEUE_OWNER) {

                Page.pack7(data, QUEUE_PAGE_OWNER_OFFSET, -1L);

            } else if (spec == SegmentCorruptionType.CORRUPT_TREE_QUEUE_MAGIC) {

                Page.writeLong(data, QUEUE_PAGE_MAGIC_OFFSET, -1L);

            } else if (spec == SegmentCorruptionType.CORRUPT_TREE_QUEUE_NEXT) {

                Page.pack7(data, QUEUE_PAGE_NEXT_OFFSET, -1L);

            } else if (spec == SegmentCorruptionType.CORRUPT_TREE_QUEUE_HEAD_IN_PAGE) {

                Page.writeShort(data, QUEUE_HEAD_IN_PAGE, -1);

            } else if (spec == SegmentCorruptionType.CORRUPT_TREE_QUEUE_TAIL_IN_PAGE) {

                Page.writeShort(data, QUEUE_TAIL_IN_PAGE, -1);

            }

        } finally {
            page_latch.release();
        }
    }

    private void adjustQueueCount(boolean increment) {
        initQueueCount();
        assert queueCount.get() != -1;
        if (increment) {
            queueCount.incrementAndGet();
        } else {
            queueCount.decrementAndGet();
        }

    }

    private boolean isQueueLow() {
        initQueueCount();
        assert queueCount.get() != -1;

        // Below 20 entries the queue counts as low, and checkpointer-driven cleaning waits.
        if (queueCount.get() < 20) {
            return true;
        }

        return false;
    }

    public void initQueueCount() {
        // Double-checked: the fast path reads the atomic without locking, and the walk runs at
        // most once per reset under the queueCount monitor.
        if (queueCount.get() != -1) {
            return;
        }

        synchronized (queueCount) {
            if (queueCount.get() != -1) {
                return;
            }

            long super_id = getSuperPageId();
            LatchTable.Latch super_latch = readLatch(super_id);
            byte[] super_data = readPageData(super_id, super_latch);
            int num = 0;

            long pid = Page.unpack7(super_data, SUPER_QUEUE_HEAD);

            while (pid != 0) {
                // Same latch coupling as visitQueue: the next page is latched before the previous
                // latch goes.
                LatchTable.Latch nextLatch = readLatch(pid);
                super_latch.release();
                super_latch = nextLatch;

                byte[] queue_data = readPageData(pid, super_latch);
                int head = Page.readUnsignedShort(queue_data, QUEUE_HEAD_IN_PAGE);
                int tail = Page.readUnsignedShort(queue_data, QUEUE_TAIL_IN_PAGE);

                // Every slot between head and tail counts, including entries whose size has been
                // cleared.
                for (int offset = head; offset < tail; offset += QUEUE_ENTRY_LENGTH) {
                    ++num;
                }

                pid = Page.unpack7(queue_data, QUEUE_PAGE_NEXT_OFFSET);
            }

            queueCount.set(num);

            super_latch.release();

        }
    }

    void setCleaningAllowed(boolean b) {
        synchronized (cleaningLock) {
            this.cleaningAllowed = b;
        }
    }

    boolean isReadWrite() {
        synchronized (cleaningLock) {
            // Side effect: every call resets cleaningAllowed from the current segment state. The
            // constructor calls this for that effect only.
            cleaningAllowed = getState() == MinetraSegmentIf.SegmentState.READ_WRITE;

            return cleaningAllowed;
        }
    }

    boolean isQueueEmpty() {
        initQueueCount();

        // A count of 0 or below counts as empty. The count is first initialised from the pages if
        // needed.
        if (queueCount.get() <= 0) {
            return true;
        }

        return false;
    }

    void resetQueueCount() {
        // -1 means not counted, so the next use recounts from the pages.
        queueCount.set(-1);
    }
}
