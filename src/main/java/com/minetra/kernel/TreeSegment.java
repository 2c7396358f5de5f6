package com.minetra.kernel;

import com.minetra.core.StoredObject;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.error.MinetraDataCorruptionException;
import com.minetra.error.MinetraException;
import com.minetra.util.ReportPrinter;
import com.minetra.xDB_10_5_11.HeadInsertLogRecord;
import com.minetra.xDB_10_5_11.HeadLinkLogRecord;
import com.minetra.xDB_10_5_11.HeadRemoveLogRecord;
import com.minetra.xDB_10_5_11.HeadUnlinkLogRecord;
import com.minetra.xDB_10_5_11.SegmentCreateLogRecord;
import com.minetra.xDB_10_5_11.SegmentLinkLogRecord;
import com.minetra.xDB_10_5_11.SwitchTailLogRecord;
import com.minetra.xDB_10_5_11.TailAppendLogRecord;
import com.minetra.xDB_10_5_11.TailTruncateLogRecord;

import java.util.BitSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * TreeSegment with free pages stored in two balanced trees.
 */
public final class TreeSegment extends Segment {
    /**
     * Each kind of admin page carries its own magic, so a pointer that reaches the wrong kind of
     * page is caught by the check methods.
     */
    private static final long SUPER_MAGIC = 9066470626071121759L;
    private static final long ALLOC_PAGE_MAGIC = -385815486592388353L;
    private static final long QUEUE_PAGE_MAGIC = 8833748715045695396L;
    private static final long BLOCK_TREE_MAGIC = -6146148833597510163L;
    private static final long BLOCK_TREE_NODE_MAGIC = 4090564158926354298L;
    private static final long SIZE_TREE_MAGIC = -5796546006026900790L;
    private static final long SIZE_TREE_NODE_MAGIC = 6705666757025182668L;

    /**
     * Super page layout: an 8-byte magic at 49..56, then 7-byte page ids for alloc stack head
     * (57), queue head (64), queue tail (71) and block tree root (78). After these come a 1-byte
     * block tree depth (85), the 7-byte size tree root (86..92), a 1-byte size tree depth (93), a
     * reserved byte (94) and the 7-byte segment page id at 95.
     */
    private static final int SUPER_MAGIC_OFFSET = 49;
    private static final int SUPER_ALLOC_HEAD_OFFSET = 57;
    private static final int SUPER_QUEUE_HEAD_OFFSET = 64;
    private static final int SUPER_QUEUE_TAIL_OFFSET = 71;
    private static final int SUPER_BLOCK_ROOT_OFFSET = 78;
    private static final int SUPER_BLOCK_DEPTH_OFFSET = 85;
    private static final int SUPER_SIZE_ROOT_OFFSET = 86;
    private static final int SUPER_SIZE_DEPTH_OFFSET = 93;
    private static final int SUPER_RESERVED_OFFSET = 94;
    private static final int SUPER_SEGMENT_PAGE_OFFSET = 95;

    /**
     * Header shared by alloc and queue pages: a 7-byte owner (the super page id) at 19 and an
     * 8-byte magic at 26. From 34 the two kinds differ. An alloc page keeps a 7-byte next stack
     * page id at 34..40. A queue page keeps 2-byte head and tail offsets at 34 and 36 and a 7-byte
     * next page id at 38. Only the magic tells which layout applies.
     */
    private static final int PAGE_OWNER_OFFSET = 19;
    private static final int PAGE_MAGIC_OFFSET = 26;
    private static final int PAGE_HEAD_OFFSET = 34;

    private static final int ENTRY_OWNER_OFFSET = 19;
    private static final int ENTRY_MAGIC_OFFSET = 26;
    private static final int ENTRY_HEAD_OFFSET = 34;

    private static final int PAGE_TAIL_OFFSET = 36;
    private static final int PAGE_NEXT_OFFSET = 38;
    /**
     * First entry offset of a queue page, right after the next pointer (38 + 7 = 45). A page with
     * head == tail == 45 has never held an entry.
     */
    private static final int EMPTY_QUEUE_OFFSET = 45;

    /**
     * Below this number of pending entries in the extent queue a cleanup that
     * is not requested by the segment cleaner is skipped.
     */
    private static final int MIN_PENDING_ENTRIES = 20;

    /**
     * Size of one entry in an extent queue page.
     */
    private static final int EXTENT_ENTRY_SIZE = 19;

    /**
     * Map storing the free pages, sorted by block id.
     */
    private final BlockTree blockTree = new BlockTree(this);

    /**
     * Map storing the free pages, sorted by size.
     */
    private final SizeTree sizeTree = new SizeTree(this);

    /**
     * True if the extent queue is currently being cleaned.
     */
    private boolean cleanupRunning;

    /**
     * The LSN of the alloc record of the head extent.
     */
    private volatile long cleanupLSN;

    /**
     * Number of pending (committed or unlogged) entries in the extent queue.
     * -1 if unknown.
     */
    private final AtomicInteger pendingEntries = new AtomicInteger(-1);

    /**
     * True if we can start the cleaning of the extent queue.
     */
    private volatile boolean cleaningAllowed;

    /**
     * Lock that prevents multiple threads to clean the extent queue
     * at the same time.
     */
    private final Object cleanerLock = new Object();

    /**
     * Session pool for the cleaner session.
     */
    private final LocalSessionPool cleanerSessions;

    /**
     * Create a new TreeSegment.
     */
    TreeSegment(final String nodeName,
            final Database2 database,
            final String segId,
            final boolean temp,
            final int segmentVersion,
            final MinetraSegmentIf.SegmentState segmentState,
            final MinetraSegmentIf.SegmentUsage usage,
            final boolean usable,
            final boolean reserved)
    {
        super(nodeName, database, segId, temp, segmentVersion, segmentState, usage, usable, reserved);
        cleanerSessions = getServer().getBufferState();
        // cleaningAllowed starts from the segment state; only READ_WRITE allows cleaning.
        refreshCleaningAllowed();
    }

    private LatchTable getLatchManager() {
        return getServer().getLatchTable();
    }

    /**
     * Acquire a shared latch on the given pageId.
     * @param pageId The pageId to acquire a latch for.
     * @return The latch acquired for the given pageId.
     */
    private LatchTable.Latch acquireReadLatch(final long pageId) {
        return getLatchManager().acquireRead(pageId);
    }

    /**
     * Acquire an exclusive latch on the given pageId.
     * @param pageId The pageId to acquire a latch for.
     * @return The latch acquired for the given pageId.
     */
    private LatchTable.Latch acquireWriteLatch(final long pageId) {
        return getLatchManager().acquireWrite(pageId);
    }

    /**
     * Read the page; on a corrupted or unusable page the given latch is
     * released before the exception is rethrown.
     * @param pageid page to read
     * @param latch read latch
     * @return data of the page
     */
    final byte[] readPageData(final long pageid,
            final LatchTable.Latch latch,
            final String context)
    {
        try {
            final LocalServer server = getServer();
            final CachedPage page = server.getBufferPool().getPage(
                    server, pageid, context
            );
            return page.acquireData();
        } catch (final MinetraException cause) {
            // The caller's latch is released before rethrowing only for data corruption or error
            // code 2006. On any other failure the caller still owns it. A null latch means there
            // is nothing to release.
            if (cause instanceof MinetraDataCorruptionException
                    || cause.getErrorCode() == MinetraException.IO_ERROR) {
                if (latch != null) {
                    latch.release();
                }
            }
            throw cause;
        }
    }

    /**
     * Fetch and return the cached page with the given pageId.
     */
    final CachedPage fetchPage(final long pageid, final String context) {
        final LocalServer server = getServer();
        return server.getBufferPool().getPage(server, pageid, context);
    }

    /**
     * Fetch and return the cached page with the given pageId for writing.
     */
    final CachedPage fetchPageForWrite(final long pageid, final String context) {
        final LocalServer server = getServer();
        return server.getBufferPool().readPage(server, pageid, context);
    }

    /**
     * Fetch and return the cached page with the given pageId at the given lsn.
     */
    final CachedPage fetchPageAtLsn(
            final long pageid,
            final long lsn,
            final String context)
    {
        final LocalServer server = getServer();
        return server.getBufferPool().getPageForUpdate(
                server, pageid, lsn, context
        );
    }

    /**
     * Fetch a new cached page with the given id.
     */
    final CachedPage fetchPageNew(final long id, final String context) {
        final LocalServer server = getServer();
        return server.getBufferPool().getPageWithUpdateFlag(server, id, true, context);
    }

    /**
     * Fetch and return the cached page with the given pageId for writing at
     * the given lsn.
     */
    final CachedPage fetchPageWriteAtLsn(final long id, final long lsn, final String context) {
        final LocalServer server = getServer();
        return server.getBufferPool().readPageWithRedo(server, id, lsn, context);
    }

    /** {@inheritDoc} */
    @Override
    void writeSuperPageTo(final long superId,
            final byte[] data,
            final long segmObjPageid)
    {
        Page.writeLong(data, SUPER_MAGIC_OFFSET, SUPER_MAGIC);
        // A new super page has an empty alloc stack, no queue and two empty trees: every id is 0
        // and both depths are 0.
        Page.pack7(data, SUPER_ALLOC_HEAD_OFFSET, 0L);
        Page.pack7(data, SUPER_QUEUE_HEAD_OFFSET, 0L);
        Page.pack7(data, SUPER_QUEUE_TAIL_OFFSET, 0L);
        Page.pack7(data, SUPER_BLOCK_ROOT_OFFSET, 0L);
        Page.writeByte(data, SUPER_BLOCK_DEPTH_OFFSET, 0);
        Page.pack7(data, SUPER_SIZE_ROOT_OFFSET, 0L);
        Page.writeByte(data, SUPER_SIZE_DEPTH_OFFSET, 0);
        Page.writeByte(data, SUPER_RESERVED_OFFSET, 0);
        // segment page set to object segment page.
        Page.pack7(data, SUPER_SEGMENT_PAGE_OFFSET, segmObjPageid);
    }

    /** {@inheritDoc} */
    @Override
    long findFreePage(
            final TransactionSession session)
    {
        // The stack head is first read under a shared latch, so the common empty case returns 0
        // without ever taking the exclusive latch.
        final long superId = getSuperPageId();
        LatchTable.Latch superLatch = acquireReadLatch(superId);
        byte[] data = readPageData(superId, superLatch, session.getContext());
        checkSuperMagic(data);
        long pageid = Page.readLong7(data, SUPER_ALLOC_HEAD_OFFSET);

        superLatch.release();
        if (pageid == 0L) {
            return 0L;
        }
        // Another thread may pop the stack between the shared latch release and this exclusive
        // latch. The head is therefore read again and may now be 0.
        superLatch = acquireWriteLatch(superId);
        CachedPage superPage = fetchPageForWrite(superId, session.getContext());
        data = superPage.acquireData();
        checkSuperMagic(data);
        pageid = Page.readLong7(data, SUPER_ALLOC_HEAD_OFFSET);

        if (pageid != 0L) {
            byte[] headdata = readPageData(pageid, null, session.getContext());
            checkAllocPage(headdata, pageid);

            // In an alloc page the 7-byte field at PAGE_HEAD_OFFSET links to the next stack page.
            // Popping moves the super page head to that page, and the popped page id is returned.
            final long next = Page.readLong7(headdata, PAGE_HEAD_OFFSET);
            // Temporary segments write no log record and stamp changed pages with LSN 0. Every
            // change in this class that can reach a temporary segment follows this rule.
            final long lsn = isTemporary()
                ? 0L
                : SegmentCreateLogRecord.logSegmentCreate(session, pageid, next);
            Page.pack7(data, SUPER_ALLOC_HEAD_OFFSET, next);
            superPage.writeLsn(lsn);
        }
        superLatch.release();
        return pageid;
    }

    /**
     * Sanity check on the magic number of the super page.
     */
    void checkSuperMagic(final byte[] data) {
        if (Page.readLong(data, SUPER_MAGIC_OFFSET) != SUPER_MAGIC) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, (new StringBuilder()).append
                    ("Superblock page ").append(Long.toHexString(getSuperPageId())).
                    append(" contains incorrect magic number").toString());
        }
    }

    /**
     * Sanity checks on an alloc page.
     */
    private void checkAllocPage(final byte[] data, final long pageid) {
        if (Page.readLong7(data, PAGE_OWNER_OFFSET) != getSuperPageId()) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, (new StringBuilder()).append
                    ("Page ").append(Long.toHexString(pageid)).
                    append(" on allocation stack contains incorrect owner").toString());
        }
        if (Page.readLong(data, PAGE_MAGIC_OFFSET) != ALLOC_PAGE_MAGIC) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, (new StringBuilder()).append
                    ("Page ").append(Long.toHexString(pageid)).
                    append(" on allocation stack contains incorrect magic number").toString());
        }
    }

    /**
     * Sanity checks on a queue page.
     */
    private void checkQueuePage(
            final byte[] data,
            final long pageid)
    {
        final long owner = Page.readLong7(data, PAGE_OWNER_OFFSET);
        if (owner != getSuperPageId()) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, (new StringBuilder()).append
                    ("Page ").append(Long.toHexString(pageid)).
                    append(" in extent queue contains incorrect owner").toString());
        }
        if (Page.readLong(data, PAGE_MAGIC_OFFSET) != QUEUE_PAGE_MAGIC) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, (new StringBuilder()).append
                    ("Page ").append(Long.toHexString(pageid)).
                    append(" in extent queue contains incorrect magic number: ").
                    append(Page.readLong(data, PAGE_MAGIC_OFFSET)).toString());
        }

        // check that the head does not lie after the tail.
        final int head = Page.readUnsignedShort(data, PAGE_HEAD_OFFSET);
        final int tail = Page.readUnsignedShort(data, PAGE_TAIL_OFFSET);
        if (head > tail) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, (new StringBuilder()).append
                    ("Page ").append(Long.toHexString(pageid)).
                    append(" in extent queue has head after tail").toString());
        }

        // check that this queue page is full if it has a next page.
        if (Page.readLong7(data, PAGE_NEXT_OFFSET) != 0) {
            // A page that has a next page may have at most 19 bytes left after tail.
            if (tail + EXTENT_ENTRY_SIZE < data.length) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, (new StringBuilder()).append
                        ("Page ").append(Long.toHexString(pageid)).
                        append(" in extent queue has next, but is not full").toString());
            }
        }
    }

    /**
     * Push the given page on the allocation stack.
     */
    public void pushAllocPage(
            final TransactionSession session,
            final long head,
            final long prevLSN)
    {
        linkAllocPage(session, head, prevLSN);
    }

    /**
     * Set the allocation stack head during recovery, if the super page is
     * older than the given lsn.
     */
    public void setAllocStackHead(
            final long lsn,
            final long next,
            final String context)
    {
        final long superId = getSuperPageId();
        final LatchTable.Latch superLatch = acquireWriteLatch(superId);
        CachedPage superPage = fetchPage(superId, context);
        byte[] data;
        final long superLSN = superPage.getLsn();
        assert superLSN != 0L;
        // Redo rule for the recovery methods here: a change is applied only when the record LSN is
        // newer than the page LSN, so replaying a record twice changes nothing. A page LSN of 0 is
        // not expected.
        if (lsn > superLSN) {
            superPage = fetchPageAtLsn(superId, lsn, context);
            data = superPage.acquireData();
            checkSuperMagic(data);
            Page.pack7(data, SUPER_ALLOC_HEAD_OFFSET, next);
            superPage.writeLsn(lsn);
        }
        superLatch.release();
    }

    /**
     * Actual method where the administration pages are updated when a
     * page is put on the allocstack.
     */
    void linkAllocPage(
            final TransactionSession session,
            final long pageid,
            final long undoNxtLSN)
    {
        final long superId = getSuperPageId();
        // Latch order is the pushed page first, then the super page. initAllocPage rewrites the
        // whole header of the pushed page.
        final LatchTable.Latch freshLatch = acquireWriteLatch(pageid);
        final CachedPage freshPage = fetchPageNew(pageid, session.getContext());

        final LatchTable.Latch superLatch = acquireWriteLatch(superId);
        final CachedPage superPage = fetchPageForWrite(superId, session.getContext());
        byte[] data = superPage.acquireData();
        checkSuperMagic(data);
        // The current head becomes the next link of the pushed page. The record holds both ids, so
        // redo can rebuild both pages.
        final long next = Page.readLong7(data, SUPER_ALLOC_HEAD_OFFSET);
        final long lsn = isTemporary()
            ? 0L
            : SegmentLinkLogRecord.logSegmentLink
                (session, pageid, next, undoNxtLSN);
        Page.pack7(data, SUPER_ALLOC_HEAD_OFFSET, pageid);

        data = freshPage.acquireData();
        initAllocPage(data, superId, next);

        // Both pages carry the LSN of the one link record.
        superPage.writeLsn(lsn);
        freshPage.writeLsn(lsn);

        superLatch.release();
        freshLatch.release();
    }

    /**
     * Put the given page on top of the allocation stack during recovery.
     */
    public void popAllocStack(
            final long pageLSN,
            final long page,
            final long next,
            final String context)
    {
        final long superId = getSuperPageId();
        final LatchTable.Latch stackLatch = acquireWriteLatch(page);
        // The stack page is rebuilt without an LSN check, since initAllocPage writes its whole
        // header. The super page still gets the check.
        final CachedPage stackPage = fetchPageWriteAtLsn(page, pageLSN, context);

        byte[] data = stackPage.acquireData();
        initAllocPage(data, superId, next);
        stackPage.writeLsn(pageLSN);
        stackLatch.release();

        final LatchTable.Latch superLatch = acquireWriteLatch(superId);
        CachedPage superPage = fetchPage(superId, context);
        data = superPage.acquireData();
        checkSuperMagic(data);

        final long superLSN = superPage.getLsn();
        assert superLSN != 0L;
        if (pageLSN > superLSN) {
            superPage = fetchPageAtLsn(superId, pageLSN, context);
            data = superPage.acquireData();
            Page.pack7(data, SUPER_ALLOC_HEAD_OFFSET, page);
            superPage.writeLsn(pageLSN);
        }
        superLatch.release();
    }

    /**
     * Actual method where a new allocstack admin page is initialized.
     */
    private static void initAllocPage(
            final byte[] data,
            final long superId,
            final long next)
    {
        Page.pack7(data, PAGE_OWNER_OFFSET, superId);
        Page.writeLong(data, PAGE_MAGIC_OFFSET, ALLOC_PAGE_MAGIC);
        Page.pack7(data, PAGE_HEAD_OFFSET, next);
    }

    /**
     * Obtain the LSN of the alloc record of the head extent of the extent
     * queue. Returns 0L when we don't need a cleanup.
     */
    long getCleanupLSN(final String context) {
        // cleanupLSN is volatile, so it can be read here without the segment monitor.
        final long result = cleanupLSN;
        assert result != 0L || !hasNoPendingEntries(context);
        return result;
    }

    /**
     * Clean the extent queue of this segment with a cleaner session borrowed
     * from the cleaner session pool.
     * @param fromSegmentCleaner 'true' if called from the segment cleaner.
     */
    void runCleaner(
            final boolean fromSegmentCleaner,
            final TransactionSession callingSession)
    {
        // cleanerLock serialises whole cleaning runs and guards cleaningAllowed. cleanupRunning
        // and cleanupLSN are changed under the segment's own monitor instead.
        synchronized (cleanerLock) {
            final String sessionConext =
                (callingSession == null)
                    ? "System"
                    : callingSession.getContext();
            if (cleaningAllowed && tryBeginCleaning(fromSegmentCleaner, sessionConext)) {
                final TransactionSession cleanerSession =
                    cleanerSessions.borrowSession(
                            "cleaner session for segment " + getId(),
                            0L
                    );
                // A pooled session must arrive unjoined. It is joined to this thread for the run
                // and left again before it goes back to the pool.
                assert !cleanerSession.isJoined();
                cleanerSession.join();
                long newQueueHeadLSN = 0L;
                try {
                    cleanerSession.begin();
                    // When the caller holds the segment lock, the cleaner session takes it under
                    // the caller's lock owner, so the cleaner can change a segment the caller has
                    // locked.
                    if (callingSession != null && callingSession.holdsSegmentLock(getId())) {
                        cleanerSession.acquireSegmentLock(getId(), callingSession.getLockOwner());
                    }
                    newQueueHeadLSN = cleanQueueHead(cleanerSession);
                    cleanerSession.commit(0);
                } finally {
                    // A session that is still open here never reached commit, so it is rolled back
                    // before being returned to the pool.
                    if (cleanerSession.isOpen()) {
                        cleanerSession.rollback();
                    }
                    cleanerSession.leave();
                    cleanerSessions.release(cleanerSession);
                    // Also reached on failure. endCleaning clears cleanupRunning and reschedules
                    // the segment if work is left.
                    endCleaning(newQueueHeadLSN, cleanerSession.getContext());
                }
            }
        }
    }

    /**
     * Tries to get the segment in cleaning state. Returns 'true' if the
     * cleaning may start.
     */
    private synchronized boolean tryBeginCleaning(
            final boolean fromSegmentCleaner,
            final String context)
    {
        if (cleanupRunning) {
            return false;
        } else if (!fromSegmentCleaner) {
            // A call not coming from the segment cleaner starts work only when there is a cleanup
            // LSN and at least MIN_PENDING_ENTRIES (20) pending entries.
            if (cleanupLSN == 0L || isPendingBelowThreshold(context)) {
                return false;
            } else {
                final boolean remove =
                    getServer().getSegmentCleaner().dequeue(this, false, context);
                // Cleaning starts on this path only if this call removed the segment from the
                // segment cleaner schedule; otherwise false is returned.
                if (!remove) {
                    return false;
                }
            }
        } else {
            // The segment cleaner unschedules whatever the outcome. It cleans unless there is
            // neither a cleanup LSN nor any pending entry.
            getServer().getSegmentCleaner().dequeue(this, false, context);
            if (cleanupLSN == 0L && hasNoPendingEntries(context)) {
                return false;
            }
        }
        cleanupRunning = true;
        // cleanupLSN is cleared when a run starts, so an append during the run records a fresh LSN
        // through setCleanupLSN.
        cleanupLSN = 0L;
        return true;
    }

    /**
     * End a cleaning cycle for the segment and schedule it again if there is
     * a cleanup LSN.
     */
    private synchronized void endCleaning(
            final long newQueueHeadLSN,
            final String context)
    {
        cleanupRunning = false;
        // A non-zero LSN from cleanQueueHead (the first entry not yet old enough) replaces the
        // current value. A 0 keeps any LSN set by appends during the run, and any remaining value
        // leads to a reschedule.
        if (newQueueHeadLSN != 0L) {
            cleanupLSN = newQueueHeadLSN;
        }
        if (cleanupLSN != 0L) {
            getServer().getSegmentCleaner().enqueue(this, false, context);
        }
    }

    /**
     * @param session Session that is used to do the work
     * @return New cleanup LSN or 0 if no cleanup work needs to be scheduled
     * after this operation.
     */
    private long cleanQueueHead(
            final TransactionSession session)
    {
        // the undo nxt lsn is used as undo nxt for the operations
        // we are going to log.
        final long undoNxtLSN = session.getLastLsn();

        // set a read latch on the superblock (since we may need to read it).
        final long superId = getSuperPageId();
        LatchTable.Latch superLatch = acquireReadLatch(superId);
        byte[] data = readPageData(superId, superLatch, session.getContext());
        checkSuperMagic(data);
        long headid = Page.readLong7(data, SUPER_QUEUE_HEAD_OFFSET);
        while (headid != 0L) {
            // Latch coupling: the head page is latched before the super latch is released, so the
            // head pointer cannot change in between. The super latch only covers reaching the
            // first page.
            final LatchTable.Latch headLatch = acquireWriteLatch(headid);
            if (superLatch != null) {
                superLatch.release();
                superLatch = null;
            }
            final CachedPage headPage = fetchPageForWrite(headid, session.getContext());
            data = headPage.acquireData();
            checkQueuePage(data, headid);

            int head = Page.readUnsignedShort(data, PAGE_HEAD_OFFSET);
            final int tail = Page.readUnsignedShort(data, PAGE_TAIL_OFFSET);
            if (head < tail) {
                // check if the committed lsn is below the min undo lsn.
                final long commitLsn = Page.readLong(data, head);

                // Determine the minimum undo LSN above which we should
                // not free any extents.
                final long minUndoLsn =
                    isTemporary()
                        ? getServer().getMinUndoLsn()
                        : getServer().getGloballyOldestUndoLSN();

                // An entry is released only once its alloc LSN is below the oldest undo LSN the
                // server still needs. The scan stops at the first entry that is not old enough and
                // returns its LSN, so the segment gets scheduled again from there. Temporary
                // segments store a transaction id instead of an LSN (see tryAllocFromTail) and are
                // bounded by getMinUndoLsn.
                if (commitLsn < minUndoLsn) {
                    // yes, we have to cleanup.
                    // get the other extent information.
                    final long firstPageId = Page.readLong7(data, head + 8);
                    // Entry fields: 7-byte first page id at +8 and 4-byte page count at +15; the
                    // alloc LSN at +0 was read above.
                    final int numPages = Page.readInt(data, head + 15);

                    // The head moves past the entry, is logged and stamped, and the head latch is
                    // released before the extent is coalesced. This keeps the queue page unlatched
                    // while the trees change.
                    final long lsn = isTemporary()
                        ? 0L
                        : HeadInsertLogRecord.logHeadInsert(session, headid, head);
                    head += EXTENT_ENTRY_SIZE;
                    Page.writeShort(data, PAGE_HEAD_OFFSET, head);
                    headPage.writeLsn(lsn);
                    headLatch.release();
                    // A page count of 0 marks an entry cleared by clearTailEntry. It is consumed
                    // without freeing pages and without lowering the pending count, because
                    // clearTailEntry already lowered it.
                    if (numPages > 0) {
                        // try to coalesce the recovered extent.
                        coalesceExtent(session, firstPageId, numPages, undoNxtLSN, null);
                        adjustPendingCount(false, session.getContext());
                    }
                } else {
                    headLatch.release();
                    return commitLsn;
                }
            } else {
                // no, check if this list is full
                if ((tail + EXTENT_ENTRY_SIZE) > data.length) {
                    // the head queue page is full and exhausted.
                    // Advance the queue head to the next page.
                    headLatch.release();
                    // A full page with head == tail has every entry consumed. It leaves the queue,
                    // goes onto the alloc stack, and the loop continues on the next page; a 0 id
                    // ends the loop.
                    headid = advanceQueueHead(session, headid, undoNxtLSN);
                    continue;
                }

                // head page not full and exhausted, we have nothing left
                // to cleanup.
                headLatch.release();
                // An exhausted head page that still has room for entries stays in place. Returning
                // 0 means no cleanup needs scheduling.
                break;
            }
        }
        if (superLatch != null) {
            superLatch.release();
        }
        return 0L;
    }

    /**
     * Set the head offset of an extent queue page, logging the change.
     */
    public void updateQueueHead(
            final TransactionSession session,
            final long headId,
            final int headInPage,
            final long prevLSN)
    {
        // Only for logged segments, since a head-remove record is always written.
        assert !isTemporary();
        final LatchTable.Latch latch = acquireWriteLatch(headId);
        final CachedPage page = fetchPageForWrite(headId, session.getContext());
        final byte[] data = page.acquireData();
        checkQueuePage(data, headId);
        final long lsn = HeadRemoveLogRecord.logHeadRemove(
                session, headId, headInPage, prevLSN
        );
        Page.writeShort(data, PAGE_HEAD_OFFSET, headInPage);
        page.writeLsn(lsn);
        latch.release();
    }

    /**
     * Redo the removal of an entry at the queue head.
     */
    public void redoQueueHead(
            final long lsn,
            final long headId,
            final int headInPage,
            final String context)
    {
        applyQueueHead(lsn, headId, headInPage, false, context);
    }

    /**
     * Undo the removal of an entry at the queue head.
     */
    public void undoQueueHead(
            final long lsn,
            final long headId,
            final int headInPage,
            final String context)
    {
        applyQueueHead(lsn, headId, headInPage, true, context);
    }

    /**
     * Apply an alloclist entry removal from the queue head.
     * Used when as redo (undo == false) or undo (undo == true).
     */
    private void applyQueueHead(
            final long lsn,
            final long page,
            final int head,
            final boolean undo,
            final String context)
    {
        final LatchTable.Latch latch = acquireWriteLatch(page);
        CachedPage headPage = fetchPage(page, context);
        byte[] data;
        final long headLSN = headPage.getLsn();
        assert headLSN != 0L;
        if (lsn > headLSN) {
            headPage = fetchPageAtLsn(page, lsn, context);
            data = headPage.acquireData();
            checkQueuePage(data, page);

            // Redo moves the head one entry past the logged offset; undo puts it back on it.
            // Example: a logged head of 45 gives 64 on redo and 45 on undo.
            final int newHead = undo ? head : head + EXTENT_ENTRY_SIZE;
            Page.writeShort(data, PAGE_HEAD_OFFSET, newHead);
            headPage.writeLsn(lsn);
        }
        latch.release();
    }

    /**
     * This method advances the head to the next queue page and
     * pushes the old queue head page on the allocstack.
     */
    private long advanceQueueHead(
            final TransactionSession session,
            final long pageid,
            final long undoNxtLSN)
    {
        // 1. get the write latch on the superblock.
        final long superId = getSuperPageId();
        LatchTable.Latch superLatch = acquireWriteLatch(superId);
        CachedPage superPage = fetchPageForWrite(superId, session.getContext());
        final byte[] supdata = superPage.acquireData();
        checkSuperMagic(supdata);
        assert pageid == Page.readLong7(supdata, SUPER_QUEUE_HEAD_OFFSET);
        // The next pointer is read under a shared latch on the old head page while the super page
        // is held exclusively.
        final long nextPageId = readNextQueuePage(pageid, session.getContext());

        // 2. write the head link log record to log the update
        // to the queue head pointer.
        final long lsn = isTemporary()
            ? 0L
            : HeadLinkLogRecord.logHeadLink(session, pageid, nextPageId);

        // 3. update the queue head.
        Page.pack7(supdata, SUPER_QUEUE_HEAD_OFFSET, nextPageId);
        // A next of 0 means the old head was the only page, so the queue becomes empty with head
        // and tail both 0.
        if (nextPageId == 0L) {
            // this was also the tail of the list, so update that as well.
            assert pageid == Page.readLong7(supdata, SUPER_QUEUE_TAIL_OFFSET);
            Page.pack7(supdata, SUPER_QUEUE_TAIL_OFFSET, 0L);
        }
        // The super latch is released before the old head is pushed. linkAllocPage latches the
        // pushed page before the super page, and still holding the super latch here would reverse
        // that order.
        superPage.writeLsn(lsn);
        // 4. release latch on super page.
        superLatch.release();

        // 5. push the old head to the allocation page stack.
        linkAllocPage(session, pageid, undoNxtLSN);
        return nextPageId;
    }

    /**
     * Retrieve the next page id from an extent queue page
     * after acquiring a read latch on that page.
     */
    private long readNextQueuePage(
            final long pageid,
            final String context)
    {
        final LatchTable.Latch latch = acquireReadLatch(pageid);
        final byte[] data = readPageData(pageid, latch, context);
        checkQueuePage(data, pageid);
        final long nextPageId = Page.readLong7(data, PAGE_NEXT_OFFSET);
        latch.release();
        return nextPageId;
    }

    /**
     * Make the given queue page the new head of the extent queue, logging the
     * change.
     */
    public void linkQueueHead(
            final TransactionSession session,
            final long headId,
            final long prevLSN)
    {
        assert !isTemporary();
        final LatchTable.Latch latch = acquireWriteLatch(headId);
        CachedPage page = fetchPageForWrite(headId, session.getContext());
        final byte[] headData = page.acquireData();
        checkQueuePage(headData, headId);
        // we need a latch on the super page to read the queue head.
        final long superid = getSuperPageId();
        final LatchTable.Latch superLatch = acquireWriteLatch(superid);
        CachedPage superPage = fetchPageForWrite(superid, session.getContext());
        final byte[] data = superPage.acquireData();
        checkSuperMagic(data);
        final long oldQueueHead = Page.readLong7(data, SUPER_QUEUE_HEAD_OFFSET);
        final long lsn = HeadUnlinkLogRecord.logHeadUnlink(
                session, headId, oldQueueHead, prevLSN
        );
        // make this page the queue head page.
        Page.pack7(data, SUPER_QUEUE_HEAD_OFFSET, headId);
        // Empty queue: the page becomes the only page and therefore also the tail.
        if (oldQueueHead == 0L) {
            // list was empty, tail is the same as the head.
            assert headId == Page.readLong7(data, SUPER_QUEUE_TAIL_OFFSET);
            Page.pack7(data, SUPER_QUEUE_TAIL_OFFSET, headId);
        }
        superPage.writeLsn(lsn);

        // update the queue page to point it to the old head
        Page.pack7(headData, PAGE_NEXT_OFFSET, oldQueueHead);
        // The relinked page points to the previous head, and both pages carry the unlink record's
        // LSN.
        page.writeLsn(lsn);

        superLatch.release();
        latch.release();
    }

    /**
     * Set the queue head in the super page during recovery.
     */
    public void setQueueHeadRedo(
            final long pageLSN,
            final long nextHeadId,
            final String context)
    {
        final long superid = getSuperPageId();
        final LatchTable.Latch superLatch = acquireWriteLatch(superid);
        CachedPage superPage = fetchPage(superid, context);
        byte[] data;
        final long superLsn = superPage.getLsn();
        assert superLsn != 0L;
        if (pageLSN > superLsn) {
            superPage = fetchPageAtLsn(superid, pageLSN, context);
            data = superPage.acquireData();
            checkSuperMagic(data);
            Page.pack7(data, SUPER_QUEUE_HEAD_OFFSET, nextHeadId);
            // A 0 head empties the queue, as in advanceQueueHead, so the tail is cleared too.
            if (nextHeadId == 0L) {
                // reset the queue tail as well.
                Page.pack7(data, SUPER_QUEUE_TAIL_OFFSET, 0L);
            }
            superPage.writeLsn(pageLSN);
        }
        superLatch.release();
    }

    /**
     * Redo making a page the new head of the extent queue.
     */
    public void setQueueNextRedo(
            final long pageLSN,
            final long currentHeadPageId,
            final long nextHeadPageId,
            final String context)
    {
        // Redo of linkQueueHead: first the page's next pointer, then the super head, each only if
        // older than the record.
        LatchTable.Latch latch = acquireWriteLatch(currentHeadPageId);
        CachedPage page = fetchPage(currentHeadPageId, context);
        byte[] data;
        final long currentHeadPageLsn = page.getLsn();
        assert currentHeadPageLsn != 0L;
        if (pageLSN > currentHeadPageLsn) {
            page = fetchPageAtLsn(currentHeadPageId, pageLSN, context);
            data = page.acquireData();
            checkQueuePage(data, currentHeadPageId);
            Page.pack7(data, PAGE_NEXT_OFFSET, nextHeadPageId);
            page.writeLsn(pageLSN);
        }
        latch.release();

        final long superid = getSuperPageId();
        latch = acquireWriteLatch(superid);
        CachedPage superPage = fetchPage(superid, context);
        final long superPageLsn = superPage.getLsn();
        assert superPageLsn != 0L;
        if (pageLSN > superPageLsn) {
            superPage = fetchPageAtLsn(superid, pageLSN, context);
            data = superPage.acquireData();
            checkSuperMagic(data);
            Page.pack7(data, SUPER_QUEUE_HEAD_OFFSET, currentHeadPageId);
            if (nextHeadPageId == 0L) {
                assert currentHeadPageId == Page.readLong7(
                        data, SUPER_QUEUE_TAIL_OFFSET
                );
                Page.pack7(data, SUPER_QUEUE_TAIL_OFFSET, currentHeadPageId);
            }
            superPage.writeLsn(pageLSN);
        }
        latch.release();
    }

    /**
     * Put a free extent into the trees, coalescing it with free neighbours.
     */
    private void coalesceExtent(
            final TransactionSession session,
            long firstPage,
            int numPages,
            final long prevLSN,
            final Segment.Extent undoExtent)
    {
        // bit 1: try the neighbour before, bit 2: try the neighbour after.
        int attemptCoalesce = 3;
        // Each pass either merges one neighbour, so the extent grows, or clears one direction bit,
        // so the loop ends. Example: freeing 4 pages at 100, with 96..99 free before and 104..105
        // free after, gives 8 pages at 96 and then 10 pages at 96.
        while (true) {
            final Segment.Extent extent = new Segment.Extent(firstPage, numPages);
            final Segment.Extent neighbour = blockTree.insertExtent(
                    session, extent, session.getLastLsn(), attemptCoalesce
            );
            if (neighbour == null) {
                // undoExtent passes through unchanged. It is the allocated part when
                // allocateExtent returns a surplus, and null for a plain free.
                sizeTree.insertExtentWithUndo(session, extent, prevLSN, undoExtent);
                return;
            }
            assert attemptCoalesce != 0;
            // The neighbour is removed from the size tree first. If that fails, it stays in both
            // trees and only its direction bit is dropped.
            final boolean removed = sizeTree.tryRemoveExtent(session, neighbour);
            final long neighbourFirstPage = neighbour.getFirstPage();
            if (removed) {
                blockTree.freeExtent(session, neighbour);
                final int neighbourNumPages = neighbour.getPageCount();
                // A neighbour before must end exactly at firstPage; a neighbour after must start
                // exactly at firstPage + numPages.
                if (neighbourFirstPage < firstPage) {
                    assert (attemptCoalesce & 1) != 0;
                    assert neighbourFirstPage + neighbourNumPages == firstPage;
                    firstPage = neighbourFirstPage;
                } else {
                    assert (attemptCoalesce & 2) != 0;
                    assert firstPage + numPages == neighbourFirstPage;
                }
                numPages += neighbourNumPages;
                continue;
            }
            if (neighbourFirstPage < firstPage) {
                attemptCoalesce &= ~1;
                continue;
            }
            attemptCoalesce &= ~2;
        }
    }

    /** {@inheritDoc} */
    @Override
    int getSuperOffset() {
        return SUPER_SEGMENT_PAGE_OFFSET;
    }

    /**
     * Not a call from the segment cleaner, so the threshold and unschedule rules of
     * tryBeginCleaning apply.
     */
    private void runCleanerIfNeeded(final TransactionSession callingSession) {
        runCleaner(false, callingSession);
    }

    /** {@inheritDoc} */
    @Override
    Segment.Extent findExtent(
            final TransactionSession session,
            final int desiredSize,
            final int maxSize)
    {
        // A possible cleaning run comes first, so extents whose frees are old enough are back in
        // the trees before one is taken.
        runCleanerIfNeeded(session);
        // Taken before any tree change of this allocation; it is the prev LSN for the records of
        // the surplus return.
        final long prevLSN = session.getLastLsn();
        Segment.Extent extent = sizeTree.allocateExtent(session, -1L, desiredSize, maxSize);
        // null when the size tree holds no fitting extent.
        if (extent == null) {
            return null;
        }
        // The taken extent also leaves the block tree, keeping the two trees in step.
        blockTree.freeExtent(session, extent);
        final long firstPage = extent.getFirstPage();
        // The size tree may return more than maxSize pages, and the rest is freed again. Example:
        // 12 pages at 200 with maxSize 8 keeps 200..207 and frees 4 pages at 208.
        final int surplus = extent.getPageCount() - maxSize;
        if (surplus > 0) {
            // return the surplus pages to the free space.
            extent = new Segment.Extent(firstPage, maxSize);
            coalesceExtent(session, firstPage + maxSize, surplus, prevLSN, extent);
        }
        return extent;
    }

    /** {@inheritDoc} */
    @Override
    public void logPagesAllocated(
            final TransactionSession session,
            final long firstPage,
            final int numPages,
            final long prevLSN)
    {
        coalesceExtent(session, firstPage, numPages, prevLSN, null);
    }

    /** {@inheritDoc} */
    @Override
    void markPagesAllocated(
            final TransactionSession session,
            final long firstPage,
            final int numPages)
    {
        // Retries until the entry fits. appendQueuePage either adds a tail page or, if room
        // appeared meanwhile, returns its page to the alloc stack.
        while (true) {
            final boolean succeeded = tryAllocFromTail(session, firstPage, numPages);
            if (succeeded) {
                return;
            }
            appendQueuePage(session);
        }
    }

    /**
     * Try to append a freed extent to the tail of the extent queue.
     * Returns false when there is no queue tail page or it is full.
     */
    private boolean tryAllocFromTail(
            final TransactionSession session,
            final long firstPage,
            final int numPages)
    {
        // The pending count is set up before any latch is taken here, because counting latches the
        // super page and the queue pages itself.
        countQueueEntries(false, session.getContext());

        // latch the superblock.
        final long superId = getSuperPageId();
        LatchTable.Latch superLatch = acquireReadLatch(superId);
        final byte[] supdata = readPageData(superId, superLatch, session.getContext());
        checkSuperMagic(supdata);
        final long tail = Page.readLong7(supdata, SUPER_QUEUE_TAIL_OFFSET);
        if (tail == 0L) {
            superLatch.release();
            return false;
        }

        // latch the tail page, based on which the decisions will be made.
        final LatchTable.Latch tailLatch = acquireWriteLatch(tail);
        // we can release the superblock latch here, its content was
        // just used to retrieve the queue tail pointer.
        superLatch.release();
        final CachedPage tailPage = fetchPageForWrite(tail, session.getContext());
        final byte[] tailData = tailPage.acquireData();
        checkQueuePage(tailData, tail);

        final int tailOffset = Page.readUnsignedShort(tailData, PAGE_TAIL_OFFSET);
        // An entry needs 19 bytes from tailOffset; for example, tailOffset 45 needs a page of at
        // least 64 bytes. Returning false makes the caller append a page and retry.
        if ((tailOffset + EXTENT_ENTRY_SIZE) > tailData.length) {
            // no room left to log the extent, need to append a new page.
            tailLatch.release();
            return false;
        }

        // We can queue the free extent
        final long lsn;
        final long allocLSN;
        // The stored alloc LSN decides when the entry may be cleaned. Temporary segments write no
        // log, so they store the transaction id. Otherwise the value is the LSN of the tail-append
        // record just written.
        if (isTemporary()) {
            allocLSN = session.getTransactionId();
            lsn = 0L;
        } else {
            lsn = TailAppendLogRecord.logTailAppend(
                    session, tail, tailOffset, firstPage, numPages
            );
            allocLSN = session.getLastLsn();
        }
        // 0 must never be stored, since a cleanup LSN of 0 means nothing to clean.
        assert allocLSN != 0L;

        writeAllocEntry(tailData, tailOffset, allocLSN, firstPage, numPages);
        tailPage.writeLsn(lsn);

        setCleanupLSN(allocLSN, session.getContext());

        tailLatch.release();
        // Counted after the latch is released; the count only feeds the decisions on when to
        // clean.
        adjustPendingCount(true, session.getContext());
        return true;
    }

    /**
     * Only the first alloc LSN after the value was cleared is kept, which is the oldest one still
     * queued. During a run the segment is not scheduled here; endCleaning does that.
     */
    private synchronized void setCleanupLSN(final long allocLSN, final String context) {
        if (cleanupLSN == 0L) {
            cleanupLSN = allocLSN;
            if (!cleanupRunning) {
                getServer().getSegmentCleaner().enqueue(this, false, context);
            }
        }
    }

    /**
     * Schedule this segment with the checkpointer when there may be entries to
     * clean and no cleaning is running.
     */
    synchronized void scheduleCleanup(final String context) {
        // Scheduled only when there may be work and no run is active; endCleaning reschedules once
        // a run ends.
        if ((!hasNoPendingEntries(context) || cleanupLSN != 0L) && !cleanupRunning) {
            getServer().getSegmentCleaner().enqueue(this, false, context);
        }
    }

    /**
     * Redo the append of an extent to the queue tail.
     */
    public void redoTailAppend(
            final TransactionSession session,
            final long lsn,
            final long allocId,
            final int tailInPage,
            final long firstPage,
            final int numPages)
    {
        final LatchTable.Latch latch = acquireWriteLatch(allocId);
        CachedPage tailPage = fetchPage(allocId, session.getContext());
        final long pageLSN = tailPage.getLsn();
        assert pageLSN != 0L;
        if (lsn > pageLSN) {
            tailPage = fetchPageAtLsn(allocId, lsn, session.getContext());
            final byte[] tailData = tailPage.acquireData();
            checkQueuePage(tailData, allocId);
            // During redo the entry takes the session's current LSN as its alloc LSN.
            final long allocLSN = session.getLastLsn();
            writeAllocEntry(tailData, tailInPage, allocLSN, firstPage, numPages);
            tailPage.writeLsn(lsn);
        }
        latch.release();
    }

    /**
     * Write the allocation to the queue tail entry.
     * @param data data of the queue tail page
     * @param offset offset at which the entry is written
     * @param allocLSN lsn of the allocation
     * @param firstPage first extent page id to queue for free space.
     * @param numPages number of pages to queue for free space reuse.
     */
    private static void writeAllocEntry(
            final byte[] data,
            final int offset,
            final long allocLSN,
            final long firstPage,
            final int numPages)
    {
        // write the entry to the extent list.
        Page.writeLong(data, offset, allocLSN);
        // Entry layout: an 8-byte alloc LSN at +0, a 7-byte first page id at +8 and a 4-byte page
        // count at +15. 8 + 7 + 4 = 19 bytes, EXTENT_ENTRY_SIZE.
        Page.pack7(data, offset + 8, firstPage);
        // The tail becomes offset + 19, so a redo writing at the logged offset sets the tail
        // exactly as the original append did.
        Page.writeInt(data, offset + 15, numPages);

        // advance the queue tail.
        Page.writeShort(data, PAGE_TAIL_OFFSET, offset + EXTENT_ENTRY_SIZE);
    }

    /** {@inheritDoc} */
    @Override
    public void logPagesFreed(
            final TransactionSession session,
            final long tail,
            final int tailOffset,
            final long undoNxtLSN)
    {
        // acquire write latch to the page we want to change.
        final LatchTable.Latch latch = acquireWriteLatch(tail);
        final CachedPage page = fetchPageForWrite(tail, session.getContext());

        final byte[] data = page.acquireData();
        checkQueuePage(data, tail);

        final long lsn = TailTruncateLogRecord.logTailTruncate(
                session, tail, tailOffset, undoNxtLSN
        );
        // The entry stays in place with 0 pages, so head, tail and later entries do not move; the
        // cleaner consumes it without freeing anything.
        clearTailCount(data, tailOffset);

        // write the lsn and release the latch.
        page.writeLsn(lsn);
        latch.release();
        // one pending entry less.
        adjustPendingCount(false, session.getContext());
    }

    /**
     * Zero the page count of an alloc entry in the queue during recovery.
     */
    public void redoTailFree(
            final long lsn,
            final long tailId,
            final int tailInPage,
            final String context)
    {
        final LatchTable.Latch latch = acquireWriteLatch(tailId);
        CachedPage page = fetchPage(tailId, context);
        byte[] data;

        final long pageLsn = page.getLsn();
        assert pageLsn != 0L;
        if (lsn > pageLsn) {
            page = fetchPageAtLsn(tailId, lsn, context);
            data = page.acquireData();
            checkQueuePage(data, tailId);
            clearTailCount(data, tailInPage);
            page.writeLsn(lsn);
        }
        latch.release();
    }

    /**
     * Clears the number of pages of an entry in the alloc list.
     */
    private static void clearTailCount(
            final byte[] data,
            final int head)
    {
        Page.writeInt(data, head + 15, 0);
    }

    /**
     * Append a new page to the tail of the extent queue. If another thread
     * already made room in the queue tail, the new page is pushed on the
     * allocstack instead.
     */
    private void appendQueuePage(final TransactionSession session)
    {
        // Taken before the new page is allocated; used as prev LSN of the switch-tail record or of
        // the push onto the alloc stack.
        final long undoNxtLSN = session.getLastLsn();
        // 1. First allocate the new page.
        final long newTailId = allocatePage(session);

        // The page is allocated with no latch held. Latches are then taken in the order new page,
        // super page, old tail: the same page-before-super order that linkAllocPage uses.
        final LatchTable.Latch newTailLatch = acquireWriteLatch(newTailId);
        final CachedPage newTailPage = fetchPageNew(newTailId, session.getContext());
        byte[] data = newTailPage.acquireData();
        final long superId = getSuperPageId();

        // 2. initialize (empty) the queue page.
        initQueuePage(data, superId);

        // 3. acquire latch on the superblock.
        final LatchTable.Latch superLatch = acquireWriteLatch(superId);
        final CachedPage superPage = fetchPageForWrite(superId, session.getContext());
        final byte[] superData = superPage.acquireData();
        checkSuperMagic(superData);
        final CachedPage oldTailPage;
        final LatchTable.Latch oldTailLatch;
        final long oldTail = Page.readLong7(superData, SUPER_QUEUE_TAIL_OFFSET);
        // Empty queue: the new page becomes both head and tail (see updateSuperQueue).
        if (oldTail == 0L) {
            // the segment's queue has not been created yet.
            oldTailLatch = null;
            oldTailPage = null;
        } else {
            // get latch on the old tail.
            oldTailLatch = acquireWriteLatch(oldTail);
            oldTailPage = fetchPageForWrite(oldTail, session.getContext());

            data = oldTailPage.acquireData();
            checkQueuePage(data, oldTail);

            // it might be that another thread already appended a page,
            // so check if there is still need to append.
            final int tail = Page.readUnsignedShort(data, PAGE_TAIL_OFFSET);
            // Another thread has made room since tryAllocFromTail failed. All latches are dropped
            // first, because linkAllocPage latches the new page and the super page again. The
            // unused page then goes onto the alloc stack.
            if ((tail + EXTENT_ENTRY_SIZE) <= data.length) {
                superLatch.release();
                oldTailLatch.release();
                newTailLatch.release();

                // the new page is not needed, push it on the allocstack.
                linkAllocPage(session, newTailId, undoNxtLSN);
                return;
            }
        }
        // 4. write the switch log record.
        final long lsn;
        if (isTemporary()) {
            lsn = 0L;
        } else {
            lsn = SwitchTailLogRecord.logSwitchTail(
                    session, newTailId, oldTail, undoNxtLSN
            );
        }

        // 5. write the new queue pointers into the superblock.
        updateSuperQueue(superData, oldTail, newTailId);
        // The super page, the old tail and the new tail all carry the LSN of the one switch-tail
        // record.
        superPage.writeLsn(lsn);
        superLatch.release();
        if (oldTailPage != null) {
            data = oldTailPage.acquireData();
            linkOldTail(data, newTailId);
            // 6. write a new lsn to the old tail page and release latch.
            oldTailPage.writeLsn(lsn);
            oldTailLatch.release();
        }
        // 7. write the new lsn to the new page and release the latch.
        newTailPage.writeLsn(lsn);
        newTailLatch.release();
    }

    /**
     * Redo of 'appendQueuePage'.
     */
    public void redoAppendQueuePage(
            final long pageLSN,
            final long newTailId,
            final long oldTailId,
            final String context)
    {
        final long superId = getSuperPageId();
        LatchTable.Latch latch = acquireWriteLatch(newTailId);
        // The new tail is rebuilt without an LSN check, since initQueuePage writes its whole
        // header; the old tail and the super page get the check.
        CachedPage newTailPage = fetchPageWriteAtLsn(newTailId, pageLSN, context);
        byte[] data = newTailPage.acquireData();
        initQueuePage(data, superId);
        newTailPage.writeLsn(pageLSN);
        latch.release();
        if (oldTailId != 0L) {
            latch = acquireWriteLatch(oldTailId);
            CachedPage oldTailPage = fetchPage(oldTailId, context);

            final long oldTailPageLSN = oldTailPage.getLsn();
            assert oldTailPageLSN != 0L;
            if (pageLSN > oldTailPageLSN) {
                oldTailPage = fetchPageAtLsn(oldTailId, pageLSN, context);

                data = oldTailPage.acquireData();
                checkQueuePage(data, oldTailId);
                linkOldTail(data, newTailId);
                oldTailPage.writeLsn(pageLSN);
            }
            latch.release();
        }
        latch = acquireWriteLatch(superId);
        CachedPage superPage = fetchPage(superId, context);

        final long superPageLSN = superPage.getLsn();
        assert superPageLSN != 0L;
        if (pageLSN > superPageLSN) {
            superPage = fetchPageAtLsn(superId, pageLSN, context);
            data = superPage.acquireData();
            checkSuperMagic(data);
            updateSuperQueue(data, oldTailId, newTailId);
            superPage.writeLsn(pageLSN);
        }
        latch.release();
    }

    /**
     * Initialize a new created extent queue page.
     */
    private static void initQueuePage(
            final byte[] data,
            final long superId)
    {
        Page.pack7(data, PAGE_OWNER_OFFSET, superId);
        Page.writeLong(data, PAGE_MAGIC_OFFSET, QUEUE_PAGE_MAGIC);
        Page.writeShort(data, PAGE_HEAD_OFFSET, EMPTY_QUEUE_OFFSET);
        Page.writeShort(data, PAGE_TAIL_OFFSET, EMPTY_QUEUE_OFFSET);
        Page.pack7(data, PAGE_NEXT_OFFSET, 0L);
    }

    /**
     * Update pointer in the old tail page pointing it to a new page.
     */
    private static void linkOldTail(
            final byte[] data,
            final long newTailId)
    {
        Page.pack7(data, PAGE_NEXT_OFFSET, newTailId);
    }

    /**
     * Update the superblock with the new queue pointers.
     */
    private static void updateSuperQueue(
            final byte[] data,
            final long oldTailId,
            final long newTailId)
    {
        if (oldTailId == 0) {
            // the segment did not have a queue yet, this will
            // also be the head of the queue.
            Page.pack7(data, SUPER_QUEUE_HEAD_OFFSET, newTailId);
        }

        // update queue tail pointer.
        Page.pack7(data, SUPER_QUEUE_TAIL_OFFSET, newTailId);
    }

    /** {@inheritDoc} */
    @Override
    void doFlush(
            final TransactionSession session,
            final boolean force,
            final boolean reserve,
            final boolean skipDataFiles,
            final long recLSN,
            final boolean forceBF)
    {
        // recLSN > 0 marks a redo; only then may session be null.
        final boolean redo = recLSN > 0L;
        final long superAllocId = getSuperPageId();
        final LatchTable.Latch superLatch =
            acquireWriteLatch(superAllocId);
        if (session != null) {
            // The mark lets code running under this flush, such as reportCorruption, skip latching
            // the super page a second time.
            session.markSuperblockLatched();
        } else {
            assert redo;
        }
        try {
            flushWithCheck(session, force, reserve,
                skipDataFiles, recLSN, forceBF
            );
        } finally {
            // unlatch super alloc page.
            superLatch.release();
            if (session != null) {
                session.unmarkSuperblockLatched();
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    void doDetach(
            final boolean isDetachPoint,
            final long recLSN,
            final String context)
    {
        // setCleaningAllowed takes cleanerLock, which runCleaner holds for a whole run. It
        // therefore waits for a running clean to finish, and no new run starts during detach.
        final long superAllocId = getSuperPageId();
        // disallow the cleaning of the segment.
        setCleaningAllowed(false);
        final LatchTable.Latch superLatch =
            acquireWriteLatch(superAllocId);
        try {
            detach(isDetachPoint, recLSN, context);
        } finally {
            superLatch.release();
            // Afterwards cleaning is allowed again only for a READ_WRITE segment. A clean is
            // scheduled only when this server's node is one of the segment's binding nodes.
            if (refreshCleaningAllowed()
                    && getBindingNodes().contains(getServer().getNodeName())) {
                scheduleCleanup(context);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    long countUsedPages(
            final boolean isSuperblockLatched,
            final String context)
    {
        final class AllPageCounter implements PageVisitor {
            private long val;
            private boolean countingSizeTree;

            /**
             * Admin pages of all four structures are counted, but data pages only while the size
             * tree is walked. The block tree describes the same free extents, and pages in queued
             * extents are not counted.
             */
            private long runCount() {
                countingSizeTree = true;
                sizeTree.visitPages(isSuperblockLatched, this, context);
                countingSizeTree = false;
                blockTree.visitPages(isSuperblockLatched, this, context);
                visitExtentQueue(isSuperblockLatched, this, context);
                visitAllocStack(isSuperblockLatched, this, context);
                return val;
            }

            @Override
            public void visitAdminPage(final long pageid) {
                ++val;
            }

            @Override
            public void visitDataPage(final long pageid) {
                if (countingSizeTree) {
                    ++val;
                }
            }
        }
        return (new AllPageCounter()).runCount();
    }

    /**
     * Count the number of data pages in the size tree.
     */
    @Override
    long getPageCount(final String context) {
        final class DataPageCounter implements PageVisitor {
            private long val;

            private long runCount() {
                sizeTree.visitPages(false, this, context);
                return val;
            }

            @Override
            public void visitAdminPage(final long pageid) {}

            @Override
            public void visitDataPage(final long pageid) {
                ++val;
            }
        }
        return (new DataPageCounter()).runCount();
    }

    /**
     * Clear the bits of the pages administered by this segment from the
     * given set of pages of a datafile.
     */
    @Override
    void collectPageBits(final BitSet pages,
            final int fileid,
            final String context)
    {
        abstract class ExtentBitVisitor implements PageVisitor {
            final BitSet bits;
            final int fileid;

            ExtentBitVisitor(
                    final BitSet _bits,
                    final int _fileId)
            {
                bits = _bits;
                fileid = _fileId;
            }

            @Override
            public final void visitAdminPage(final long pageId) {
                clearPageBit(bits, fileid, pageId);
            }
        }
        final PageVisitor extentClearer = new ExtentBitVisitor(pages, fileid) {
            @Override
            public void visitDataPage(final long pageId) {
                clearPageBit(bits, fileid, pageId);
            }
        };
        sizeTree.visitPages(false, extentClearer, context);
        blockTree.visitPages(false, new ExtentBitVisitor(pages, fileid) {
            @Override
            public void visitDataPage(final long pageId) {
                // Block tree data pages must already be cleared by the size tree walk; a bit still
                // set means an extent missing from the size tree.
                assert Server.getFileNumber(pageId) == fileid :
                    Long.toHexString(pageId);
                // should already be cleared by the size tree.
                final int bitId = (int) LocalServer.getPageOffset(pageId);
                assert bitId >= 0 && !bits.get(bitId) :
                    Long.toHexString(pageId);
            }
        }, context);
        visitExtentQueue(false, extentClearer, context);
        visitAllocStack(false, extentClearer, context);
    }

    private static void clearPageBit(
            final BitSet pages,
            final int fileid,
            final long pageid)
    {
        assert Server.getFileNumber(pageid) == fileid : Long.toHexString(pageid);

        // make sure the pageid is really pointing to an existing bit.
        final int bitId = (int) LocalServer.getPageOffset(pageid);
        // The bit must still be set. A page reached twice, or lying outside this file's bitmap,
        // trips the assertion.
        assert bitId >= 0 && pages.get(bitId) : Long.toHexString(pageid);

        pages.clear(bitId);
    }

    /**
     * Callback interface used for cycling allocation administration pages.
     */
    interface PageVisitor {
        /**
         * visitAdminPage receives the structure's own pages; visitDataPage receives the pages of
         * the extents those pages describe.
         */
        void visitAdminPage(final long pageid);

        void visitDataPage(final long pageid);
    }

    /**
     * Visit the extent queue pages and the data pages of their entries,
     * latching each page in shared mode until the next one is latched.
     *
     * @param lockAlreadyHeld   true if the superblock is already latched.
     */
    private void visitExtentQueue(
            final boolean lockAlreadyHeld,
            final PageVisitor pageFnc,
            final String context)
    {
        final long superId = getSuperPageId();
        LatchTable.Latch prevLatch =
            lockAlreadyHeld ? null : acquireReadLatch(superId);
        byte[] data = readPageData(superId, prevLatch, context);
        checkSuperMagic(data);
        long lastPageId = superId;
        long pageId = Page.readLong7(data, SUPER_QUEUE_HEAD_OFFSET);
        while (pageId != 0L) {
            final LatchTable.Latch latch = acquireReadLatch(pageId);
            // With lockAlreadyHeld the super latch belongs to the caller and prevLatch starts as
            // null. It is released only once a queue page latch has replaced it.
            if (!lockAlreadyHeld || lastPageId != superId) {
                prevLatch.release();
            }
            pageFnc.visitAdminPage(pageId);
            data = readPageData(pageId, latch, context);
            checkQueuePage(data, pageId);
            final int head = Page.readUnsignedShort(data, PAGE_HEAD_OFFSET);
            final int tail = Page.readUnsignedShort(data, PAGE_TAIL_OFFSET);
            for (int offset = head; offset < tail; offset += EXTENT_ENTRY_SIZE) {
                final long page = Page.readLong7(data, offset + 8);
                final int numpages = Page.readInt(data, offset + 15);
                for (int i = 0; i < numpages; ++i) {
                    // Every page of each entry is visited; entries cleared to 0 pages contribute
                    // none.
                    pageFnc.visitDataPage(page + i);
                }
            }
            lastPageId = pageId;
            prevLatch = latch;
            pageId = Page.readLong7(data, PAGE_NEXT_OFFSET);
        }
        // An empty queue with lockAlreadyHeld leaves no latch of this method to release.
        if (!lockAlreadyHeld || lastPageId != superId) {
            prevLatch.release();
        }
    }

    /**
     * Visit the alloc stack pages, latching each page in shared mode until
     * the next one is latched.
     *
     * @param lockAlreadyHeld   true if the superblock is already latched.
     */
    private void visitAllocStack(
            final boolean lockAlreadyHeld,
            final PageVisitor pageFnc,
            final String context)
    {
        final long superId = getSuperPageId();
        LatchTable.Latch prevLatch = lockAlreadyHeld ? null : acquireReadLatch(superId);
        byte[] data = readPageData(superId, prevLatch, context);
        checkSuperMagic(data);
        long lastPageId = superId;
        long pageId = Page.readLong7(data, SUPER_ALLOC_HEAD_OFFSET);
        while (pageId != 0L) {
            final LatchTable.Latch latch = acquireReadLatch(pageId);
            if (!lockAlreadyHeld || lastPageId != superId) {
                prevLatch.release();
            }
            pageFnc.visitAdminPage(pageId);
            data = readPageData(pageId, latch, context);
            checkAllocPage(data, pageId);
            lastPageId = pageId;
            prevLatch = latch;
            // In an alloc page this field links to the next stack page.
            pageId = Page.readLong7(data, PAGE_HEAD_OFFSET);
        }
        if (!lockAlreadyHeld || lastPageId != superId) {
            prevLatch.release();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void rebuild()
    {
        getServer().getSegmentCleaner().remove(this);
    }

    /**
     * Recovery and undo entry points from here on. Each routes to the size tree when isSizeTree is
     * true, and to the block tree otherwise.
     */
    public void removeFreeExtent(
            final TransactionSession session,
            final boolean isSizeTree,
            final long firstPage,
            final int numPages,
            final long prevLSN)
    {
        final ExtentBTree tree = blockOrSize(isSizeTree);
        tree.insertExtentForUndo(
                session,
                new Segment.Extent(firstPage, numPages),
                prevLSN
        );
    }

    public void insertExtent(
            final long lsn,
            final long pageid,
            final int key,
            final boolean isSizeTree,
            final long firstPage,
            final int numPages,
            final String context)
    {
        final ExtentBTree tree = blockOrSize(isSizeTree);
        tree.insertLeafEntryRedo(lsn, pageid, key, firstPage, numPages, context);
    }

    public void removeKey(
            final long lsn,
            final long pageid,
            final int key,
            final boolean isSizeTree,
            final String context)
    {
        final ExtentBTree tree = blockOrSize(isSizeTree);
        tree.redoLeafRemoval(lsn, pageid, key, context);
    }

    public void addFreeExtent(
            final TransactionSession session,
            final boolean isSizeTree,
            final long firstPage,
            final int numPages,
            final long prevLSN)
    {
        final ExtentBTree tree = blockOrSize(isSizeTree);
        tree.freeExtentForUndo(
                session,
                new Segment.Extent(firstPage, numPages),
                prevLSN
        );
    }

    public void removeLeafEntry(
            final long lsn,
            final long pageid,
            final int key,
            final boolean isSizeTree,
            final String context)
    {
        final ExtentBTree tree = blockOrSize(isSizeTree);
        tree.undoLeafInsert(lsn, pageid, key, context);
    }

    public void insertLeafEntry(
            final long lsn,
            final long pageid,
            final int key,
            final boolean isSizeTree,
            final long firstPage,
            final int numPages,
            final String context)
    {
        final ExtentBTree tree = blockOrSize(isSizeTree);
        tree.undoLeafRemoval(lsn, pageid, key, firstPage, numPages, context);
    }

    public void raiseRoot(
            final long lsn,
            final long newPageId,
            final long oldRoot,
            final int oldDepth,
            final boolean isSizeTree,
            final String context)
    {
        final ExtentBTree tree = blockOrSize(isSizeTree);
        tree.redoRootSplit(lsn, newPageId, oldRoot, oldDepth, context);
    }

    public void splitNode(
            final long lsn,
            final long parent,
            final long child,
            final long newPageId,
            final int parentKeynum,
            final long splitExtentFirstPage,
            final int splitExtentNumPages,
            final int splitKey,
            final boolean isSizeTree,
            final byte[] newContent,
            final int newDataOffset,
            final int newDataLength,
            final String context)
    {
        final ExtentBTree tree = blockOrSize(isSizeTree);
        tree.redoSplit(
                lsn,
                parent,
                child,
                newPageId,
                parentKeynum,
                splitExtentFirstPage,
                splitExtentNumPages,
                splitKey,
                newContent,
                newDataOffset,
                newDataLength,
                context
        );
    }

    public void pushFreePage(
            final TransactionSession session,
            final long pageid,
            final long prevLSN)
    {
        linkAllocPage(session, pageid, prevLSN);
    }

    public void mergeNode(
            final long lsn,
            final long parent,
            final int parentKeynum,
            final boolean isSizeTree,
            final String context)
    {
        final ExtentBTree tree = blockOrSize(isSizeTree);
        tree.redoParentRemoval(lsn, parent, parentKeynum, context);
    }

    public void resetTree(
            final long lsn,
            final boolean isSizeTree,
            final String context)
    {
        final ExtentBTree tree = blockOrSize(isSizeTree);
        tree.redoCollapseRoot(lsn, context);
    }

    /**
     * Either return the block tree or the size tree.
     * @param sizeFlag true if the tree specified is the size tree. Otherwise,
     * the specified tree is the block tree.
     * @return the size tree if the sizeFlag is true, and the block
     * tree otherwise.
     */
    private ExtentBTree blockOrSize(final boolean sizeFlag) {
        return sizeFlag ? sizeTree : blockTree;
    }

    /**
     * A tree that sorts free extents by first page id.
     */
    private static final class BlockTree extends ExtentBTree {
        private BlockTree(final TreeSegment segm) {
            super(segm);
        }

        @Override
        boolean isSizeTree() {
            return false;
        }

        @Override
        long getRootPage(final byte[] superData) {
            return Page.readLong7(superData, SUPER_BLOCK_ROOT_OFFSET);
        }

        @Override
        void setRootPage(final byte[] superData, final long root) {
            Page.pack7(superData, SUPER_BLOCK_ROOT_OFFSET, root);
        }

        @Override
        int getDepth(final byte[] superData) {
            return Page.unpack1(superData, SUPER_BLOCK_DEPTH_OFFSET);
        }

        @Override
        void setDepth(final byte[] superData, final int depth) {
            Page.writeByte(superData, SUPER_BLOCK_DEPTH_OFFSET, depth);
        }

        @Override
        long getLeafMagic() {
            return BLOCK_TREE_MAGIC;
        }

        @Override
        long getInternalMagic() {
            return BLOCK_TREE_NODE_MAGIC;
        }

        /**
         * Orders by first page, then by page count; 0 only for the identical extent.
         */
        @Override
        int compareExtent(final Segment.Extent extent, final long firstPage, final int numPages) {
            final long extentFirstPage = extent.getFirstPage();
            if (extentFirstPage == firstPage) {
                final int extentNumPages = extent.getPageCount();
                if (extentNumPages == numPages) {
                    return 0;
                }
                return extentNumPages < numPages
                    ? -1
                    : 1;
            }
            return extentFirstPage < firstPage
                ? -1
                : 1;
        }

        @Override
        boolean fitsBySize(
                final int numPages,
                final long numId,
                final int desiredSize,
                final long desiredID)
        {
            assert desiredSize == -1;
            // Fits when the extent starts at desiredID or covers it. For example, 4 pages at 100
            // cover 100..103, so desiredID 102 fits (100 < 102 and 104 > 102).
            return numId == desiredID
                || numId < desiredID && (numId + numPages) > desiredID;
        }

        @Override
        boolean fitsByPage(
                final int numPages,
                final int desiredSize,
                final long numId,
                final long desiredID)
        {
            return numId < desiredID;
        }
    }

    /**
     * A tree that sorts free extents by size, which is used when allocating
     * a new extent from the free space.
     */
    private static final class SizeTree extends ExtentBTree {
        private SizeTree(final TreeSegment segm) {
            super(segm);
        }

        @Override
        boolean isSizeTree() {
            return true;
        }

        @Override
        long getRootPage(final byte[] superData) {
            return Page.readLong7(superData, SUPER_SIZE_ROOT_OFFSET);
        }

        @Override
        void setRootPage(final byte[] superData, final long root) {
            Page.pack7(superData, SUPER_SIZE_ROOT_OFFSET, root);
        }

        @Override
        int getDepth(final byte[] superData) {
            return Page.unpack1(superData, SUPER_SIZE_DEPTH_OFFSET);
        }

        @Override
        void setDepth(final byte[] superData, final int depth) {
            Page.writeByte(superData, SUPER_SIZE_DEPTH_OFFSET, depth);
        }

        @Override
        long getLeafMagic() {
            return SIZE_TREE_MAGIC;
        }

        @Override
        long getInternalMagic() {
            return SIZE_TREE_NODE_MAGIC;
        }

        /**
         * Orders by page count, then by first page, so extents of equal size still sort uniquely.
         */
        @Override
        int compareExtent(final Segment.Extent extent, final long firstPage, final int numPages) {
            final int extentNumPages = extent.getPageCount();
            if (extentNumPages == numPages) {
                final long extentFirstPage = extent.getFirstPage();
                if (extentFirstPage == firstPage) {
                    return 0;
                }
                return extentFirstPage < firstPage
                    ? -1
                    : 1;
            }
            return extentNumPages < numPages
                ? -1
                : 1;
        }

        @Override
        boolean fitsBySize(
                final int numPages,
                final long numId,
                final int desiredSize,
                final long desiredID)
        {
            assert desiredID == -1L;
            // Only an exact size match fits.
            return numPages == desiredSize;
        }

        @Override
        boolean fitsByPage(
                final int numPages,
                final int desiredSize,
                final long pageId,
                final long desiredId)
        {
            return numPages < desiredSize;
        }
    }

    /**
     * Put all administration pages of this segment in the given pages list.
     */
    @Override
    public void addPagesTo(
            final BasicPagesList pagesToProtect,
            final TransactionSession session)
    {
        // First collect all datafile header pages.
        for (DataFile datafile : getDataFiles()) {
            StoredObject.checkAndSetDbPagesList(
                    pagesToProtect, datafile.getHeaderPageId(), describeOwner(), session
            );
        }
        // Second, collect all the stack pages.
        collectStackPages(pagesToProtect, (Session) session);
        // Third, collect all queue pages.
        collectQueuePages(pagesToProtect, session);

        sizeTree.collectPages(pagesToProtect, session);
        blockTree.collectPages(pagesToProtect, session);
    }

    private void collectStackPages(
            final BasicPagesList pagesToProtect,
            final Session session)
    {
        // 1. take a read latch
        final long superId = getSuperPageId();
        // Walks the alloc stack by latch coupling, like visitAllocStack, but without checking the
        // pages.
        LatchTable.Latch prevLatch = acquireReadLatch(superId);
        byte[] data = readPageData(superId, prevLatch, session.getContext());
        // 2. read the allocstack pointer in the superblock and collect
        // all the pages in the allocstack.
        for (long alloc = Page.readLong7(data, SUPER_ALLOC_HEAD_OFFSET); alloc != 0L;) {
            // latch page
            final LatchTable.Latch latch = acquireReadLatch(alloc);
            // release
            prevLatch.release();
            // add the page.
            StoredObject.checkAndSetDbPagesList(
                    pagesToProtect, alloc, describeOwner(), session
            );
            // get the data.
            data = readPageData(alloc, latch, session.getContext());
            // loop.
            alloc = Page.readLong7(data, PAGE_HEAD_OFFSET);
            prevLatch = latch;
        }
        prevLatch.release();
    }

    private void collectQueuePages(
            final BasicPagesList pagesToProtect,
            final Session session)
    {
        forEachQueuePage(pagesToProtect, new PageCallback() {
            @Override
            public void onPage(
                    final long pageid,
                    final byte[] data,
                    final Object obj)
            {
                StoredObject.checkAndSetDbPagesList(
                        (BasicPagesList) obj,
                        pageid, describeOwner(), session
                );
            }
        }, session.getContext());
    }

    /** {@inheritDoc} */
    @Override
    boolean ownsPage(final long pageid, final String context) {
        return queueContainsPage(pageid, context)
            || blockTree.containsPage(pageid, context);
    }

    /**
     * Checks if the extent queue contains an allocation referring to the
     * given pageid.
     */
    private boolean queueContainsPage(
            final long pageid,
            final String context)
    {
        final Segment.PageLookup pair = new Segment.PageLookup(pageid, false);
        forEachQueuePage(pair, new PageCallback() {
            @Override
            public void onPage(
                    final long pageid2,
                    final byte[] data,
                    final Object obj)
            {
                final PageLookup pair2 = (PageLookup) obj;
                final int head = Page.readUnsignedShort(data, PAGE_HEAD_OFFSET);
                final int tail = Page.readUnsignedShort(data, PAGE_TAIL_OFFSET);
                for (int offset = head;
                    offset < tail;
                    offset += EXTENT_ENTRY_SIZE) {
                    final long first = Page.readLong7(data, offset + 8);
                    final int num = Page.readInt(data, offset + 15);
                    // A match stops only the scan of the current page; forEachQueuePage still
                    // visits the later pages.
                    for (long curid = first; curid < (first + num); ++curid) {
                        if (curid == pair2.pageId) {
                            pair2.exists = true;
                            return;
                        }
                    }
                }
            }
        }, context);
        return pair.exists;
    }

    /**
     * Run the task on each page of the extent queue.
     */
    private void forEachQueuePage(
            final Object userData,
            final PageCallback task,
            final String context)
    {
        final long superId = getSuperPageId();
        LatchTable.Latch prevLatch = acquireReadLatch(superId);
        final byte[] superData = readPageData(superId, prevLatch, context);
        final long headQueuePageId = Page.readLong7(superData, SUPER_QUEUE_HEAD_OFFSET);
        byte[] data;
        for (long pageid = headQueuePageId;
                pageid != 0L;
                pageid = Page.readLong7(data, PAGE_NEXT_OFFSET)) {
            // Latch coupling: the next page is latched before the previous one is released. The
            // pages are not checked on this walk.
            final LatchTable.Latch latch = acquireReadLatch(pageid);
            prevLatch.release();
            data = readPageData(pageid, latch, context);
            task.dispatch(pageid, data, userData);
            prevLatch = latch;
        }
        prevLatch.release();
    }

    /** {@inheritDoc} */
    @Override
    public void addPagesToSession(
            final BasicPagesList pagesToVisit,
            final Session session)
    {
        collectDataPages(pagesToVisit, session);
        blockTree.populatePagesList(pagesToVisit, session);
    }

    private void collectDataPages(
            final BasicPagesList pagesToProtect,
            final Session session)
    {
        forEachQueuePage(pagesToProtect, new PageCallback() {
            @Override
            public void onPage(
                    final long pageid,
                    final byte[] data,
                    final Object obj)
            {
                final int head = Page.readUnsignedShort(data, PAGE_HEAD_OFFSET);
                final int tail = Page.readUnsignedShort(data, PAGE_TAIL_OFFSET);
                for (int offset = head;
                        offset < tail;
                        offset += EXTENT_ENTRY_SIZE) {
                    final long page = Page.readLong7(data, offset + 8);
                    final int numpages = Page.readInt(data, offset + 15);
                    for (long curid = page; curid < page + numpages; ++curid) {
                        StoredObject.checkAndSetDbPagesList(
                                (BasicPagesList) obj,
                                curid, describeOwner(), session
                        );
                    }
                }
            }
        }, session.getContext());
    }

    String describeOwner() {
        return ((new StringBuilder()).append("tree segment id='").
            append(getId()).
            append("'").toString());
    }

    /**
     * Implements a full consistency check. The super page is read, the
     * allocstack, the extent queue and the two trees are checked.
     */
    @Override
    boolean accept(
            final TransactionSession session,
            final ReportPrinter pw)
    {
        pw.printBanner(
            (new StringBuilder()).append("Tree segment id=").append
                (getId()).append(", dbid=").append(
                session.getDatabase().getName()).append(
                " consistency report.").toString()
        );
        boolean ok = true;
        try {
            final String context = session.getContext();
            // check the super block.
            ok = checkSuperblock(pw, context);
            if (!ok) {
                return false;
            }

            // check the allocation page stack.
            if (!checkAllocStack(pw, context)) {
                ok = false;
            }
            // check the extent queue.
            if (!checkExtentQueue(pw, context)) {
                ok = false;
            }
            if (!checkSizeTree(pw, context)) {
                ok = false;
            }
            if (!checkBlockTree(pw, context)) {
                ok = false;
            }
            if (!checkTreeLinks(pw, context)) {
                ok = false;
            }

            if (ok) {
                pw.printConsistent("tree segment");
                return true;
            } else {
                pw.printFailed();
                return false;

            }
        } catch (final Throwable cause) {
            // Any throwable, assertion errors included, ends up as a failed check instead of
            // propagating.
            pw.println(
                    "exception occured during tree segment administration space " +
                    "consistency check : " +
                    cause.toString()
            );
            pw.printFailed();
            return false;
        }
    }

    /**
     * Checks the super block content of the segment.
     */
    private boolean checkSuperblock(
            final ReportPrinter pw,
            final String context)
    {
        byte[] data;
        long pageid;

        final long superId = getSuperPageId();
        LatchTable.Latch superLatch = null;
        try {
            superLatch = acquireReadLatch(superId);
            data = readPageData(superId, superLatch, context);
            pageid = Page.readLong(data, SUPER_MAGIC_OFFSET);
            if (pageid != SUPER_MAGIC) {
                pw.println((new StringBuilder()).append("Corrupted superblock : ").append("incorrect magic number : ").append(Long.toHexString(pageid)).toString());
                return false;
            }
            if (!checkSuperPointer(
                    data,
                    SUPER_ALLOC_HEAD_OFFSET,
                    pw,
                    "corrupted SUPER_ALLOC_STACK_HEAD",
                    context) ||
                    !checkSuperPointer(
                            data,
                            SUPER_QUEUE_HEAD_OFFSET,
                            pw,
                            "corrupted SUPER_QUEUE_HEAD",
                            context) ||
                            !checkSuperPointer(
                                    data,
                                    SUPER_QUEUE_TAIL_OFFSET,
                                    pw,
                                    "corrupted SUPER_QUEUE_TAIL",
                                    context) ||
                                    !checkSuperPointer(
                                            data,
                                            SUPER_BLOCK_ROOT_OFFSET,
                                            pw,
                                            "corrupted SUPER_BLOCK_TREE_ROOT",
                                            context) ||
                                            !checkSuperPointer(
                                                    data,
                                                    SUPER_SIZE_ROOT_OFFSET,
                                                    pw,
                                                    "corrupted SUPER_SIZE_TREE_ROOT",
                                                    context))
            {
                return false;
            }
            int pointer = Page.unpack1(data, SUPER_BLOCK_DEPTH_OFFSET);
            if (pointer < 0) {
                pw.println((new StringBuilder()).append("Corrupted block tree depth : ").append(Integer.toString(pointer)).toString());
                return false;
            }
            pointer = Page.unpack1(data, SUPER_SIZE_DEPTH_OFFSET);
            if (pointer < 0) {
                pw.println((new StringBuilder()).append("Corrupted size tree depth : ").append(Integer.toString(pointer)).toString());
                return false;
            }
            return true;
        } finally {
            if (superLatch != null) {
                superLatch.release();
            }
        }
    }

    /**
     * Checks if the given pointer points to a readable page.
     */
    private boolean checkSuperPointer(
            final byte[] data,
            final int position,
            final ReportPrinter pw,
            final String explanation,
            final String context)
    {
        final long pageid = Page.readLong7(data, position);
        // A 0 pointer stands for an empty structure and passes. Otherwise the page only has to be
        // readable.
        if (pageid == 0L) {
            return true;
        }
        boolean success = true;
        final byte[] checkedPageData;
        final LatchTable.Latch superLatch = acquireReadLatch(pageid);
        checkedPageData = readPageOrReport(
                pageid, superLatch, pw, explanation, context
        );
        if (checkedPageData == null) {
            success = false;
        }
        superLatch.release();
        return success;
    }

    /**
     * Checks stack pages, read latch released only after latching the next
     * alloc page.
     */
    private boolean checkAllocStack(
            final ReportPrinter pw,
            final String context)
        {
            final long superId = getSuperPageId();
            LatchTable.Latch superLatch = acquireReadLatch(superId);
            final byte[] superData = readPageData(superId, superLatch, context);
            long page = Page.readLong7(superData, SUPER_ALLOC_HEAD_OFFSET);
            while (page != 0L) {
                final LatchTable.Latch pageLatch =
                    acquireReadLatch(page);
                final byte[] data;
                superLatch.release();
                data = readPageOrReport(
                    page,
                    pageLatch,
                    pw,
                    "corrupted pointer to next stack admin page, id=" + Long.toHexString(page),
                    context
                );
                if (data == null) {
                    pageLatch.release();
                    return false;
                }
                final long owner = Page.readLong7(data, PAGE_OWNER_OFFSET);
                if (owner != superId) {
                    pw.println("Corrupted stack owner id : " + Long.toHexString(owner) + "super id=" + Long.toHexString(superId));
                    pageLatch.release();
                    return false;
                }
                final long magic = Page.readLong(data, PAGE_MAGIC_OFFSET);
                if (magic != ALLOC_PAGE_MAGIC) {
                    pw.println("allocation admin page corrupted : magic="
                           + Long.toHexString(magic));
                    pageLatch.release();
                    return false;
                }
                page = Page.readLong7(data, PAGE_HEAD_OFFSET);
                superLatch = pageLatch;
            }
            superLatch.release();
            return true;
        }

    /**
     * Checks queue pages and that the last queue page is the queue tail.
     */
    private boolean checkExtentQueue(
            final ReportPrinter pw,
            final String context)
        {
            final long superId = getSuperPageId();
            LatchTable.Latch superLatch = acquireReadLatch(superId);
            final byte[] superData = readPageData(superId, superLatch, context);
            final long queueHead = Page.readLong7(superData, SUPER_QUEUE_HEAD_OFFSET);
            final long queueTail = Page.readLong7(superData, SUPER_QUEUE_TAIL_OFFSET);
            long page = queueHead;
            long lastQueuePageId = page;
            while (page != 0L) {
                final LatchTable.Latch pageLatch =
                    acquireReadLatch(page);
                final byte data[];
                superLatch.release();
                data = readPageOrReport(
                    page,
                    pageLatch,
                    pw,
                    "corrupted pointer to queue page, id=" + Long.toHexString(page),
                    context

                );
                if (data == null) {
                    pageLatch.release();
                    return false;
                }
                if (!checkQueuePageContents(data, page, pw, context)) {
                    pageLatch.release();
                    return false;
                }
                lastQueuePageId = page;
                page = Page.readLong7(data, PAGE_NEXT_OFFSET);
                superLatch = pageLatch;
            }
            superLatch.release();
            // The last page reached must be the recorded tail; for an empty queue both are 0.
            if (lastQueuePageId != queueTail) {
                pw.println(
                  "last page id=" + Long.toHexString(lastQueuePageId) +
                        " is not equal to tail pageid=" + Long.toHexString(queueTail)
                );
                return false;
            }
        return true;
    }

    private boolean checkSizeTree(
            final ReportPrinter pw,
            final String context)
        {
            return sizeTree.checkConsistency(pw, context);
        }

    private boolean checkBlockTree(
            final ReportPrinter pw,
            final String context)
        {
            return blockTree.checkConsistency(pw, context);
        }

    /**
     * Checks conditions between the two trees.
     */
    private boolean checkTreeLinks(
            final ReportPrinter pw,
            final String context)
        {
            return ExtentBTree.checkSegmentConsistency(
                blockTree, sizeTree, pw, context
            );
        }

    /**
     * Read a page and report failure on page read exception.
     */
    byte[] readPageOrReport(
            final long pageid,
            final LatchTable.Latch latch,
            final ReportPrinter pw,
            final String explanation,
            final String context)
    {
        try {
            return readPageData(pageid, null, context);
        } catch (final Exception e) {
            pw.println(explanation + " page is not readable, pageid=" +
                        Long.toHexString(pageid) + " exception occured : " + e.toString());
            return null;
        }
    }

    /**
     * Checks an extent: its first page should lie in a datafile and the
     * extent length should never be more than the length of the datafile.
     */
    boolean checkExtentRange(
            final long pageid,
            final int numpages,
            final ReportPrinter pw,
            final String context)
    {
        final DataFile datafile = getServer().getDataFile(pageid);
        if (datafile == null) {
            pw.println((new StringBuilder()).append("Corrupted segment, cannot find ").append("datafile for pageid=").append(Long.toHexString(pageid)).toString());
            return false;
        }
        // numpages must lie between 0 and the page count of the datafile that holds pageid.
        final long datafilePageNum = datafile.readPageCount(context);
        if (numpages < 0 || numpages > datafilePageNum) {
            pw.println((new StringBuilder()).append("Corrupted extent, num pages=").append(Integer.toString(numpages)).append(" wrong number of pages in ").append("DataFile =").append(Long.toString(datafilePageNum)).toString());
            return false;
        }
        return true;
    }

    /**
     * Performs a few simple checks on the extent queue page, such as being
     * owned by this segment and the validity of its entries.
     */
    private boolean checkQueuePageContents(
            final byte[] data,
            final long curid,
            final ReportPrinter pw,
            final String context)
        {
            try {
                long pointer = Page.readLong7(data, PAGE_OWNER_OFFSET);
                if (pointer != getSuperPageId()) {
                    pw.println((new StringBuilder()).append("Page ").append(Long.toHexString(curid)).append(" in extent queue contains").append(" incorrect owner").toString());
                    return false;
                }
                pointer = Page.readLong(data, PAGE_MAGIC_OFFSET);
                if (pointer != QUEUE_PAGE_MAGIC) {
                    pw.println((new StringBuilder()).append("Page ").append(Long.toHexString(curid)).append(" in extent queue contains").append(" incorrect magic number").toString());
                    return false;
                }
                int head = Page.readUnsignedShort(data, PAGE_HEAD_OFFSET);
                int tail = Page.readUnsignedShort(data, PAGE_TAIL_OFFSET);
                if (head > data.length || tail > data.length) {
                    pw.println((new StringBuilder()).append("Page ").append(Long.toHexString(curid)).append(" in extent queue contains").append(" incorrect head or tail in page : ").append(Integer.toString(head)).append(" ").append(Integer.toString(tail)).toString());
                    return false;
                }
                if (head > tail) {
                    pw.println((new StringBuilder()).append("Page ").append(Long.toHexString(curid)).append(" in extent queue has head after tail").toString());
                    return false;
                }
                for (int offset = head;
                        offset < tail;
                        offset += EXTENT_ENTRY_SIZE) {
                    final long lsn = Page.readLong(data, offset);
                    final long page = Page.readLong7(data, offset + 8);
                    final int numpages = Page.readInt(data, offset + 15);
                    if (!getServer().getLogManager().isValidLSN(
                            lsn, isTemporary())) {
                        pw.println((new StringBuilder()).append("tree segment queue structure corrupted : ").append("alloc lsn=").append(Long.toHexString(lsn)).append(" is not valid").toString());
                        return false;
                    }
                    if (!checkExtentRange(page,
                        numpages,
                        pw,
                        context)) {
                        return false;
                    }
                }
                if (Page.readLong7(data, PAGE_NEXT_OFFSET) != 0L &&
                    tail + EXTENT_ENTRY_SIZE < data.length) {
                    pw.println((new StringBuilder()).append("Page ").append(Long.toHexString(curid)).append(" in extent queue has next, but ").append("is not full").toString());
                    return false;
                }
                return true;
            } catch (final Throwable cause) {
                pw.println((new StringBuilder()).append("tree segment check exception : ").append(cause).toString());
            }
            return false;
        }

    /**
     * Check if the queue head page has no entries. Also true when there
     * is no queue yet.
     */
    public boolean isQueueHeadEmpty(final String context) {
        final long superId = getSuperPageId();
        LatchTable.Latch prevLatch = acquireReadLatch(superId);
        final byte[] superData = readPageData(superId, prevLatch, context);

        // if the queue head is 0, there is no queue yet and it is definitely empty.
        final long queueHead = Page.readLong7(superData, SUPER_QUEUE_HEAD_OFFSET);
        if (queueHead == 0L) {
            prevLatch.release();
            return true;
        }

        // if the head offset is less than the tail offset, it is not empty.
        final LatchTable.Latch queueHeadLatch = acquireReadLatch(queueHead);
        prevLatch.release();
        final byte[] queueHeadData = readPageData(queueHead, queueHeadLatch, context);
        // Only the head page is inspected; later pages of the queue are not read.
        final int head = Page.readUnsignedShort(queueHeadData, PAGE_HEAD_OFFSET);
        final int tail = Page.readUnsignedShort(queueHeadData, PAGE_TAIL_OFFSET);
        queueHeadLatch.release();
        if (head < tail) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Corrupts admin pages information in a tree segment, using the given
     * corruption type to decide what to do.
     */
    @Override
    void corruptSegment(final TransactionSession session,
            final SegmentCorruptionType corruptionType)
    {

        if (corruptionType == SegmentCorruptionType.CORRUPT_NOTHING ||
            corruptionType == SegmentCorruptionType.CORRUPT_EXTERNAL_INDEX)
        {
            return;
        }
        // Corruption is written into the cached pages with no log record and no new page LSN.
        final LocalServer server = session.getServer();
        final long superId = getSuperPageId();
        final LatchTable.Latch superLatch = acquireWriteLatch(superId);
        boolean isSuperLatchReleased = false;
        try {
        final CachedPage superBlock =
            session.getBufferPool().readPage(server, superId, session.getContext());
        final byte[] superData = superBlock.acquireData();

        if (corruptionType == SegmentCorruptionType.CORRUPT_SUPERBLOCK) {
            fillSuperFree(superData);
        } else if (corruptionType == SegmentCorruptionType.CORRUPT_SUPERBLOCK_MAGIC_NUMBER) {
            Page.writeLong(superData, SUPER_MAGIC_OFFSET, 0x6FL);
        } else if (corruptionType == SegmentCorruptionType.CORRUPT_TREE_SUPER_SUPER_ALLOC_STACK_HEAD) {
            Page.pack7(superData, SUPER_ALLOC_HEAD_OFFSET, -1L);
        } else if (corruptionType == SegmentCorruptionType.CORRUPT_TREE_SUPER_QUEUE_HEAD) {
            Page.pack7(superData, SUPER_QUEUE_HEAD_OFFSET, -1L);
        } else if (corruptionType == SegmentCorruptionType.CORRUPT_TREE_SUPER_QUEUE_TAIL) {
            Page.pack7(superData, SUPER_QUEUE_TAIL_OFFSET, -1L);
        } else if (corruptionType == SegmentCorruptionType.CORRUPT_TREE_SUPER_BLOCK_TREE) {
            Page.pack7(superData, SUPER_BLOCK_ROOT_OFFSET, -1L);
        } else if (corruptionType == SegmentCorruptionType.CORRUPT_TREE_SUPER_SIZE_TREE) {
            Page.pack7(superData, SUPER_SIZE_ROOT_OFFSET, -1L);
        } else if (corruptionType == SegmentCorruptionType.CORRUPT_TREE_STACK_OWNER) {
            corruptAdminPage(
                    superData,
                    corruptionType,
                    SUPER_ALLOC_HEAD_OFFSET,
                    session, server
            );
        } else if (corruptionType == SegmentCorruptionType.CORRUPT_TREE_STACK_MAGIC) {
            corruptAdminPage(
                    superData,
                    corruptionType,
                    SUPER_ALLOC_HEAD_OFFSET,
                    session, server
            );
        } else if (corruptionType == SegmentCorruptionType.CORRUPT_TREE_STACK_NEXT) {
            corruptAdminPage(
                    superData,
                    corruptionType,
                    SUPER_ALLOC_HEAD_OFFSET,
                    session, server
            );
        } else if (corruptionType == SegmentCorruptionType.CORRUPT_TREE_QUEUE_OWNER) {
            corruptAdminPage(
                    superData,
                    corruptionType,
                    SUPER_QUEUE_HEAD_OFFSET,
                    session, server
            );
        } else if (corruptionType == SegmentCorruptionType.CORRUPT_TREE_QUEUE_MAGIC) {
            corruptAdminPage(
                    superData,
                    corruptionType,
                    SUPER_QUEUE_HEAD_OFFSET,
                    session, server
            );
        } else if (corruptionType == SegmentCorruptionType.CORRUPT_TREE_QUEUE_NEXT) {
            corruptAdminPage(
                    superData,
                    corruptionType,
                    SUPER_QUEUE_HEAD_OFFSET,
                    session, server
            );
        } else if (corruptionType == SegmentCorruptionType.CORRUPT_TREE_QUEUE_HEAD_IN_PAGE) {
            corruptAdminPage(
                    superData,
                    corruptionType,
                    SUPER_QUEUE_HEAD_OFFSET,
                    session, server
            );
        } else if (corruptionType == SegmentCorruptionType.CORRUPT_TREE_QUEUE_TAIL_IN_PAGE) {
            corruptAdminPage(
                    superData,
                    corruptionType,
                    SUPER_QUEUE_HEAD_OFFSET,
                    session, server
            );
        } else if (corruptionType == SegmentCorruptionType.CORRUPT_TREE_SIZE_TREE_LEAF_PAGE_NUM_PAGES) {
            sizeTree.corruptLeafPage(superData, corruptionType, session.getContext());
        } else if (corruptionType == SegmentCorruptionType.CORRUPT_TREE_SIZE_TREE_LEAF_PAGE_FIRST_PAGE_POINTER) {
            sizeTree.corruptLeafPage(superData, corruptionType, session.getContext());
        } else if (corruptionType == SegmentCorruptionType.CORRUPT_TREE_SIZE_TREE_INTERNAL_PAGE_LINK) {
            sizeTree.corruptInternalPage(superData, corruptionType, session.getContext());
        } else if (corruptionType == SegmentCorruptionType.LEAK_FREE_PAGE) {
            // the page is queued in the extent queue without being freed
            superLatch.release();
            // tryAllocFromTail latches the super page itself, so the latch is dropped first and
            // marked so that finally does not release it again. One page at page id 1 is queued
            // without being freed.
            isSuperLatchReleased = true;
            tryAllocFromTail(session, 1L, 1);
        } else {
            // Unknown corruption case
            throw new MinetraException(MinetraException.INTERNAL_ERROR,
                                       "Unknown corruption type given for tree segment");
        }
        } finally {
            if (!isSuperLatchReleased) {
                superLatch.release();
            }
        }
    }

    /**
     * Corruption acts the same for each stack or queue admin page
     */
    private void corruptAdminPage(
            final byte[] superData,
            final SegmentCorruptionType corruptionType,
            final int superIdPosition,
            final TransactionSession session,
            final LocalServer reader)
    {
        final long firstStackOrQueuePage =
            Page.readLong7(superData, superIdPosition);
        // Fails when the stack or queue has no first page.
        if (firstStackOrQueuePage == 0L) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR,
                                       "cannot corrupt not existing stack admin page");
        }
        final LatchTable.Latch queueLatch =
            acquireWriteLatch(firstStackOrQueuePage);
        try {
            final CachedPage stackPage = session.getBufferPool().readPage(
                reader, firstStackOrQueuePage, session.getContext()
            );
            final byte[] stackData = stackPage.acquireData();
            if (corruptionType ==
                SegmentCorruptionType.CORRUPT_TREE_STACK_OWNER) {
                // -1 written as 7 bytes leaves every bit of the field set.
                Page.pack7(stackData, PAGE_OWNER_OFFSET, -1L);
            } else if (corruptionType ==
                SegmentCorruptionType.CORRUPT_TREE_STACK_MAGIC) {
                Page.writeLong(stackData, PAGE_MAGIC_OFFSET, -1L);
            } else if (corruptionType ==
                SegmentCorruptionType.CORRUPT_TREE_STACK_NEXT) {
                Page.pack7(stackData, PAGE_HEAD_OFFSET, -1L);
            } else if (corruptionType ==
                SegmentCorruptionType.CORRUPT_TREE_QUEUE_OWNER) {
                Page.pack7(stackData, PAGE_OWNER_OFFSET, -1L);
            } else if (corruptionType ==
                SegmentCorruptionType.CORRUPT_TREE_QUEUE_MAGIC) {
                Page.writeLong(stackData, PAGE_MAGIC_OFFSET, -1L);
            } else if (corruptionType ==
                SegmentCorruptionType.CORRUPT_TREE_QUEUE_NEXT) {
                Page.pack7(stackData, PAGE_NEXT_OFFSET, -1L);
            } else if (corruptionType ==
                SegmentCorruptionType.CORRUPT_TREE_QUEUE_HEAD_IN_PAGE) {
                Page.writeShort(stackData, PAGE_HEAD_OFFSET, -1);
            } else if (corruptionType ==
                SegmentCorruptionType.CORRUPT_TREE_QUEUE_TAIL_IN_PAGE) {
                Page.writeShort(stackData, PAGE_TAIL_OFFSET, -1);
            }
        } finally {
            queueLatch.release();
        }
    }

    /**
     * Adjust the number of pending entries in the extent queue by one.
     */
    private void adjustPendingCount(
            final boolean increment,
            final String context)
    {
        // The count must be known before it is changed; from -1 it is first read from the queue.
        countQueueEntries(false, context);
        assert pendingEntries.get() != -1;
        if (increment) {
            pendingEntries.incrementAndGet();
        } else {
            pendingEntries.decrementAndGet();
        }
    }

    private boolean isPendingBelowThreshold(final String context) {
        countQueueEntries(false, context);
        assert pendingEntries.get() != -1;
        if (pendingEntries.get() < MIN_PENDING_ENTRIES) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Count the number of pending entries in the extent queue when the
     * pending count is still -1, otherwise return immediately.
     *
     * @param sbLatched     true if the superblock is already latched
     */
    public void countQueueEntries(
            final boolean sbLatched,
            final String context)
    {
        if (pendingEntries.get() != -1) {
            return;
        }
        // Double-checked: the first test avoids the monitor, and the second stops a waiting thread
        // from recounting after another thread has already set the value.
        synchronized (pendingEntries) {
            if (pendingEntries.get() != -1) {
                return;
            }
            final long superId = getSuperPageId();
            LatchTable.Latch superLatch = null;
            // With sbLatched the caller holds the super latch, so none is taken; superLatch stays
            // null until the first queue page latch replaces it.
            if (!sbLatched) {
                superLatch = acquireReadLatch(superId);
            }
            byte[] data = readPageData(superId, superLatch, context);
            int num = 0;
            final long head = Page.readLong7(data, SUPER_QUEUE_HEAD_OFFSET);
            for (long queuePage = head; queuePage != 0L;) {
                final LatchTable.Latch queueLatch =
                    acquireReadLatch(queuePage);
                if (superLatch != null) {
                    superLatch.release();
                }
                data = readPageData(queuePage, queueLatch, context);
                final int pageHead = Page.readUnsignedShort(data, PAGE_HEAD_OFFSET);
                final int tail = Page.readUnsignedShort(data, PAGE_TAIL_OFFSET);
                for (int offset = pageHead; offset < tail;
                                offset += EXTENT_ENTRY_SIZE) {
                    // Entries per page are (tail - head) / 19; for example, head 45 and tail 102
                    // give 3. Entries cleared to 0 pages are counted as well.
                    num++;
                }
                queuePage = Page.readLong7(data, PAGE_NEXT_OFFSET);
                superLatch = queueLatch;
            }
            pendingEntries.set(num);
            if (superLatch != null) {
                superLatch.release();
            }
            return;
        }
    }

    /**
     * Set the cleaningAllowed flag.
     */
    void setCleaningAllowed(final boolean cleaningState) {
        // Under cleanerLock, so a change waits for a running clean to finish.
        synchronized (cleanerLock) {
        cleaningAllowed = cleaningState;
        }
    }

    /**
     * Allow segment cleaning only when the segment state is READ_WRITE.
     */
    boolean refreshCleaningAllowed() {
        synchronized (cleanerLock) {
        final boolean allowed = getState() == MinetraSegmentIf.SegmentState.READ_WRITE;
        cleaningAllowed = allowed;
        return allowed;
        }
    }

    /**
     * Returns true if the extent queue has no pending entries.
     */
    boolean hasNoPendingEntries(final String context) {
        countQueueEntries(false, context);
        // An unknown count has already been resolved by the call above, so only 0 or a positive
        // number reaches this test.
        if (pendingEntries.get() <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Mark the number of pending entries as unknown.
     */
    void resetPendingCount() {
        // -1 makes the next user of the count walk the queue again.
        pendingEntries.set(-1);
    }

    /** {@inheritDoc} */
    @Override
    void reportCorruption(final TransactionSession session)
    {
        // Reuses the caller's super latch state, so the recount does not latch the super page
        // twice.
        final boolean sbLatched = session != null ? session.isLatched() : false;
        // Only a READ_WRITE segment recounts and schedules a cleanup.
        if (getState() == MinetraSegmentIf.SegmentState.READ_WRITE) {
            final String context = session != null ? session.getContext()
            : "System";
            countQueueEntries(sbLatched, context);
            scheduleCleanup(context);
        }
    }
}
