package com.minetra.kernel;

import com.minetra.core.StoredObject;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.error.MinetraDataCorruptionException;
import com.minetra.error.MinetraException;
import com.minetra.kernel.logrecords.LrTreeSegmentAddQueueTailPage;
import com.minetra.kernel.logrecords.LrTreeSegmentQueueRelease;
import com.minetra.kernel.logrecords.LrTreeSegmentQueueReleaseCLR;
import com.minetra.kernel.logrecords.LrTreeSegmentQueueRemove;
import com.minetra.kernel.logrecords.LrTreeSegmentQueueRemoveCLR;
import com.minetra.kernel.logrecords.LrTreeSegmentRemoveQueueHeadPage;
import com.minetra.kernel.logrecords.LrTreeSegmentRemoveQueueHeadPageCLR;
import com.minetra.kernel.logrecords.LrTreeSegmentStackAlloc;
import com.minetra.kernel.logrecords.LrTreeSegmentStackRelease;
import com.minetra.util.ReportPrinter;

import java.util.BitSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implementation of a tree based segment that keeps track of free space
 * within it, on the server.
 */
public final class TreeSegment extends Segment {

    /** Magic numbers */
    private static final long   SUPER_MAGIC                 = (long) 9066470626071121759L;
    /**
     * Each administration page type has its own magic value, checked on read, so a pointer that
     * reaches the wrong kind of page is caught.
     */
    private static final long   MAGIC_STACK                 = (long) -385815486592388353L;
    private static final long   MAGIC_QUEUE                 = (long) 8833748715045695396L;
    private static final long   MAGIC_BT_LEAF               = (long) -6146148833597510163L;
    private static final long   MAGIC_BT_INTERNAL           = (long) 4090564158926354298L;
    private static final long   MAGIC_ST_LEAF               = (long) -5796546006026900790L;
    private static final long   MAGIC_ST_INTERNAL           = (long) 6705666757025182668L;

    //Offsets for fields in superblock
    private static final int    SO_MAGIC                    = 49;
    /**
     * Superblock layout from offset 49: magic (8 bytes), stack head (7), queue head (7), queue
     * tail (7), block-tree root (7) and depth (1), size-tree root (7) and depth (1), segment
     * object (8). The offsets are 57, 64, 71, 78, 85, 86, 93 and 94, ending at 102.
     */
    private static final int    SO_STACK                    = SO_MAGIC + 8;
    private static final int    SO_QUEUE_HEAD               = SO_STACK + 7;
    private static final int    SO_QUEUE_TAIL               = SO_QUEUE_HEAD + 7;
    private static final int    SO_BT_ROOT                  = SO_QUEUE_TAIL + 7;
    private static final int    SO_BT_DEPTH                 = SO_BT_ROOT + 7;
    private static final int    SO_ST_ROOT                  = SO_BT_DEPTH + 1;
    private static final int    SO_ST_DEPTH                 = SO_ST_ROOT + 7;
    private static final int    SO_SEGM_OBJ                 = SO_ST_DEPTH + 1;

    //Allocation stack
    private static final int    STACK_OWNER                 = 19;
    /**
     * Stack page layout: owner superblock id at 19 (7 bytes), magic at 26 (8), next stack page at
     * 34 (7). A next of 0 ends the stack.
     */
    private static final int    STACK_MAGIC                 = 26;
    private static final int    STACK_NEXT                  = STACK_MAGIC + 8;

    //Queue
    private static final int    QUEUE_OWNER                 = 19;
    /**
     * Queue page layout: owner at 19 (7 bytes), magic at 26 (8), head offset at 34 (2), tail
     * offset at 36 (2), next queue page at 38 (7), entries from 45. Head and tail are byte offsets
     * into the page, and head == tail means no live entries.
     */
    private static final int    QUEUE_MAGIC                 = 26;
    private static final int    QUEUE_HEAD                  = QUEUE_MAGIC + 8;
    private static final int    QUEUE_TAIL                  = QUEUE_HEAD + 2;
    private static final int    QUEUE_NEXT                  = QUEUE_TAIL + 2;
    private static final int    QUEUE_DATA                  = QUEUE_NEXT + 7;

    /**
     * Entries start at QUEUE_DATA. A page array of L bytes holds floor((L - 45) / 19) entries; for
     * example, L = 4096 holds 213, the last one ending at 4092.
     */
    private static final int    FREE_ENTRY_SIZE             = 19; //bytes per queue entry: alloc lsn (8), first page (7), number of pages (4)

    /**
     * Treshold value for queue cleaner, when queue length is below this value no cleaning should be queued.
     */
    private static final int    DEALLOC_THREDSHOLD          = 20;

    /**
     * Both trees live under this segment's superblock. They differ only in their root, depth and
     * magic fields and in key order.
     */
    private final BlockTree     blockTree                   = new BlockTree(this);
    private final SizeTree      sizeTree                    = new SizeTree(this);

    /**
     * Guarded by this object's monitor; true while a queue clean is in progress.
     */
    private boolean             cleaning;
    /**
     * Value recorded for the oldest pending queue entry, 0 when nothing is registered with the
     * cleaner. It is written under this object's monitor and read without it.
     */
    private volatile long       pageLSNLastAlloc;
    /**
     * Count of live queue entries, -1 until it is counted by walking the queue.
     */
    private final AtomicInteger deallocationsValue          = new AtomicInteger(-1);           //-1 is uninitialized
    private volatile boolean    cleaningPermitted;                                             // may the queue of this segment be cleaned?
    private final Object        cleaningPermittedSynchObject = new Object();
    /**
     * Field initializers run after the Segment constructor, so getServer() is usable here.
     */
    private final SegmentSessionPool ssPool                 = getServer().getSegmentSessionPool();

    //--------------------------------------------------------------------------
    // Segment functions
    //--------------------------------------------------------------------------
    /**
     * Create a new TreeSegment, use SegmentManager.getSegment for retrieving segment
     * @param nodeName node
     * @param db database.
     * @param segId segment id.
     * @param temp true temporary file, false permanent
     * @param version version.
     * @param state segstate.
     * @param usage segmentUsage.
     * @param usable if usable.
     * @param res if reserved segment.
     */
    TreeSegment(String nodeName, Database db, String segId, boolean temp, int version, MinetraSegmentIf.SegmentState state, MinetraSegmentIf.SegmentUsage usage, boolean usable, boolean res) {
        super(nodeName, db, segId, temp, version, state, usage, usable, res);
        // Cleaning is allowed only while the segment is READ_WRITE.
        resetAllowCleaning();
    }

    private LatchTable getLatchManager() {
        return getServer().getLatchManager();
    }
    private LatchTable.Latch readLatch(long id) {
        return getLatchManager().readLatch(id);
    }
    private LatchTable.Latch writeLatch(long id) {
        return getLatchManager().writeLatch(id);
    }

    //Helpers to find or create pages through the buffer pool

    /**
     * Finds a readonly page data, Latch should have been already latched read.
     * @param id page number.
     * @param readLatchRelease if not null it is released when the page is corrupt or unreadable
     * @return page data.
     */
    byte[] findReadOnlyPageData(final long id, final LatchTable.Latch readLatchRelease) {
        try {
            final LocalServer s = getServer();
            final CachedPage r = s.getBufferPool().findReadOnlyPage(s, id);
            // The returned array is the buffered page itself; callers must not write to it.
            return r.getDataRef(); //CachedPage is owner of data
        } catch (MinetraException e) {
            // On corruption, or on error code 2006, the caller's read latch is released before the
            // exception is rethrown. On other errors the latch stays held and the caller must
            // release it.
            if (e instanceof MinetraDataCorruptionException || e.getErrorCode() == 2006) {
                if (readLatchRelease != null)
                    readLatchRelease.release();
            }
            throw e;
        }
    }

    /**
     * Finds a readonly page.
     * @param id pageid to find
     * @return CachedPage
     */
    CachedPage findReadOnlyPage(final long id) {
        final LocalServer s = getServer();
        return s.getBufferPool().findReadOnlyPage(s, id);
    }

    /**
     * Finds a writable page.
     * @param id pageid to find
     * @return CachedPage
     */
    CachedPage findWritablePage(final long id) {
        final LocalServer s = getServer();
        return s.getBufferPool().findWritablePage(s, id);
    }
    /**
     * Finds a writable page with a certain LSN.
     * @param id pageid to find
     * @param lsn is LSN
     * @return CachedPage
     */
    CachedPage findWritablePage(final long id, final long lsn) {
        final LocalServer s = getServer();
        return s.getBufferPool().findWritablePage(s, id, lsn);
    }

    /**
     * Creates new page.
     * @param id page id.
     * @return Page
     */
    CachedPage createNewPage(final long id) {
        final LocalServer s = getServer();
        return s.getBufferPool().createNewPage(s, id, true);
    }

    CachedPage createNewPage(final long id, final long lsn) {
        final LocalServer s = getServer();
        return s.getBufferPool().createNewPage(s, id, lsn);
    }

    /* (non-Javadoc)
     * @see com.minetra.kernel.Segment#createSegmentHeaderContents(long, byte[], long)
     */
    @Override
    void createSegmentHeaderContents(long superBlockPageID, byte[] superPageData, long segmentObjectPageID) {
        // A new segment starts with an empty stack, an empty queue (head and tail 0) and two empty
        // trees of depth 0.
        Page.writeLong(superPageData, SO_MAGIC, SUPER_MAGIC);
        Page.pack7(superPageData, SO_STACK, 0);
        Page.pack7(superPageData, SO_QUEUE_HEAD, 0);
        Page.pack7(superPageData, SO_QUEUE_TAIL, 0);
        Page.pack7(superPageData, SO_BT_ROOT, 0);
        Page.writeByte(superPageData, SO_BT_DEPTH, 0);
        Page.pack7(superPageData, SO_ST_ROOT, 0);
        Page.writeByte(superPageData, SO_ST_DEPTH, 0);
        Page.writeLong(superPageData, SO_SEGM_OBJ, segmentObjectPageID);
    }

    /**
     * Allocate an existing free-space administration page by popping it from the allocation stack.
     * @param ls local session
     * @return page number, 0 if the stack is empty
     */
    @Override
    long allocateExistingFreeSpaceAdministrationPage(TransactionSession ls) {
        final long superBlockPageID = getSuperblockPageid();
        LatchTable.Latch superPageLatch;
        byte[] superPageData;
        {
            //to avoid useless upgrade in commonest case when there is not free page
            superPageLatch = readLatch(superBlockPageID);
            superPageData = findReadOnlyPageData(superBlockPageID, superPageLatch);
            checkSuperBlockConsistency(superPageData);

            // Cheap read-latched peek: an empty stack returns 0 without ever taking a write latch.
            final long result = Page.unpack7(superPageData, SO_STACK);
            superPageLatch.release();
            if (result == 0) {
                return 0;
            }
            //ensure we still get a valid pageid (no concurrent cleaner for example)
            //then upgrade latch
            superPageLatch = writeLatch(superBlockPageID);
        }
        // The stack is re-read under the write latch. Between the two latches another session or
        // the cleaner may have popped the page, and if the stack is now empty, 0 is returned.
        CachedPage superPage = findWritablePage(superBlockPageID);
        superPageData = superPage.getDataRef();
        checkSuperBlockConsistency(superPageData);

        final long result = Page.unpack7(superPageData, SO_STACK);
        if (result != 0) {
            // null: there is no latch to hand over for release on a corrupt read.
            final byte[] pageData = findReadOnlyPageData(result, null);
            checkAllocationStackPageConsistency(pageData, result);

            // The popped page's next pointer becomes the new stack head. The popped page itself is
            // not modified.
            final long nextInStack = Page.unpack7(pageData, STACK_NEXT);
            //Log-mark the Segment's SuperBlock.SO_STACK change
            final long lsn = isTemporary() ? 0 : LrTreeSegmentStackAlloc.createLrTreeSegmentAllocStack(ls, result, nextInStack);
            //do actual modification
            Page.pack7(superPageData, SO_STACK, nextInStack);
            // Only the superblock changes and carries the record's LSN; temporary segments stamp
            // 0.
            superPage.setLSN(lsn);
        }

        superPageLatch.release();
        return result;
    }

    /**
     * Checks consistency of super block.
     * @param superPageData superpage data.
     */
    void checkSuperBlockConsistency(byte[] superPageData) {
        final long m = Page.readLong(superPageData, SO_MAGIC);
        if (m != SUPER_MAGIC) {
            throw new MinetraException(2,
                    "Superblock page " + Long.toHexString(getSuperblockPageid()) + " contains incorrect magic number");
        }
    }

    private void checkAllocationStackPageConsistency(byte[] stackPageData, long stackPageID) {
        // The owner must be this segment's superblock id, which catches a stack pointer into
        // another segment's pages.
        final long own = Page.unpack7(stackPageData, STACK_OWNER);
        if (own != getSuperblockPageid()) {
            throw new MinetraException(2, "Page " + Long.toHexString(stackPageID)
                    + " on allocation stack contains incorrect owner");
        }
        final long m = Page.readLong(stackPageData, STACK_MAGIC);
        if (m != MAGIC_STACK) {
            throw new MinetraException(2, "Page " + Long.toHexString(stackPageID)
                    + " on allocation stack contains incorrect magic number");
        }
    }

    private void checkQueuePageConsistency(byte[] queuePageData, long queuePageID) {
        final long own = Page.unpack7(queuePageData, QUEUE_OWNER);
        if (own != getSuperblockPageid()) {
            throw new MinetraException(2, "Page " + Long.toHexString(queuePageID)
                    + " in extent queue contains incorrect owner");
        }
        final long m = Page.readLong(queuePageData, QUEUE_MAGIC);
        if (m != MAGIC_QUEUE) {
            throw new MinetraException(2, "Page " + Long.toHexString(queuePageID)
                    + " in extent queue contains incorrect magic number");
        }
        final int h = Page.readUnsignedShort(queuePageData, QUEUE_HEAD);
        final int t = Page.readUnsignedShort(queuePageData, QUEUE_TAIL);
        if (h > t) {
            throw new MinetraException(2,
                    "Page " + Long.toHexString(queuePageID) + " in extent queue has head after tail");
        }
        // Queue pages are appended only after the tail page rejects an entry. A page that links to
        // a next page while clearly having room means the chain is damaged.
        if (Page.unpack7(queuePageData, QUEUE_NEXT) != 0 && t + FREE_ENTRY_SIZE < queuePageData.length) {
            throw new MinetraException(2,
                    "Page " + Long.toHexString(queuePageID) + " in extent queue has next, but is not full");
        }
    }

    /*
     *                          ***** Allocation stack functionality *****
     */
    public void undoTreeSegmentAllocStack(TransactionSession ls, long stackPage, long prevLSN) {
        // Undoing a pop pushes the page back. The push is logged as a new stack release with
        // prevLSN.
        releaseStackPage(ls, stackPage, prevLSN);
    }

    /* To be called when a StackAlloc LR must be redone */
    public void redoStackAlloc(long lsn, long stackPage) {
        final long superBlockPageID = getSuperblockPageid();
        LatchTable.Latch superPageLatch;
        CachedPage destPage;
        superPageLatch = writeLatch(superBlockPageID);
        destPage = findReadOnlyPage(superBlockPageID);
        long pgLSN = destPage.getLSN();
        assert pgLSN != 0;
        // Redo rule used in every redo here: a page whose LSN is at or above the record's LSN
        // already holds the change, so it is skipped. This makes redo safe to repeat.
        if (lsn > pgLSN) { /* Action is already reflected if LSN of the page is GE to LSN of the LR */
            destPage = findWritablePage(superBlockPageID, lsn);
            final byte[] superPageData = destPage.getDataRef();
            //do actual modification
            checkSuperBlockConsistency(superPageData);
            Page.pack7(superPageData, SO_STACK, stackPage);
            destPage.setLSN(lsn);
        }
        superPageLatch.release();
    }

    /**
     * Release a stack page, pushing it on the allocation stack.
     * @param ls local session
     * @param stackPage stack page
     * @param prevLSN prev lsn.
     */
    void releaseStackPage(TransactionSession ls, long stackPage, long prevLSN) {
        final long superBlockPageID = getSuperblockPageid();
        LatchTable.Latch destPageLatch, superPageLatch;
        CachedPage destPage;
        // The pushed page is latched before the superblock, and the latches are released in
        // reverse order.
        destPageLatch = writeLatch(stackPage);
        // The page's old contents are not read; only the stack fields are written into it. This is
        // how a queue or tree page becomes a stack page.
        destPage = createNewPage(stackPage);

        superPageLatch = writeLatch(superBlockPageID);
        final CachedPage superPage = findWritablePage(superBlockPageID);
        byte[] superPageData = superPage.getDataRef();
        checkSuperBlockConsistency(superPageData);

        //get data need to modify
        final long stackHead = Page.unpack7(superPageData, SO_STACK);

        //Log-mark the Segment's SuperBlock.SO_STACK change
        final long lsn = isTemporary() ? 0 : LrTreeSegmentStackRelease.createLrTreeSegmentStackRelease(ls, stackPage, stackHead, prevLSN);
        //do actual modification
        Page.pack7(superPageData, SO_STACK, stackPage);
        //pack new page
        final byte[] pageData = destPage.getDataRef();
        // The old stack head becomes this page's next pointer, so the stack is a singly linked
        // list through STACK_NEXT ending in 0.
        releaseStackPageSetPageContents(pageData, superBlockPageID, stackHead);

        // Both pages carry the same LSN, because one record covers both changes.
        superPage.setLSN(lsn);
        destPage.setLSN(lsn);

        superPageLatch.release();
        destPageLatch.release();
    }

    /* To be called when a StackRelese LR must be redone */
    public void redoStackRelease(long lsn, long stackPage, long stackHead) {
        final long superBlockPageID = getSuperblockPageid();
        LatchTable.Latch destPageLatch, superPageLatch;
        CachedPage destPage;
        destPageLatch = writeLatch(stackPage);
        // The pushed page is rebuilt from the record without an LSN test, since its stack fields
        // follow from the record alone.
        destPage = createNewPage(stackPage, lsn);
        //do actual modification

        final byte[] pageData = destPage.getDataRef();
        releaseStackPageSetPageContents(pageData, superBlockPageID, stackHead);
        destPage.setLSN(lsn);
        destPageLatch.release();

        // The superblock has its own LSN test, because either page may already hold the change.
        superPageLatch = writeLatch(superBlockPageID);
        destPage = findReadOnlyPage(superBlockPageID);

        byte[] superPageData = destPage.getDataRef();
        checkSuperBlockConsistency(superPageData);
        final long pageLSN = destPage.getLSN();
        assert pageLSN != 0;
        if (lsn > pageLSN) { /* Action is already reflected if LSN of the page is GE to LSN of the LR */
            destPage = findWritablePage(superBlockPageID, lsn);
            superPageData = destPage.getDataRef();
            //do actual modification

            Page.pack7(superPageData, SO_STACK, stackPage);
            destPage.setLSN(lsn);
        }
        superPageLatch.release();
    }

    /**
     * Sets page contents. Helper method for redoStackRelease & releaseStackPage.
     * @param stackPageData held space for page data to modify
     * @param superBlockID superblock pageid
     * @param stackHead head
     */
    private static void releaseStackPageSetPageContents(byte[] stackPageData, long superBlockID, long stackHead) {
        Page.pack7(stackPageData, STACK_OWNER, superBlockID);
        Page.writeLong(stackPageData, STACK_MAGIC, MAGIC_STACK);
        Page.pack7(stackPageData, STACK_NEXT, stackHead);
    }

    /*
     *                          ***** Deallocation queue functionality *****
     */

    /**
     * Alloc LSN of the queue head as known to the segment cleaner.
     * @return the queueHeadLSN attribute.
     */
    long getQueueHeadLSN() {
        // Unsynchronized volatile read. 0 is expected only when the counter shows an empty queue.
        final long lsn = pageLSNLastAlloc;
        assert lsn != 0 || !isQueueEmpty();
        return lsn;
    }

    /**
     * Cleans queue, may be called from Segment cleaner, or call can be queued.
     * @param fromSegmentCleaner if called from segment cleaner,
     * call made from segment cleaner comes from SegmentCleaner singleton instance, other from local queue cleaning session
     */
    void cleanQueue(final boolean fromSegmentCleaner) {
        // The whole clean runs under cleaningPermittedSynchObject, so setAllowCleaning(false)
        // waits for a running clean to finish before it returns.
        synchronized (cleaningPermittedSynchObject) {
            if (!cleaningPermitted) {
                return;
            }
            if (!setCleanerBusy(fromSegmentCleaner)) {
                return;
            }
            // The clean runs in its own pooled session and commits on its own, apart from any
            // caller transaction.
            TransactionSession ls = ssPool.get("cleaner session for segment " + getId());
            assert !ls.isJoined();
            ls.join();
            long newpageLSNLastAlloc = 0;
            try {
                ls.begin();
                newpageLSNLastAlloc = removeExtentsFromQueue(ls);
                ls.commit(0);
            } finally {
                // On failure the session is rolled back and returned to the pool, the cleaner is
                // freed again, and the exception still propagates.
                if (ls.isOpen()) {
                    ls.rollback();
                }
                ls.leave();
                ssPool.put(ls);
                clearCleanerBusy(newpageLSNLastAlloc);
            }
        }
    }

    /**
     * Sets cleaning to true and resets pageLSNLastAlloc, if there is something to clean.
     * @param fromSegmentCleaner if called from segment cleaner
     * @return true if cleaning was set by this call
     */
    private synchronized boolean setCleanerBusy(final boolean fromSegmentCleaner) {
        // A second caller while a clean is running just returns. The cleaning flag is guarded by
        // this object's monitor.
        if (cleaning) {
            return false;
        }
        // The session path cleans only once at least DEALLOC_THREDSHOLD live entries are waiting,
        // and only if it takes the segment out of the cleaner queue itself. This way a
        // registration is consumed by one side only.
        if (!fromSegmentCleaner) { // called from session
            if (pageLSNLastAlloc == 0 || checkQueueLength()) { //nothing queued or queue still below threshold
                return false;
            }
            final boolean removed = getServer().getSegmentCleaner().removeSegmentFromQueue(this, false);
            if (!removed) { //was not in cleaner queue
                return false;
            }
        } else { // called from cleaner
            // The cleaner path drops the registration whatever the result. It goes on unless both
            // the recorded LSN and the counter show nothing pending.
            getServer().getSegmentCleaner().removeSegmentFromQueue(this, false);
            if (pageLSNLastAlloc == 0 && isQueueEmpty()) { //nothing to process
                return false;
            }
        }
        cleaning = true;
        // Zeroed so that releases during the clean record a fresh value through
        // notifySegmentCleaner. The clean's own result is merged in clearCleanerBusy.
        pageLSNLastAlloc = 0; //set to zero, removeExtentsFromQueue will set this
        return true;
    }

    /**
     * Sets cleaning to false, and can set pageLSNLastAlloc if provided, and adds segment to SegmentCleaner queue if needed.
     * @param newValue value to set internal pageLSNLastAlloc to, if not zero.
     */
    private synchronized void clearCleanerBusy(final long newValue) {
        cleaning = false;
        // A non-zero value is the first entry that was still too young. A zero keeps whatever
        // releases recorded while the clean ran.
        if (newValue != 0) {
            pageLSNLastAlloc = newValue;
        }
        // If anything is still pending, the segment goes back into the cleaner queue.
        if (pageLSNLastAlloc != 0) {
            getServer().getSegmentCleaner().registerSegment(this, false);
        }
    }

    /**
     * Moves the extents at the head of the queue that are no longer needed for undo into the trees.
     * @param ls local session
     * @return alloc LSN of the first entry that could not be processed yet, 0 if none
     */
    private long removeExtentsFromQueue(TransactionSession ls) {
        // Captured once before the loop. Every addExtentToTrees and removeQueueHeadPage call below
        // gets this same prevLSN, even after queue-remove records have been logged in between.
        final long prevLSN = ls.getMostRecentLSN();
        //Read the Segment's SuperBlock
        final long superBlockPageID = getSuperblockPageid();
        LatchTable.Latch superPageLatch = readLatch(superBlockPageID);
        byte[] superPageData = findReadOnlyPageData(superBlockPageID, superPageLatch);
        checkSuperBlockConsistency(superPageData);
        long pageID = Page.unpack7(superPageData, SO_QUEUE_HEAD); //get head's pageid
        while (pageID != 0) {
            // Latch coupling: the head page is write-latched before the superblock read latch is
            // dropped, so the head cannot be unlinked in between. Only the first iteration holds a
            // superblock latch; later page ids come from removeQueueHeadPage.
            final LatchTable.Latch headPageLatch = writeLatch(pageID);
            if (superPageLatch != null) {
                superPageLatch.release();
                superPageLatch = null;
            }
            CachedPage destPage = findWritablePage(pageID);
            byte[] queuePageData = destPage.getDataRef();
            checkQueuePageConsistency(queuePageData, pageID);

            final int head = Page.readUnsignedShort(queuePageData, QUEUE_HEAD);
            final int tail = Page.readUnsignedShort(queuePageData, QUEUE_TAIL);

            if (head < tail) { //not empty
                // Entry at offset head: alloc value (8 bytes), first page at head+8 (7), page
                // count at head+15 (4).
                final long lsn = Page.readLong(queuePageData, head);

                // Persistent segments store the releaser's oldest undo LSN in each entry and
                // compare it with the global oldest undo LSN. Temporary segments store a
                // transaction id and compare it with the oldest active transaction id. The two
                // pairs must not be mixed.
                long oldestTxId;
                if (isTemporary()) {
                    oldestTxId = getServer().getOldestActiveTransactionId();
                } else {
                    oldestTxId = getServer().getGloballyOldestUndoLSN();
                }

                // An entry at or above the oldest undoable value may still be needed by a
                // rollback, so it stays queued, and so does everything behind it. Its value is
                // returned so the cleaner knows what it is waiting for.
                if (lsn >= oldestTxId) { //can not process this
                    headPageLatch.release();
                    return lsn;
                }
                {
                    final long startPage = Page.unpack7(queuePageData, head + 8);
                    final int numPages = Page.readInt(queuePageData, head + 15);
                    // The head advance is logged before the page changes. Temporary segments log
                    // nothing and stamp LSN 0.
                    final long lsnl = isTemporary() ? 0 : LrTreeSegmentQueueRemove.createTreeSegmentQueueRemove(ls, pageID, head);
                    Page.writeShort(queuePageData, QUEUE_HEAD, head + FREE_ENTRY_SIZE);
                    destPage.setLSN(lsnl);
                    // The queue page latch is dropped before the trees are touched, because the
                    // tree updates latch their own pages.
                    headPageLatch.release();
                    // A count of 0 marks an entry undone by undoReleaseExtent. It is consumed here
                    // without touching the trees, and its counter decrement already happened in
                    // that undo.
                    if (numPages > 0) {
                        addExtentToTrees(ls, startPage, numPages, prevLSN, null);
                        decreaseAddQueueValue(false); // decrease
                    }
                }

            } else { //queue page empty
                // An empty page with no room for another entry will never be appended to again, so
                // it is unlinked and pushed on the allocation stack. An empty page with room left
                // is the tail that tryReleaseExtent still writes to, so the pass stops there.
                if (tail + FREE_ENTRY_SIZE > queuePageData.length) { //page is full, nothing more will be appended to it
                    headPageLatch.release();
                    pageID = removeQueueHeadPage(ls, pageID, prevLSN); //release head page
                } else {
                    headPageLatch.release();
                    break; //while loop
                }
            }
        }

        if (superPageLatch != null) {
            superPageLatch.release();
            superPageLatch = null;
        }
        return 0;
    }

    /**
     * The head moves back to the removed entry's offset. Removal only advanced the head and never
     * cleared the entry bytes, so the entry becomes live again.
     */
    public void undoQueueRemove(TransactionSession ls, long pageID, int head, long prevLSN) {
        assert !isTemporary();
        final LatchTable.Latch headPageLatch = writeLatch(pageID);
        CachedPage destPage = findWritablePage(pageID);
        final byte[] queuePageData = destPage.getDataRef();
        checkQueuePageConsistency(queuePageData, pageID);
        final long lsn = LrTreeSegmentQueueRemoveCLR.createTreeSegmentQueueRemoveCLR(ls, pageID, head, prevLSN);
        Page.writeShort(queuePageData, QUEUE_HEAD, head);
        destPage.setLSN(lsn);
        headPageLatch.release();
    }

    public void redoQueueRemove(long lsn, long headPageID, int head) {
        redoQueueRemoveInternal(lsn, headPageID, head, false);
    }

    public void redoQueueRemoveCLR(long lsn, long headPageID, int head) {
        redoQueueRemoveInternal(lsn, headPageID, head, true);
    }

    /**
     * redoQueueRemove & redoQueueRemoveCLR.
     * @param lsn log sequence number
     * @param headPageID pageid of head
     * @param head head offset.
     * @param undo if operation is undone.
     */
    private void redoQueueRemoveInternal(long lsn, long headPageID, int head, boolean undo) {
        final LatchTable.Latch headPageLatch = writeLatch(headPageID);
        CachedPage destPage;
        destPage = findReadOnlyPage(headPageID);
        long pgLSN = destPage.getLSN();
        assert pgLSN != 0;
        if (lsn > pgLSN) { /* Action is already reflected if LSN of the page is GE to LSN of the LR */
            destPage = findWritablePage(headPageID, lsn);
            final byte[] queuePageData = destPage.getDataRef();
            checkQueuePageConsistency(queuePageData, headPageID);
            //do actual modification
            final int newHead = undo ? head : head + FREE_ENTRY_SIZE;
            Page.writeShort(queuePageData, QUEUE_HEAD, newHead);
            destPage.setLSN(lsn);
        }
        headPageLatch.release();
    }

    /**
     * Log and remove head page from queue, and push it on the allocation stack.
     * @param ls local session.
     * @param headPageID page to remove.
     * @param prevLSN prev LSN
     * @return pageid of the next page in the queue
     */
    private long removeQueueHeadPage(TransactionSession ls, long headPageID, long prevLSN) {
        //Read the Segment's SuperBlock
        final long superBlockPageID = getSuperblockPageid();
        LatchTable.Latch superPageLatch;
        CachedPage destPage;
        superPageLatch = writeLatch(superBlockPageID);
        destPage = findWritablePage(superBlockPageID);
        byte[] superPageData = destPage.getDataRef();
        checkSuperBlockConsistency(superPageData);

        // Only the current head is ever removed.
        assert headPageID == Page.unpack7(superPageData, SO_QUEUE_HEAD);
        // The next pointer is read under a read latch while the superblock write latch is held.
        final long queueNextEntryPageID = getNextHeadId(headPageID);

        //Log-mark the Segment's SuperBlock.SO_QUEUE_HEAD change
        final long lsn = isTemporary() ? 0 : LrTreeSegmentRemoveQueueHeadPage.createTreeSegmentRemoveQueueHeadPage(ls, headPageID, queueNextEntryPageID);
        //do actual modification
        Page.pack7(superPageData, SO_QUEUE_HEAD, queueNextEntryPageID);

        if (queueNextEntryPageID == 0) { //in this case also queue tail must be reset
            assert headPageID == Page.unpack7(superPageData, SO_QUEUE_TAIL);
            Page.pack7(superPageData, SO_QUEUE_TAIL, 0);
        }
        destPage.setLSN(lsn);
        // The superblock latch is dropped before the push, because releaseStackPage takes the
        // pushed page's latch and then the superblock's latch itself.
        superPageLatch.release();
        //now add this page back
        releaseStackPage(ls, headPageID, prevLSN);
        return queueNextEntryPageID;
    }

    private long getNextHeadId(long headPageID) {
        LatchTable.Latch headLatchRl = readLatch(headPageID);
        final byte[] headPageData = findReadOnlyPageData(headPageID, headLatchRl);
        checkQueuePageConsistency(headPageData, headPageID);
        final long result = Page.unpack7(headPageData, QUEUE_NEXT);
        headLatchRl.release();
        return result;
    }

    /**
     * Puts the page back in front of the current head. If the queue has since become empty, the
     * page is also the tail.
     */
    public void undoRemoveQueueHeadPage(TransactionSession ls, long headQueueID, long prevLSN) {
        assert !isTemporary();
        // Latch order: the queue page first, then the superblock.
        final LatchTable.Latch destQueuePageLatch = writeLatch(headQueueID);
        CachedPage destQueuePage = findWritablePage(headQueueID);
        final byte[] queuePageData = destQueuePage.getDataRef();
        checkQueuePageConsistency(queuePageData, headQueueID);

        //Read the Segment's SuperBlock
        final long superBlockPageID = getSuperblockPageid();
        LatchTable.Latch superPageLatch;
        CachedPage destPage;
        superPageLatch = writeLatch(superBlockPageID);
        destPage = findWritablePage(superBlockPageID);
        byte[] superPageData = destPage.getDataRef();
        checkSuperBlockConsistency(superPageData);

        //get data need to modify
        final long queueHead = Page.unpack7(superPageData, SO_QUEUE_HEAD);

        //Log-mark the Segment's SuperBlock.SO_QUEUE_HEAD change
        final long lsn = LrTreeSegmentRemoveQueueHeadPageCLR.createTreeSegmentRemoveQueueHeadPageCLR(ls, headQueueID, queueHead, prevLSN);
        //do actual modification
        Page.pack7(superPageData, SO_QUEUE_HEAD, headQueueID);
        if (queueHead == 0) {
            assert headQueueID == Page.unpack7(superPageData, SO_QUEUE_TAIL);
            Page.pack7(superPageData, SO_QUEUE_TAIL, headQueueID);
        }
        destPage.setLSN(lsn);

        //restore the next pointer of the head page
        Page.pack7(queuePageData, QUEUE_NEXT, queueHead);
        destQueuePage.setLSN(lsn);

        superPageLatch.release();
        destQueuePageLatch.release();
    }

    /* To be called when a removeQueueHeadPage LR must be redone */
    public void redoRemoveQueueHeadPage(long lsn, long queueOldHeadID) {
        // queueOldHeadID is written as the head. A value of 0 also clears the tail, just as the
        // removal of the last page did.
        final long superBlockPageID = getSuperblockPageid();
        LatchTable.Latch superPageLatch = writeLatch(superBlockPageID);
        CachedPage destPage;
        destPage = findReadOnlyPage(superBlockPageID);
        final long pgLSN = destPage.getLSN();
        assert pgLSN != 0;
        if (lsn > pgLSN) { /* Action is already reflected if LSN of the page is GE to LSN of the LR */
            destPage = findWritablePage(superBlockPageID, lsn);
            final byte[] superPageData = destPage.getDataRef();
            //do actual modification
            checkSuperBlockConsistency(superPageData);
            Page.pack7(superPageData, SO_QUEUE_HEAD, queueOldHeadID);

            if (queueOldHeadID == 0) {
                Page.pack7(superPageData, SO_QUEUE_TAIL, 0);
            }

            destPage.setLSN(lsn);
        }
        superPageLatch.release();
    }

    /* To be called when a removeQueueHeadPageCLR LR must be redone */
    public void redoRemoveQueueHeadPageCLR(long lsn, long headQueuePageID, long prevHeadQueuePageID) {
        /* First redo the queuePage LR part */
        final LatchTable.Latch headQueuePageLatch = writeLatch(headQueuePageID);
        // The queue page and the superblock each get their own LSN test.
        CachedPage headQueuePage;
        headQueuePage = findReadOnlyPage(headQueuePageID);
        final long hpgLSN = headQueuePage.getLSN();
        assert hpgLSN != 0;
        if (lsn > hpgLSN) { /* Action is already reflected if LSN of the page is GE to LSN of the LR */
            headQueuePage = findWritablePage(headQueuePageID, lsn);
            final byte[] headQueuePageData = headQueuePage.getDataRef();
            checkQueuePageConsistency(headQueuePageData, headQueuePageID);
            //do actual modification
            Page.pack7(headQueuePageData, QUEUE_NEXT, prevHeadQueuePageID);
            headQueuePage.setLSN(lsn);
        }
        headQueuePageLatch.release();

        /* Then redo the superblock part */
        final long superBlockPageID = getSuperblockPageid();
        LatchTable.Latch superPageLatch = writeLatch(superBlockPageID);
        CachedPage destPage;
        destPage = findReadOnlyPage(superBlockPageID);
        final long pgLSN = destPage.getLSN();
        assert pgLSN != 0;
        if (lsn > pgLSN) { /* Action is already reflected if LSN of the page is GE to LSN of the LR */
            destPage = findWritablePage(superBlockPageID, lsn);
            final byte[] superPageData = destPage.getDataRef();
            //do actual modification
            checkSuperBlockConsistency(superPageData);
            Page.pack7(superPageData, SO_QUEUE_HEAD, headQueuePageID);

            if (prevHeadQueuePageID == 0) {
                assert headQueuePageID == Page.unpack7(superPageData, SO_QUEUE_TAIL);
                Page.pack7(superPageData, SO_QUEUE_TAIL, headQueuePageID);
            }
            destPage.setLSN(lsn);
        }
        superPageLatch.release();
    }

    /**
     * Adds an extent to the block and size trees, coalescing it with free neighbours where possible.
     * @param ls local session.
     * @param startPage start page.
     * @param numPages number of pages.
     * @param prevLSN prev LSN
     * @param oldExt old extent.
     */
    private void addExtentToTrees(TransactionSession ls, long startPage, int numPages, long prevLSN, Extent oldExt) {
        //bit 1: try to coalesce with the lower neighbour, bit 2: with the upper neighbour
        int lockFlags = 3;

        // Each round merges one free neighbour into the extent being added and tries again, until
        // no neighbour is returned. Example: freeing 100..109 (start 100, 10 pages) with 90..99
        // free gives start 90 with 20 pages; a free 110..114 then makes it 25 pages.
        while (true) {
            Extent neighExt;
            boolean extFoundInSizeTree;
            long lsn;
            final Extent newExt = new Extent(startPage, numPages);

            //Look for an appropriate neighbouring extent
            lsn = ls.getMostRecentLSN();
            neighExt = blockTree.findOrAddExtent(ls, newExt, lsn, lockFlags);

            //If there is no such extent, we're done
            if (neighExt == null) {
                sizeTree.addExtent(ls, newExt, prevLSN, oldExt);
                break;
            }

            //We found an appropriate neighbour; remove it from the tree(s)
            assert lockFlags != 0;
            // A neighbour that cannot be taken out of the size tree is left alone, and its side is
            // no longer searched. This keeps the loop from spinning on the same neighbour.
            extFoundInSizeTree = sizeTree.pollRemoveExtent(ls, neighExt);
            long neighStartPage;
            neighStartPage = neighExt.getFirstPage();
            if (extFoundInSizeTree) { /* Coalesce with new extent */
                blockTree.removeExtent(ls, neighExt);
            } else { /* The neighbouring extent was locked - possibly in order to be removed - so we cannot coalesce with it */
                if (neighStartPage < startPage) { /* stop trying the lower neighbour */
                    lockFlags &= ~1;
                } else { /* stop trying the upper neighbour */
                    lockFlags &= ~2;
                }
                continue; /* Extents have not been coalesced, so just try again */
            }
            int neighNumPages;
            neighNumPages = neighExt.getNumPages();
            // Only a lower neighbour moves the start page; an upper neighbour only adds its page
            // count.
            if (neighStartPage < startPage) {
                assert (lockFlags & 1) != 0;
                assert neighStartPage + neighNumPages == startPage;
                startPage = neighStartPage;
            } else {
                assert (lockFlags & 2) != 0;
                assert startPage + numPages == neighStartPage;
            }
            numPages = numPages + neighNumPages;
        }

    }

    /* (non-Javadoc)
     * @see com.minetra.kernel.Segment#getSegmentObjectRefOffset()
     */
    @Override
    int getSegmentObjectRefOffset() {
        return SO_SEGM_OBJ;
    }

    /**
     * Is called whenever new space is needed,
     * if queue has lots of entries triggers cleaning of the queue.
     */
    private void runDeallocatedExtentsQueueCleanerIfNecessary() {
        // Session-side trigger: cleanQueue(false) returns at once unless the threshold is reached
        // and the segment is registered.
        cleanQueue(false);
    }

    /**
     * Takes an extent from the size tree and trims it to reqSize, putting the rest back in the
     * trees. Returns null when the size tree has nothing suitable. The queue cleaner may run
     * first, so that extents that are ready reach the size tree before the search.
     */
    @Override
    Extent allocateExistingExtent(TransactionSession ls, int minSize, int reqSize) {
        //first check if cleaner needs to be called
        runDeallocatedExtentsQueueCleanerIfNecessary();
        // Captured before any tree change, so the split remainder is added with the LSN from
        // before this allocation.
        final long newPrevLSN = ls.getMostRecentLSN();

        //Look for an appropriate extent in the size-tree
        Extent result = sizeTree.findAndRemoveExtent(ls, -1, minSize, reqSize);
        if (result == null) {
            return null;
        }

        /* We found an appropriate extent - remove it from the block-tree, and (if necessary) put any extra pages back */
        blockTree.removeExtent(ls, result);
        long startPage = result.getFirstPage();
        // Example: a 16-page extent at 200 with reqSize 10 returns 200..209 and puts 210..215 (6
        // pages) back. An extent smaller than reqSize gives a negative count and is returned
        // whole.
        int numPages = result.getNumPages() - reqSize;
        if (numPages > 0) {
            result = new Extent(startPage, reqSize);
            addExtentToTrees(ls, startPage + reqSize, numPages, newPrevLSN, result);
        }

        return result;
    }

    /**
     * Undoes an extent allocation by putting the extent back into the trees.
     * @param ls localsession
     * @param pgId first page of the extent
     * @param numPages nr
     * @param prevLSN prev LSN
     */
    @Override
    public void undoAllocExtent(TransactionSession ls, long pgId, int numPages, long prevLSN) {
        addExtentToTrees(ls, pgId, numPages, prevLSN, null);
    }

    /**
     * Releases an extent by appending it to the deallocation queue.
     * @param ls localsession.
     * @param startPage start page.
     * @param numPages number of pages.
     */
    @Override
    void releaseExtent(TransactionSession ls, long startPage, int numPages) {

        //Reserve space on the last page of the deallocation queue
        while (true) {
            // Retries until the tail page has room. A failed try only adds a tail page, which
            // another session may already have done.
            final boolean succes = tryReleaseExtent(ls, startPage, numPages);
            if (succes) {
                break;
            }
            addQueueTailPage(ls);
        }
    }

    /**
     * Helper method for releaseExtent.
     * Tries to add extent to the tail page of the extent queue.
     * @param ls localsession.
     * @param startPage start page.
     * @param numPages number of pages.
     * @return true if the extent was added, false if a new tail page is needed first
     */
    private boolean tryReleaseExtent(TransactionSession ls, long startPage, int numPages) {
        initializeQueueLengthIfNecessary(); //initialize length of queue
        LatchTable.Latch superPageLatch, latch1;
        CachedPage destPage;

        //Record the Segment's pageLSNLastAlloc if necessary
        {
            //Read the Segment's SuperBlock
            final long superBlockPageID = getSuperblockPageid();
            byte[] superPageData;
            superPageLatch = readLatch(superBlockPageID);
            superPageData = findReadOnlyPageData(superBlockPageID, superPageLatch);
            checkSuperBlockConsistency(superPageData);

            long queuePageID = Page.unpack7(superPageData, SO_QUEUE_TAIL);
            if (queuePageID == 0) {
                superPageLatch.release();
                return false; //need to allocate page first
            }

            // The tail page is write-latched before the superblock latch is dropped, so the tail
            // cannot be replaced in between.
            latch1 = writeLatch(queuePageID);
            superPageLatch.release();
            superPageLatch = null;
            destPage = findWritablePage(queuePageID);
            final byte[] queuePageData = destPage.getDataRef();
            checkQueuePageConsistency(queuePageData, queuePageID);

            final int tail = Page.readUnsignedShort(queuePageData, QUEUE_TAIL);
            // When the tail is full, nothing is written and the caller adds a page and retries.
            if (tail + FREE_ENTRY_SIZE > queuePageData.length) {
                latch1.release();
                return false; //need to allocate page first
            }
            final long lsn;
            final long pageLSN;
            if (isTemporary()) {
                pageLSN = ls.getTransactionId();
                lsn = 0;
            } else {
                // The entry records the releasing session's oldest undo LSN, not this record's
                // LSN. removeExtentsFromQueue keeps the extent out of the trees until that value
                // is older than the oldest undoable one.
                pageLSN = ls.getOldestUndoLSN();
                lsn = LrTreeSegmentQueueRelease.createTreeSegmentQueueRelease(ls, queuePageID, tail, startPage, numPages);
            }
            queueReleaseSetPageContents(queuePageData, tail, pageLSN, startPage, numPages);
            destPage.setLSN(lsn);
            //release lock on page
            notifySegmentCleaner(pageLSN);
            latch1.release();
            latch1 = null;
        }
        // Counts the new live entry; the session-side cleaner compares this count with the
        // threshold.
        decreaseAddQueueValue(true); //is increase
        return true;
    }

    /**
     * NotifiesSegmentCleaner of a new value, if cleaning is not needed sets appropriate fields of this Segment.
     * @param lsn newpageLSNLastAlloc value, will be set to that if can not process segment in Cleaner
     */
    private synchronized void notifySegmentCleaner(long lsn) {
        // pageLSNLastAlloc == 0 means nothing is registered, so only the first release records its
        // value. While a clean runs, the value is only stored, and clearCleanerBusy registers the
        // segment afterwards.
        if (pageLSNLastAlloc == 0) {//segment was not in segmentCleaner queue
            pageLSNLastAlloc = lsn;
            if (!cleaning) {
                getServer().getSegmentCleaner().registerSegment(this, false);
            }
        }
    }

    /**
     * Notifies cleaner if it needs to add this segment to its queue, synchronizes on itself.
     */
    synchronized void notifySegmentCleaner() {
        // Registers the segment when entries are pending or a value is recorded, unless a clean is
        // running that will register it on completion.
        if ((isQueueEmpty() && pageLSNLastAlloc == 0) || cleaning) {
            return; //nothing do do thus cleaner does not need to be invoked
        }
        getServer().getSegmentCleaner().registerSegment(this, false);
    }

    /* To be called when a SegmentQueueRelease LR must be redone */
    public void redoQueueRelease(TransactionSession ls, long lsn, long allocTxIDPageID, int tail, long startPage, int numPages) {
        final LatchTable.Latch latch = writeLatch(allocTxIDPageID);
        CachedPage destPage;
        destPage = findReadOnlyPage(allocTxIDPageID);
        final long pgLSN = destPage.getLSN();
        assert pgLSN != 0;
        if (lsn > pgLSN) { /* Action is already reflected if LSN of the page is GE to LSN of the LR */
            destPage = findWritablePage(allocTxIDPageID, lsn);
            final byte[] queuePageData = destPage.getDataRef();
            checkQueuePageConsistency(queuePageData, allocTxIDPageID);

            // The record carries no alloc LSN, so the value written comes from the session passed
            // in.
            final long lsn2 = ls.getOldestUndoLSN();
            queueReleaseSetPageContents(queuePageData, tail, lsn2, startPage, numPages);
            destPage.setLSN(lsn);
        }
        latch.release();
    }

    /**
     * Sets page contents.
     * @param pageData page data
     * @param tail tail offset
     * @param pageLSNLastAlloc lsn
     * @param startPage start page id
     * @param numPages number of pages.
     */
    private static void queueReleaseSetPageContents(byte[] pageData, int tail, long pageLSNLastAlloc, long startPage, int numPages) {
        // Writes one 19-byte entry at tail and advances tail past it; for example, tail 45 becomes
        // 64.
        Page.writeLong(pageData, tail, pageLSNLastAlloc);
        Page.pack7(pageData, tail + 8, startPage);
        Page.writeInt(pageData, tail + 15, numPages);
        Page.writeShort(pageData, QUEUE_TAIL, tail + FREE_ENTRY_SIZE);
    }

    /* (non-Javadoc)
     * @see com.minetra.kernel.Segment#undoReleaseExtent(com.minetra.kernel.TransactionSession, long, int, long)
     */
    @Override
    public void undoReleaseExtent(TransactionSession ls, long lastQueuePageID, int tail, long prevLSN) {
        // The entry is not taken off the tail, because entries appended after it by other sessions
        // must stay where they are. Its page count is zeroed instead, leaving a dead entry for the
        // cleaner to skip.
        final LatchTable.Latch latch = writeLatch(lastQueuePageID);
        CachedPage destPage;
        destPage = findWritablePage(lastQueuePageID);
        final byte[] queuePageData = destPage.getDataRef();
        checkQueuePageConsistency(queuePageData, lastQueuePageID);
        final long lsn = LrTreeSegmentQueueReleaseCLR.createTreeSegmentQueueReleaseCLR(ls, lastQueuePageID, tail, prevLSN);
        // The live count is decremented here, which is why removeExtentsFromQueue skips zero-count
        // entries without decrementing.
        decreaseAddQueueValue(false); //decreases release queue
        undoQueueReleaseSetPageContents(queuePageData, tail);
        destPage.setLSN(lsn);
        latch.release();
    }

    /**
     * redoQueueReleaseCLR.
     * @param lsn lsn to redo
     * @param lastQueuePageID lastQueuePageID
     * @param tail tail offset.
     */
    public void redoQueueReleaseCLR(long lsn, long lastQueuePageID, int tail) {
        final LatchTable.Latch latch = writeLatch(lastQueuePageID);
        CachedPage destPage;
        destPage = findReadOnlyPage(lastQueuePageID);
        final long pgLSN = destPage.getLSN();
        assert pgLSN != 0;
        if (lsn > pgLSN) { /* Action is already reflected if LSN of the page is GE to LSN of the LR */
            destPage = findWritablePage(lastQueuePageID, lsn);
            final byte[] queuePageData = destPage.getDataRef();
            checkQueuePageConsistency(queuePageData, lastQueuePageID);

            undoQueueReleaseSetPageContents(queuePageData, tail);
            destPage.setLSN(lsn);
        }
        latch.release();
    }

    /**
     * Undoes a released entry by setting its number of pages to 0.
     * @param pageData page data to undo.
     * @param tail tail offset.
     */
    private static void undoQueueReleaseSetPageContents(byte[] pageData, int tail) {
        Page.writeInt(pageData, tail + 15, 0); //number
    }

    /**
     * Allocate a new free-space administration page, fill fields as appropriate, append it to the queue
     * and change SO_QUEUE_TAIL and SO_QUEUE_HEAD (if needed). Logged by LrTreeSegmentAddQueueTailPage, and can be undone.
     * If the current tail page still has space, the new page is released again.
     * @param ls localsession.
     */
    private void addQueueTailPage(TransactionSession ls) {
        // prevLSN from before the page allocation. Both the add-tail record and a push back onto
        // the stack refer to it.
        final long prevLSN = ls.getMostRecentLSN();

        //Allocate new free-space administration page
        final long newQueueTailPageID = allocateFreeSpaceAdministrationPage(ls);

        //Latching the new page cannot cause a deadlock, because it was just allocated, thus nobody has a lock on it
        final LatchTable.Latch latch = writeLatch(newQueueTailPageID);
        // The new page is set up as an empty queue page (head = tail = 45, next 0) before it is
        // linked in.
        final CachedPage newQueuePage = createNewPage(newQueueTailPageID);
        final byte[] queuePageData = newQueuePage.getDataRef();
        final long superBlockPageID = getSuperblockPageid();
        //First fill the new tail page
        addQueueTailPageSetNewPageContents(queuePageData, superBlockPageID);

        //Determine the Segment's SO_QUEUE_TAIL
        final LatchTable.Latch superPageLatch = writeLatch(superBlockPageID);
        final CachedPage superPage = findWritablePage(superBlockPageID);
        final byte[] superPageData = superPage.getDataRef();
        checkSuperBlockConsistency(superPageData);

        final long oldQueueTailPageID = Page.unpack7(superPageData, SO_QUEUE_TAIL);
        LatchTable.Latch oldQueueTailPageLR = null;
        CachedPage oldQueuePage = null;
        // With no tail, the queue is empty and the new page becomes both head and tail.
        if (oldQueueTailPageID != 0) {
            oldQueueTailPageLR = writeLatch(oldQueueTailPageID);

            //Determine the Old Tail QUEUE_PAGE in order to determine if another tail page is required
            oldQueuePage = findWritablePage(oldQueueTailPageID);
            final byte[] oldQueuePageData = oldQueuePage.getDataRef();
            checkQueuePageConsistency(oldQueuePageData, oldQueueTailPageID);

            final int tail = Page.readUnsignedShort(oldQueuePageData, QUEUE_TAIL);
            // The tail has room again, for example because another session added a tail page
            // meanwhile. The new page goes back on the stack and nothing is logged for the queue.
            if (tail + FREE_ENTRY_SIZE <= oldQueuePageData.length) {
                //ie there is still space on the tail page
                superPageLatch.release();
                oldQueueTailPageLR.release();
                latch.release();
                releaseStackPage(ls, newQueueTailPageID, prevLSN);
                return; //no new tail page is needed
            }
        }
        // One record covers the new page, the superblock and the old tail, and all three carry its
        // LSN.
        final long lsn = isTemporary() ? 0 : LrTreeSegmentAddQueueTailPage.createTreeSegmentAddQueueTailPage(ls, newQueueTailPageID, oldQueueTailPageID, prevLSN);
        addQueueTailPageSetSuperPageContents(superPageData, oldQueueTailPageID, newQueueTailPageID);
        superPage.setLSN(lsn);
        superPageLatch.release();
        // The superblock latch is already released here, but the old tail stays write-latched
        // until its next pointer is written.
        if (oldQueuePage != null) { //Persist the new QUEUE_NEXT-pointer
            final byte[] oldQueuePageData = oldQueuePage.getDataRef();
            addQueueTailPageSetOldPageContents(oldQueuePageData, newQueueTailPageID);
            oldQueuePage.setLSN(lsn);
            oldQueueTailPageLR.release();
        }
        newQueuePage.setLSN(lsn);
        latch.release();
    }

    /* To be called when a SegmentQueueAddQueueTailPage LR must be redone */
    public void redoAddQueueTailPage(long lsn, long newQueueTailPageID, long oldQueueTailPageID) {
        /* First redo the new queuePage LR part */
        LatchTable.Latch superPageLatch, lockRequest;
        CachedPage destPage;
        final long superBlockPageID = getSuperblockPageid();
        lockRequest = writeLatch(newQueueTailPageID);
        // The new page is rebuilt without an LSN test; the old tail and the superblock are tested
        // separately.
        destPage = createNewPage(newQueueTailPageID, lsn);
        byte[] queuePageData = destPage.getDataRef();
        addQueueTailPageSetNewPageContents(queuePageData, superBlockPageID);
        destPage.setLSN(lsn);
        lockRequest.release();

        /* Then redo the old tail page part, if needed */
        if (oldQueueTailPageID != 0) {
            lockRequest = writeLatch(oldQueueTailPageID);
            destPage = findReadOnlyPage(oldQueueTailPageID);
            final long pgLSN = destPage.getLSN();
            assert pgLSN != 0;
            if (lsn > pgLSN) { /* Action is already reflected if LSN of the page is GE to LSN of the LR */
                destPage = findWritablePage(oldQueueTailPageID, lsn);
                byte[] oldQueuePageData = destPage.getDataRef();
                checkQueuePageConsistency(oldQueuePageData, oldQueueTailPageID);
                addQueueTailPageSetOldPageContents(oldQueuePageData, newQueueTailPageID);
                destPage.setLSN(lsn);
            }
            lockRequest.release();
        }

        /* Finally redo the superblock part */
        superPageLatch = writeLatch(superBlockPageID);
        destPage = findReadOnlyPage(superBlockPageID);
        final long pgLSN = destPage.getLSN();
        assert pgLSN != 0;
        if (lsn > pgLSN) { /* Action is already reflected if LSN of the page is GE to LSN of the LR */
            destPage = findWritablePage(superBlockPageID, lsn);
            final byte[] superPageData = destPage.getDataRef();
            checkSuperBlockConsistency(superPageData);
            addQueueTailPageSetSuperPageContents(superPageData, oldQueueTailPageID, newQueueTailPageID);
            destPage.setLSN(lsn);
        }
        superPageLatch.release();
    }

    /**
     * Sets contents of new page.
     * @param queuePageData data held for page
     * @param superBlockID superblock pageid
     */
    private static void addQueueTailPageSetNewPageContents(byte[] queuePageData, long superBlockID) {
        Page.pack7(queuePageData, QUEUE_OWNER, superBlockID);
        Page.writeLong(queuePageData, QUEUE_MAGIC, MAGIC_QUEUE);
        Page.writeShort(queuePageData, QUEUE_HEAD, QUEUE_DATA);
        Page.writeShort(queuePageData, QUEUE_TAIL, QUEUE_DATA);
        Page.pack7(queuePageData, QUEUE_NEXT, 0);
    }

    /**
     * Sets next for old page.
     * @param oldQueuePageData data held for old page
     * @param newQueueTailPageID newpageid.
     */
    private static void addQueueTailPageSetOldPageContents(byte[] oldQueuePageData, long newQueueTailPageID) {
        Page.pack7(oldQueuePageData, QUEUE_NEXT, newQueueTailPageID);
    }

    /**
     * Sets fields in superblock.
     * @param superPageData data held in superpage
     * @param oldQueueTailPageID old pageid
     * @param newQueueTailPageID new pageid.
     */
    private static void addQueueTailPageSetSuperPageContents(byte[] superPageData, long oldQueueTailPageID, long newQueueTailPageID) {
        // An old tail of 0 means the queue was empty, so the new page is also the head.
        if (oldQueueTailPageID == 0) {
            Page.pack7(superPageData, SO_QUEUE_HEAD, newQueueTailPageID);
        }
        Page.pack7(superPageData, SO_QUEUE_TAIL, newQueueTailPageID);
    }

    @Override
    void deleteInternal(final TransactionSession session, final boolean allowConcurrentUpdate, final boolean forceNonBlocking, final boolean alsoDeleteDataFile, final boolean doingRedoRecovery) {
        final long superBlockPageId = getSuperblockPageid();
        // The superblock stays write-latched for the whole delete, and the session is told that it
        // holds this latch.
        final LatchTable.Latch superPageLatch = writeLatch(superBlockPageId);
        if (session != null) {
            session.setSuperblockWriteLatched();
        } else {
            // There is no session only during redo recovery.
            assert doingRedoRecovery;
        }
        try {
            deleteWithExclusiveLock(session, allowConcurrentUpdate, forceNonBlocking, alsoDeleteDataFile, doingRedoRecovery);
        } finally {
            superPageLatch.release();
            if (session != null) {
                session.clearSuperblockWriteLatched();
            }
        }
    }

    @Override
    void detachInternal(final boolean isDetachPoint, final boolean redo) {
        final long superBlockPageId = getSuperblockPageid();
        // Turning cleaning off waits for any running clean, since cleanQueue holds the same
        // monitor throughout.
        setAllowCleaning(false); //to make sure segmentcleaner will not interfere

        LatchTable.Latch superPageLatch = writeLatch(superBlockPageId);

        try {
            detachWithExclusiveLock(isDetachPoint, redo);
        } finally {
            superPageLatch.release();
            // Cleaning is re-enabled only for a READ_WRITE segment, and re-registration happens
            // only when this node is among the bindings.
            if (resetAllowCleaning()) {
                if (getAllBindings().contains(getServer().getNodeName())) { //if needs to be added to segment queue
                    notifySegmentCleaner();
                }
            }
        }
    }

    /**
     * Callback for the page walks over the administration structures of this segment.
     */
    interface Action {
        /**
         * Internal page.
         * @param n pid.
         */
        void internalPage(long n);

        /**
         * Extent page.
         * @param n pid.
         */
        void extentPage(long n);
    }

    @Override
    long countNonDataPages(final boolean lockAlreadyHeld) {
        final class Counter implements Action {
            private long value;
            private boolean countExtentPages;

            private long run() {
                // Every free extent sits in both trees. Taking extent pages from the size tree
                // alone counts each free page once, while the internal pages of both trees are
                // counted.
                countExtentPages = true; //to count size tree extent blocks
                sizeTree.forEachExtent(lockAlreadyHeld, this);
                countExtentPages = false; //skip over extent blocks in block tree
                blockTree.forEachExtent(lockAlreadyHeld, this);
                // Pages waiting in the queue count as non-data pages, and so do the queue and
                // stack pages themselves.
                forEachQueuePage(lockAlreadyHeld, this);
                forEachStackPage(lockAlreadyHeld, this);
                return value;
            }

            @Override
            public void internalPage(final long pageID) {
                value++;
            }

            @Override
            public void extentPage(final long pageID) {
                if (countExtentPages) {
                    value++;
                }
            }
        }
        return new Counter().run();
    }

    @Override
    long countFreePages() {
        final class Counter implements Action {
            private long value;

            private long run() {
                // Only the size tree is walked, so pages still in the queue are not counted as
                // free.
                sizeTree.forEachExtent(false, this);
                return value;
            }

            @Override
            public void internalPage(final long pageID) {
            }

            @Override
            public void extentPage(final long pageID) {
                value++;
            }
        }
        return new Counter().run();
    }

    /* (non-Javadoc)
     * @see com.minetra.kernel.Segment#clearFreePages(java.util.BitSet, int)
     */
    @Override
    void clearFreePages(final BitSet filestar, final int fileid) {
        // Every administration page and every free page must be set in filestar, and each one is
        // cleared exactly once.
        abstract class Clearer implements Action {
            @Override
            public final void internalPage(final long pageID) {
                clearFreePage(filestar, fileid, pageID);
            }
        }
        final Action extentClearer = new Clearer() {
            @Override
            public void extentPage(final long pageID) {
                clearFreePage(filestar, fileid, pageID);
            }
        };
        sizeTree.forEachExtent(false, extentClearer);
        // Block-tree extents are the same pages as the size-tree extents already cleared above, so
        // they are only asserted.
        blockTree.forEachExtent(false, new Clearer() {
            @Override
            public void extentPage(final long pageID) {
                // These should already be in the free bits
                assert Server.getFileNumber(pageID) == fileid : Long.toHexString(pageID);
                final int i = (int) LocalServer.getLocalPageidFromPageid(pageID);
                assert i >= 0 && !filestar.get(i) : Long.toHexString(pageID);
            }
        });
        forEachQueuePage(false, extentClearer);
        forEachStackPage(false, extentClearer);
    }

    /**
     * Clear one page.
     * @param filestar  bitset
     * @param fileid file id of the page.
     * @param pageID load
     */
    private static void clearFreePage(final BitSet filestar, final int fileid, final long pageID) {
        assert Server.getFileNumber(pageID) == fileid : Long.toHexString(pageID);
        final int i = (int) LocalServer.getLocalPageidFromPageid(pageID);
        assert i >= 0 && filestar.get(i) : Long.toHexString(pageID);
        filestar.clear(i);
    }

    /**
     * forEachBlock queue pages.
     * @param lockAlreadyHeld boolean if is lock held.
     * @param action action to run
     */
    private void forEachQueuePage(final boolean lockAlreadyHeld, final Action action) {
        final long superBlockPageID = getSuperblockPageid();
        LatchTable.Latch superPageLatch;
        LatchTable.Latch queuePageLatch;

        // When the caller already holds the superblock latch, none is taken here and null is
        // passed for the superblock read.
        superPageLatch = (lockAlreadyHeld ? null : readLatch(superBlockPageID));
        byte[] superPageData;
        superPageData = findReadOnlyPageData(superBlockPageID, superPageLatch);
        checkSuperBlockConsistency(superPageData);

        //page whose latch is held in superPageLatch
        long pageID = superBlockPageID;
        long n = Page.unpack7(superPageData, SO_QUEUE_HEAD);
        while (n != 0) {
            queuePageLatch = readLatch(n);
            // The previous page's latch is released once the next page is latched. The superblock
            // latch that the caller owns is never released here.
            if (!lockAlreadyHeld || pageID != superBlockPageID) {
                superPageLatch.release();
            }

            pageID = n;
            action.internalPage(n);

            final byte[] queuePage = findReadOnlyPageData(n, queuePageLatch);
            checkQueuePageConsistency(queuePage, n);
            final int h = Page.readUnsignedShort(queuePage, QUEUE_HEAD);
            final int t = Page.readUnsignedShort(queuePage, QUEUE_TAIL);

            // Every page of every live entry is reported; zero-count entries report none.
            for (int i = h; i < t; i = i + FREE_ENTRY_SIZE) {

                final long startPage = Page.unpack7(queuePage, i + 8);
                final int numPages = Page.readInt(queuePage, i + 15);

                long pg;
                for (pg = startPage; pg < startPage + numPages; pg++) {
                    action.extentPage(pg);
                }
            }

            superPageLatch = queuePageLatch;
            n = Page.unpack7(queuePage, QUEUE_NEXT);
        }
        if (!lockAlreadyHeld || pageID != superBlockPageID) {
            superPageLatch.release();
        }
    }

    /**
     * forEachBlock stack pages.
     * @param lockAlreadyHeld boolean if is lock held.
     * @param action action to run
     */
    private void forEachStackPage(final boolean lockAlreadyHeld, final Action action) {
        final long superBlockPageID = getSuperblockPageid();
        LatchTable.Latch superPageLatch, stackPageLatch;
        superPageLatch = (lockAlreadyHeld ? null : readLatch(superBlockPageID));
        byte[] superPageData;
        superPageData = findReadOnlyPageData(superBlockPageID, superPageLatch);
        checkSuperBlockConsistency(superPageData);

        //page whose latch is held in superPageLatch
        long pageID = superBlockPageID;
        long n = Page.unpack7(superPageData, SO_STACK);
        while (n != 0) {
            stackPageLatch = readLatch(n);
            // Same latch coupling as forEachQueuePage.
            if (!lockAlreadyHeld || pageID != superBlockPageID) {
                superPageLatch.release();
            }

            pageID = n;
            action.internalPage(n);

            final byte[] stackPage = findReadOnlyPageData(n, stackPageLatch);
            checkAllocationStackPageConsistency(stackPage, n);
            superPageLatch = stackPageLatch;
            n = Page.unpack7(stackPage, STACK_NEXT);
        }
        if (!lockAlreadyHeld || pageID != superBlockPageID) {
            superPageLatch.release();
        }
    }

    /* (non-Javadoc)
     * @see com.minetra.kernel.Segment#removeFromCleaner()
     */
    @Override
    public void removeFromCleaner() {
        getServer().getSegmentCleaner().removeOnDeletion(this);
    }

    //---------------------------------------------------------------------------
    // Tree functionality
    //---------------------------------------------------------------------------

    /**
     * Helper method for undoing B-Tree leaf page modifications during logical undoing.
     * @param ls local session.
     * @param isSizeTree is size tree.
     * @param startPage start page.
     * @param numPages number of pages.
     * @param prevLSN prev LSN.
     */
    public void undoAddToLeaf(TransactionSession ls, boolean isSizeTree, long startPage, int numPages, long prevLSN) {
        final TreeSegmentBTree tree = getTree(isSizeTree);
        tree.undoAddToLeaf(ls, new Extent(startPage, numPages), prevLSN);
    }

    /**
     * Helper method for redoing B-Tree leaf page modifications during logical redoing.
     * @param lsn log sequence number.
     * @param startPageID page id.
     * @param startPageOffset page offset offset
     * @param isSizeTree is size tree
     * @param startPage start page.
     * @param numPages number of pages.
     */
    public void redoAddToLeaf(long lsn, long startPageID, int startPageOffset, boolean isSizeTree, long startPage, int numPages) {
        final TreeSegmentBTree tree = getTree(isSizeTree);
        tree.redoAddToLeaf(lsn, startPageID, startPageOffset, startPage, numPages);
    }

    /**
     * Helper method for redoing B-Tree leaf page modifications during logical redoing.
     * @param lsn lsn log-sequence-number.
     * @param startPageID page id.
     * @param startPageOffset page offset.
     * @param isSizeTree is size tree.
     */
    public void redoAddToLeafCLR(long lsn, long startPageID, int startPageOffset, boolean isSizeTree) {
        final TreeSegmentBTree tree = getTree(isSizeTree);
        tree.redoAddToLeafCLR(lsn, startPageID, startPageOffset);
    }

    /**
     * Helper method for undoing B-Tree leaf page modifications during logical undoing.
     * @param ls local session.
     * @param isSizeTree is size tree
     * @param startPage start page.
     * @param numPages number of pages.
     * @param prevLSN prev LSN.
     */
    public void undoRemoveFromLeaf(TransactionSession ls, boolean isSizeTree, long startPage, int numPages, long prevLSN) {
        final TreeSegmentBTree tree = getTree(isSizeTree);
        tree.undoRemoveFromLeaf(ls, new Extent(startPage, numPages), prevLSN);
    }

    /**
     * Helper method for redoing B-Tree leaf page modifications during logical redoing.
     *
     * @param lsn the log sequence number.
     * @param startPageID page id.
     * @param startPageOffset page start offset
     * @param isSizeTree is size tree
     */
    public void redoRemoveFromLeaf(long lsn, long startPageID, int startPageOffset, boolean isSizeTree) {
        final TreeSegmentBTree tree = getTree(isSizeTree);
        tree.redoRemoveFromLeaf(lsn, startPageID, startPageOffset);
    }

    /**
     * Redoing logical CLR (for rollback of removeFromLeaf)
     * @param lsn lsn log sequence number.
     * @param startPageID page id.
     * @param startPageOffset page offset
     * @param isSizeTree is size tree
     * @param startPage start page.
     * @param numPages number of pages.
     */
    public void redoRemoveFromLeafCLR(long lsn, long startPageID, int startPageOffset, boolean isSizeTree, long startPage, int numPages) {
        final TreeSegmentBTree tree = getTree(isSizeTree);
        tree.redoRemoveFromLeafCLR(lsn, startPageID, startPageOffset, startPage, numPages);
    }

    /**
     * Redoing a Btree IncrementDepth during logical redoing.
     * @param lsn lsn.
     * @param newRooID newroot.
     * @param nextRooID old root id.
     * @param curReqDepth current depth.
     * @param isSizeTree is size tree.
     */
    public void redoBtreeIncrementDepth(long lsn, long newRooID, long nextRooID, int curReqDepth, boolean isSizeTree) {
        final TreeSegmentBTree tree = getTree(isSizeTree);
        tree.redoIncrementDepth(lsn, newRooID, nextRooID, curReqDepth);
    }

    /**
     * Method for redoing a Btree Split during logical redoing.
     *
     * @param lsn lsn
     * @param parentPageID parent.
     * @param pageID lpageid
     * @param newPageID newpageid
     * @param originalKeyPostion original key position.
     * @param extentFirstPage extent first page.
     * @param extentNumPages extent number of pages.
     * @param splitKey split key.
     * @param isSizeTree is size tree.
     * @param pageContent page content
     * @param pageDataOffset page data offset
     * @param pageDataLength page aata length (nbytes from pageDataOffset to copy).
     */
    public void redoBtreeSplitPage(long lsn, long parentPageID, long pageID, long newPageID, int originalKeyPostion, long extentFirstPage, int extentNumPages, int splitKey, boolean isSizeTree, byte[] pageContent, int pageDataOffset, int pageDataLength) {
        final TreeSegmentBTree tree = getTree(isSizeTree);
        tree.redoSplitPage(lsn, parentPageID, pageID, newPageID, originalKeyPostion, extentFirstPage, extentNumPages, splitKey, pageContent, pageDataOffset, pageDataLength);
    }

    /**
     * Undoing the deletion of a B-tree admin page by putting it back on the allocation stack.
     * @param ls local session.
     * @param pageID page to undo.
     * @param dummyClrLSN dummuclr lsn
     */
    public void undoBtreeDeletePage(TransactionSession ls, long pageID, long dummyClrLSN) {
        releaseStackPage(ls, pageID, dummyClrLSN);
    }

    /**
     * Helper method for redoing a B-Tree admin page deletion during logical redoing.
     * @param lsn lsn
     * @param parentPageID page ptr to parent page
     * @param offset page offset
     * @param isSizeTree is size tree.
     */
    public void redoBtreeDeletePage(long lsn, long parentPageID, int offset, boolean isSizeTree) {
        final TreeSegmentBTree tree = getTree(isSizeTree);
        tree.redoDeletePage(lsn, parentPageID, offset);
    }

    /**
     * Helper method for redoing the removal of the last key from an empty root.
     * @param lsn lsn
     * @param isSizeTree is size tree.
     */
    public void redoBtreeDeleteRoot(long lsn, boolean isSizeTree) {
        final TreeSegmentBTree tree = getTree(isSizeTree);
        tree.redoDeleteRoot(lsn);
    }

    /**
     * Get tree.
     * @param isSizeTree is size tree.
     * @return the tree.
     */
    private TreeSegmentBTree getTree(boolean isSizeTree) {
        return isSizeTree ? sizeTree : blockTree;
    }

    /*                          ***** B Tree functionality *****                         */

    /**
     * Implementation of TreeSegmentBTree.
     */
    private static final class BlockTree extends TreeSegmentBTree {
        /**
         * @param segment our treesegment.
         */
        private BlockTree(TreeSegment segment) {
            super(segment);
        }

        /* (non-Javadoc)
         * @see com.minetra.kernel.TreeSegmentBTree#isSizeTree()
         */
        @Override
        boolean isSizeTree() {
            return false;
        }

        /* (non-Javadoc)
         * @see com.minetra.kernel.TreeSegmentBTree#getRoot(byte[])
         */
        @Override
        long getRoot(byte[] superPageData) {
            return Page.unpack7(superPageData, SO_BT_ROOT);
        }

        /* (non-Javadoc)
         * @see com.minetra.kernel.TreeSegmentBTree#setRoot(byte[], long)
         */
        @Override
        void setRoot(byte[] superPageData, long currentRoot) {
            Page.pack7(superPageData, SO_BT_ROOT, currentRoot);
        }

        /* (non-Javadoc)
         * @see com.minetra.kernel.TreeSegmentBTree#getDepth(byte[])
         */
        @Override
        int getDepth(byte[] superPageData) {
            return Page.unpack1(superPageData, SO_BT_DEPTH);
        }

        /* (non-Javadoc)
         * @see com.minetra.kernel.TreeSegmentBTree#setDepth(byte[], int)
         */
        @Override
        void setDepth(byte[] superPageData, int currentDepth) {
            Page.writeByte(superPageData, SO_BT_DEPTH, currentDepth);
        }

        /* (non-Javadoc)
         * @see com.minetra.kernel.TreeSegmentBTree#getLeafMagic()
         */
        @Override
        long getLeafMagic() {
            return MAGIC_BT_LEAF;
        }

        /* (non-Javadoc)
         * @see com.minetra.kernel.TreeSegmentBTree#getInternalMagic()
         */
        @Override
        long getInternalMagic() {
            return MAGIC_BT_INTERNAL;
        }

        /* (non-Javadoc)
         * @see com.minetra.kernel.TreeSegmentBTree#compareExtent(com.minetra.kernel.Segment.Extent, long, int)
         */
        @Override
        int compareExtent(Extent curExt, long reqKey, int reqValue) {
            // Block tree order: by first page, with ties broken by page count.
            final long extStartPage = curExt.getFirstPage();
            if (extStartPage == reqKey) { /* Compare by extent size (number of pages) */
                final int extNumPages = curExt.getNumPages();
                if (extNumPages == reqValue) {
                    return 0;
                }
                return extNumPages < reqValue ? -1 : 1;
            }
            return extStartPage < reqKey ? -1 : 1;
        }

        /* (non-Javadoc)
         * @see com.minetra.kernel.TreeSegmentBTree#extentMatchCondition(int, long, int, long)
         */
        @Override
        boolean extentMatchCondition(int extNumPages, long extStartPageID, int reqNumPages, long reqPageID) {
            assert reqNumPages == -1;
            // Matches an extent that starts at or contains reqPageID; for example, an extent at
            // 100 with 10 pages matches 100..109.
            if (extStartPageID == reqPageID || extStartPageID < reqPageID && extStartPageID + extNumPages > reqPageID) {
                return true;
            }
            return false;
        }

        /* (non-Javadoc)
         * @see com.minetra.kernel.TreeSegmentBTree#extentIncreaseLow(int, int, long, long)
         */
        @Override
        boolean extentIncreaseLow(int extNumPages, int reqNumPages, long extStartPageID, long reqStartPageID) {
            if (extStartPageID < reqStartPageID) {
                return true;
            }
            return false;
        }
    }

    /**
     * Implementation of TreeSegmentBTree.
     */
    private static final class SizeTree extends TreeSegmentBTree {

        /**
         *  @param segment our segment.
         */
        private SizeTree(TreeSegment segment) {
            super(segment);
        }

        /* (non-Javadoc)
         * @see com.minetra.kernel.TreeSegmentBTree#isSizeTree()
         */
        @Override
        boolean isSizeTree() {
            return true;
        }

        /* (non-Javadoc)
         * @see com.minetra.kernel.TreeSegmentBTree#getRoot(byte[])
         */
        @Override
        long getRoot(byte[] superPageData) {
            return Page.unpack7(superPageData, SO_ST_ROOT);
        }

        /* (non-Javadoc)
         * @see com.minetra.kernel.TreeSegmentBTree#setRoot(byte[], long)
         */
        @Override
        void setRoot(byte[] superPageData, long currentRoot) {
            Page.pack7(superPageData, SO_ST_ROOT, currentRoot);
        }

        /* (non-Javadoc)
         * @see com.minetra.kernel.TreeSegmentBTree#getDepth(byte[])
         */
        @Override
        int getDepth(byte[] superPageData) {
            return Page.unpack1(superPageData, SO_ST_DEPTH);
        }

        /* (non-Javadoc)
         * @see com.minetra.kernel.TreeSegmentBTree#setDepth(byte[], int)
         */
        @Override
        void setDepth(byte[] superPageData, int currentDepth) {
            Page.writeByte(superPageData, SO_ST_DEPTH, currentDepth);
        }

        /* (non-Javadoc)
         * @see com.minetra.kernel.TreeSegmentBTree#getLeafMagic()
         */
        @Override
        long getLeafMagic() {
            return MAGIC_ST_LEAF;
        }

        /* (non-Javadoc)
         * @see com.minetra.kernel.TreeSegmentBTree#getInternalMagic()
         */
        @Override
        long getInternalMagic() {
            return MAGIC_ST_INTERNAL;
        }

        /* (non-Javadoc)
         * @see com.minetra.kernel.TreeSegmentBTree#compareExtent(com.minetra.kernel.Segment.Extent, long, int)
         */
        @Override
        int compareExtent(Extent curExt, long reqKey, int reqValue) {
            // Size tree order: by page count, with ties broken by first page, so extents of equal
            // size stay distinct keys.
            final int extNumPages = curExt.getNumPages();
            if (extNumPages == reqValue) { /* Compare by first page */
                final long extStartPage = curExt.getFirstPage();
                if (extStartPage == reqKey) {
                    return 0;
                }
                return extStartPage < reqKey ? -1 : 1;
            }
            return extNumPages < reqValue ? -1 : 1;
        }

        /* (non-Javadoc)
         * @see com.minetra.kernel.TreeSegmentBTree#extentMatchCondition(int, long, int, long)
         */
        @Override
        boolean extentMatchCondition(int extNumPages, long extStartPageID, int reqNumPages, long reqPageID) {
            assert reqPageID == -1;
            // Size-tree lookups match on exact size only.
            if (extNumPages == reqNumPages) {
                return true;
            }
            return false;
        }

        /* (non-Javadoc)
         * @see com.minetra.kernel.TreeSegmentBTree#extentIncreaseLow(int, int, long, long)
         */
        @Override
        boolean extentIncreaseLow(int extNumPages, int reqNumPages, long extStartPageID, long reqStartPageID) {
            if (extNumPages < reqNumPages) {
                return true;
            }
            return false;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    //
    //                    methods to keep track of db pages
    //
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public void markAdministrationPagesList(final BasicPagesList dbPages, final TransactionSession ls) {
        // The first page of every data file is marked as owned by this segment.
        for (DataFile fd : getFiles()) {
            StoredObject.checkAndSetDbPagesList(dbPages, fd.getFirstPageid(), getOwnerName(), ls);
        }
        markStackPagesList(dbPages, ls);
        markQueuePagesList(dbPages, ls);
        sizeTree.markTreeSegmentBTreePagesList(dbPages, ls);
        blockTree.markTreeSegmentBTreePagesList(dbPages, ls);
    }

    /**
     * Marks stack pages.
     * @param dbPages list to mark pages into.
     * @param ls session.
     */
    private void markStackPagesList(final BasicPagesList dbPages, final Session ls) {
        final long superBlockPageID = getSuperblockPageid();

        LatchTable.Latch superPageLatch = readLatch(superBlockPageID);
        byte[] superPageData;
        superPageData = findReadOnlyPageData(superBlockPageID, superPageLatch);

        long stackPageID = Page.unpack7(superPageData, SO_STACK);
        // Latch coupling down the stack: each page is latched before the previous latch is
        // released, starting from the superblock.
        for (LatchTable.Latch stackPageLatch; stackPageID != 0; superPageLatch = stackPageLatch) {
            stackPageLatch = readLatch(stackPageID);
            superPageLatch.release();
            StoredObject.checkAndSetDbPagesList(dbPages, stackPageID, getOwnerName(), ls);
            final byte[] stackPageData = findReadOnlyPageData(stackPageID, stackPageLatch);
            stackPageID = Page.unpack7(stackPageData, STACK_NEXT);
        }

        superPageLatch.release();
    }

    /**
     * Marks queue pages.
     * @param dbPages pages.
     * @param ls session.
     */
    private void markQueuePagesList(final BasicPagesList dbPages, final Session ls) {
        doTaskWithQueueStructure(dbPages, new AdministrativeStructureTask() {
            @Override
            public void doPerformTask(long queuePageID, byte[] queuePage, Object userData) {
                StoredObject.checkAndSetDbPagesList((BasicPagesList)userData, queuePageID, getOwnerName(), ls);
            }
        });
    }

    /* (non-Javadoc)
     * @see com.minetra.kernel.Segment#isPageInFreePagesList(long)
     */
    @Override
    boolean isPageInFreePagesList(long pageID) {
        // A page counts as free when it waits in the queue or lies in a block-tree extent.
        if (isPageInQueueStructure(pageID) || blockTree.isPageInFreePagesList(pageID)) {
            return true;
        }
        return false;
    }

    /**
     * Is page in queue administration structure.
     * @param pageID page to search for.
     * @return if is in queue structure
     */
    private boolean isPageInQueueStructure(final long pageID) {
        final Segment.LBPair lbPair = new LBPair(pageID, false);
        doTaskWithQueueStructure(lbPair, new AdministrativeStructureTask() {
            @Override
            public void doPerformTask(long queuePageID, byte[] queuePage, Object userData) {
                final LBPair blpair = (LBPair)userData;

                final int h = Page.readUnsignedShort(queuePage, QUEUE_HEAD);
                final int t = Page.readUnsignedShort(queuePage, QUEUE_TAIL);

                // Scans every page of every entry, so the cost grows with the number of queued
                // pages. The return ends only this queue page's scan; the walk still continues.
                for (int i = h; i < t; i = i + FREE_ENTRY_SIZE) {
                    final long startPage = Page.unpack7(queuePage, i + 8);
                    final int numPages = Page.readInt(queuePage, i + 15);

                    long pg;
                    for (pg = startPage; pg < startPage + numPages; pg++) {
                        if (pg == blpair.pageid) {
                            blpair.exists = true;
                            return;
                        }
                    }
                }

            }
        });
        return lbPair.exists;
    }

    /**
     * Helper method, iterates through all queue pages, and calls doPerformTask for every page.
     * @param userData any object that is eventually handled by the task.
     * @param task task.
     */
    private void doTaskWithQueueStructure(final Object userData, final AdministrativeStructureTask task) {
        final long superBlockPageID = getSuperblockPageid();
        LatchTable.Latch superPageLatch = readLatch(superBlockPageID);
        final byte[] superPageData = findReadOnlyPageData(superBlockPageID, superPageLatch);
        long queuePageID = Page.unpack7(superPageData, SO_QUEUE_HEAD);

        // Latch coupling from the superblock down the queue. The task runs while the current page
        // is read-latched, and no page consistency check is made here.
        for (LatchTable.Latch queuePageLatch; queuePageID != 0; superPageLatch = queuePageLatch) {
            queuePageLatch = readLatch(queuePageID);
            superPageLatch.release();
            final byte[] queuePage = findReadOnlyPageData(queuePageID, queuePageLatch);

            task.performTask(queuePageID, queuePage, userData);

            queuePageID = Page.unpack7(queuePage, QUEUE_NEXT);
        }

        superPageLatch.release();
    }

    @Override
    public void markFreePagesList(final BasicPagesList dbPages, final Session ls) {
        markQueueFreePagesList(dbPages, ls);
        blockTree.markFreePagesList(dbPages, ls);
    }

    /**
     * Marks free pages in queue,
     * @param dbPages pages to mark.
     * @param ls session.
     */
    private void markQueueFreePagesList(final BasicPagesList dbPages, final Session ls) {
        doTaskWithQueueStructure(dbPages, new AdministrativeStructureTask() {
            @Override
            public void doPerformTask(long queuePageID, byte[] queuePage, Object userData) {
                final int h = Page.readUnsignedShort(queuePage, QUEUE_HEAD);
                final int t = Page.readUnsignedShort(queuePage, QUEUE_TAIL);

                for (int i = h; i < t; i = i + FREE_ENTRY_SIZE) {
                    final long startPage = Page.unpack7(queuePage, i + 8);
                    final int numPages = Page.readInt(queuePage, i + 15);

                    long pg;
                    for (pg = startPage; pg < startPage + numPages; pg++) {
                        StoredObject.checkAndSetDbPagesList((BasicPagesList)userData, pg, getOwnerName(), ls);
                    }
                }

            }
        });
    }

    /**
     * Get owner name.
     * @return owner name.
     */
    String getOwnerName() {
        // Label under which this segment's pages are marked in page lists.
        return "tree segment id='" + getId() + "'";
    }

    /* (non-Javadoc)
     * @see com.minetra.kernel.Segment#checkSegmentConsistency(com.minetra.kernel.TransactionSession, com.minetra.util.CCheckerPrintWriter)
     */
    @Override
    boolean checkSegmentConsistency(TransactionSession ls, ReportPrinter pw) {
        boolean result = true;
        pw.printlnWrapedIntoEmphLines("Tree segment id=" + getId() + ", dbid=" + ls.getDatabase().getName() + " consistency report.");
        try {
            result = checkSuperBlockConsistency(pw);
            if (!result) {
                return false; //cannot proceed further, super block is corrupted
            }
            // Each check is called before && so it runs and reports even after an earlier failure.
            result = checkAllocationPagesStackConsistency(pw) && result;
            result = checkFreeExtentsQueueConsistency(pw) && result;
            result = checkSizeTreeConsistency(pw) && result;
            result = checkBlockTreeConsistency(pw) && result;
            result = checkLogicalTreeConsistency(pw) && result;
            if (result) {
                pw.ok("tree segment");
            } else {
                pw.failed();
            }
        } catch (Throwable t) {
            pw.println("exception occured during tree segment administration space consistency check : " + t.toString());
            pw.failed();
            return false;
        }
        return result;
    }

    /**
     * Checks superblock consistency.
     * @param pw outputstream to write to.
     * @return is consistent.
     */
    private boolean checkSuperBlockConsistency(ReportPrinter pw) {
        final long superBlockPageID = getSuperblockPageid();
        byte[] superPageData;
        LatchTable.Latch superPageLatch = null;
        boolean result = false;
        try {
            superPageLatch = readLatch(superBlockPageID);
            superPageData = findReadOnlyPageData(superBlockPageID, superPageLatch);
            final long m = Page.readLong(superPageData, SO_MAGIC);
            if (m != SUPER_MAGIC) {
                pw.println("Corrupted superblock : incorrect magic number : " + Long.toHexString(m));
                return false;
            }
            // Each non-zero pointer must name a readable page; the content of that page is checked
            // by the later structure checks.
            if (!checkPointerFromSuperblock(superPageData, SO_STACK, pw, "corrupted SUPER_ALLOC_STACK_HEAD")) {
                return false;
            }
            if (!checkPointerFromSuperblock(superPageData, SO_QUEUE_HEAD, pw, "corrupted SUPER_QUEUE_HEAD")) {
                return false;
            }
            if (!checkPointerFromSuperblock(superPageData, SO_QUEUE_TAIL, pw, "corrupted SUPER_QUEUE_TAIL")) {
                return false;
            }
            if (!checkPointerFromSuperblock(superPageData, SO_BT_ROOT, pw, "corrupted SUPER_BLOCK_TREE_ROOT")) {
                return false;
            }
            if (!checkPointerFromSuperblock(superPageData, SO_ST_ROOT, pw, "corrupted SUPER_SIZE_TREE_ROOT")) {
                return false;
            }
            final int btreedepth = Page.unpack1(superPageData, SO_BT_DEPTH);
            if (btreedepth < 0) {
                pw.println("Corrupted block tree depth : " + Integer.toString(btreedepth));
                return false;
            }
            final int stdepth = Page.unpack1(superPageData, SO_ST_DEPTH);
            if (stdepth < 0) {
                pw.println("Corrupted size tree depth : " + Integer.toString(stdepth));
                return false;
            }
            result = true;
        } finally {
            if (superPageLatch != null) {
                superPageLatch.release();
            }
        }
        return result;
    }

    /**
     * Checks that a page pointed to from the superblock is readable.
     * @param superPageData superpage data.
     * @param ptrOffset check pointer offset.
     * @param pw to where output error info.
     * @param errorShortMessage errormessage to output if fails.
     * @return if is consistent.
     */
    private boolean checkPointerFromSuperblock(final byte[] superPageData, final int ptrOffset, ReportPrinter pw, final String errorShortMessage) {
        final long ptrPageID = Page.unpack7(superPageData, ptrOffset);
        // 0 means the structure is empty.
        if (ptrPageID == 0) {
            return true;
        }
        boolean result = true;
        final LatchTable.Latch latch = readLatch(ptrPageID);
        final byte[] data = tryReadPageData(ptrPageID, latch, pw, errorShortMessage);
        if (data == null) {
            result = false;
        }
        latch.release();
        return result;
    }

    private boolean checkAllocationPagesStackConsistency(ReportPrinter pw) {
        final long superBlockPageID = getSuperblockPageid();

        byte[] stackPageData;
        LatchTable.Latch superPageLatch = readLatch(superBlockPageID), stackPageLatch;
        byte[] superPageData = findReadOnlyPageData(superBlockPageID, superPageLatch);
        for (long stackPageID = Page.unpack7(superPageData, SO_STACK); stackPageID != 0; superPageLatch = stackPageLatch) {
            stackPageLatch = readLatch(stackPageID);
            superPageLatch.release();
            stackPageData = tryReadPageData(stackPageID, stackPageLatch, pw, "corrupted pointer to next stack admin page, id=" + Long.toHexString(stackPageID));
            if (stackPageData == null) {
                stackPageLatch.release();
                return false;
            }
            final long own = Page.unpack7(stackPageData, STACK_OWNER);
            if (own != superBlockPageID) {
                pw.println("Corrupted stack owner id : " + Long.toHexString(own) + "super id=" + Long.toHexString(superBlockPageID));
                stackPageLatch.release();
                return false;
            }
            final long m = Page.readLong(stackPageData, STACK_MAGIC);
            if (m != MAGIC_STACK) {
                pw.println("allocation admin page corrupted : magic=" + Long.toHexString(m));
                stackPageLatch.release();
                return false;
            }
            stackPageID = Page.unpack7(stackPageData, STACK_NEXT);
        }
        superPageLatch.release();
        return true;
    }

    private boolean checkFreeExtentsQueueConsistency(ReportPrinter pw) {
        final long superBlockPageID = getSuperblockPageid();
        byte[] queuePageData;
        LatchTable.Latch superPageLatch;
        LatchTable.Latch queuePageLatch;

        superPageLatch = readLatch(superBlockPageID);
        byte[] superPageData = findReadOnlyPageData(superBlockPageID, superPageLatch);

        final long headQueuePageID = Page.unpack7(superPageData, SO_QUEUE_HEAD);
        final long tailQueuePageID = Page.unpack7(superPageData, SO_QUEUE_TAIL);
        long lastQueuePageID = 0;
        long currentQueuePageID;

        for (currentQueuePageID = headQueuePageID; currentQueuePageID != 0; superPageLatch = queuePageLatch) {
            queuePageLatch = readLatch(currentQueuePageID);
            superPageLatch.release();
            queuePageData = tryReadPageData(currentQueuePageID, queuePageLatch, pw, "corrupted pointer to queue page, id=" + Long.toHexString(currentQueuePageID));
            if (queuePageData == null) {
                queuePageLatch.release();
                return false;
            }

            if (!checkQueuePageConsistency(queuePageData, currentQueuePageID, pw)) {
                queuePageLatch.release();
                return false;
            }

            lastQueuePageID = currentQueuePageID;
            currentQueuePageID = Page.unpack7(queuePageData, QUEUE_NEXT);
        }

        superPageLatch.release();
        // The walk must end at the superblock's tail; for an empty queue both are 0.
        if (lastQueuePageID != tailQueuePageID) {
            pw.println("last page id=" + Long.toHexString(lastQueuePageID) + " is not equal to tail pageid=" + Long.toHexString(tailQueuePageID));
            return false;
        }
        return true;
    }

    private boolean checkSizeTreeConsistency(ReportPrinter pw) {
        return sizeTree.checkBtreeConsistency(pw);
    }

    private boolean checkBlockTreeConsistency(ReportPrinter pw) {
        return blockTree.checkBtreeConsistency(pw);
    }

    private boolean checkLogicalTreeConsistency(ReportPrinter pw) {
        return TreeSegmentBTree.checkLogicalTreeConsistency(blockTree, sizeTree, pw);
    }

    /**
     * Try to read data from data page, it does not latch, it is callers
     * responsibility to do at least read-latch prior to this call.
     * @param pageid page to read.
     * @param pageLatch latch is it is held
     * @param outputStream output stream
     * @param errorShortMessage errorshortmessage
     * @return data on succes, null if not readable.
     */
    byte[] tryReadPageData(final long pageid, final LatchTable.Latch pageLatch, ReportPrinter outputStream, final String errorShortMessage) {
        byte[] data = null;
        try {
            // Any exception means the page is unreadable, and it goes into the report instead of
            // propagating.
            data = findReadOnlyPageData(pageid, null);
        } catch (Exception e) {
            outputStream.println(errorShortMessage + " page is not readable, pageid=" + Long.toHexString(pageid) + " exception occured : " + e.toString());
            return null;
        }
        return data;
    }

    /**
     * Check validity of numPages, compared to total pages of datafile that contains given pageid.
     * @param pageid page to check.
     * @param numPages number of pages to check.
     * @param pw to where output error info.
     * @return true if valid
     */
    boolean checkNumPages(final long pageid, final int numPages, ReportPrinter pw) {
        final LocalServer server = getServer();
        final DataFile df = server.getDatafileForPage(pageid);
        if (df == null) {
            pw.println("Corrupted segment, cannot find datafile for pageid=" + Long.toHexString(pageid));
            return false;
        }
        final long filePagesNum = df.getNumPages();
        // The count may not be negative or larger than the data file holding pageid.
        if (numPages < 0 || numPages > filePagesNum) {
            pw.println("Corrupted extent, num pages=" + Integer.toString(numPages) + " wrong number of pages in DataFile =" + Long.toString(filePagesNum));
            return false;
        }
        return true;
    }

    private boolean checkQueuePageConsistency(byte[] pageData, long pageid, ReportPrinter pw) {
        try {
            final long own = Page.unpack7(pageData, QUEUE_OWNER);
            if (own != getSuperblockPageid()) {
                pw.println("Page " + Long.toHexString(pageid) + " in extent queue contains incorrect owner");
                return false;
            }
            final long m = Page.readLong(pageData, QUEUE_MAGIC);
            if (m != MAGIC_QUEUE) {
                pw.println("Page " + Long.toHexString(pageid) + " in extent queue contains incorrect magic number");
                return false;
            }
            final int h = Page.readUnsignedShort(pageData, QUEUE_HEAD);
            final int t = Page.readUnsignedShort(pageData, QUEUE_TAIL);
            // Head and tail are bounded by the page size before any entry is read.
            if (h > pageData.length || t > pageData.length) {
                pw.println("Page " + Long.toHexString(pageid) + " in extent queue contains incorrect head or tail in page : " + Integer.toString(h) + " " + Integer.toString(t));
                return false;
            }

            if (h > t) {
                pw.println("Page " + Long.toHexString(pageid) + " in extent queue has head after tail");
                return false;
            }

            for (int i = h; i < t; i = i + FREE_ENTRY_SIZE) {
                final long lsn = Page.readLong(pageData, i);
                final long startPage = Page.unpack7(pageData, i + 8);
                final int numPages = Page.readInt(pageData, i + 15);

                if (!getServer().getLogManager().checkAllocationLSNCorrectness(lsn, isTemporary())) {
                    pw.println("tree segment queue structure corrupted : alloc lsn=" +Long.toHexString(lsn) + " is not valid");
                    return false;
                }
                if (!checkNumPages(startPage, numPages, pw)) {
                    return false;
                }
            }
            if (Page.unpack7(pageData, QUEUE_NEXT) != 0 && t + FREE_ENTRY_SIZE < pageData.length) {
                pw.println("Page " + Long.toHexString(pageid) + " in extent queue has next, but is not full");
                return false;
            }
        } catch (Throwable t) {
            pw.println("tree segment check exception : "+t);
            return false;
        }
        return true;
    }

    /**
     * Reads the superblock and the head page directly instead of using the counter. Only the head
     * page's entries are considered.
     */
    public boolean isQueueEmptyInternal() {
        final long superBlockPageID = getSuperblockPageid();
        LatchTable.Latch superLatch = readLatch(superBlockPageID);
        byte[] superData = findReadOnlyPageData(superBlockPageID,superLatch);
        final long headID =Page.unpack7(superData, SO_QUEUE_HEAD);
        if (headID == 0){
            superLatch.release();
            return true;
        }
        final LatchTable.Latch headLatch = readLatch(headID);
        superLatch.release();
        final byte[] headData = findReadOnlyPageData(headID, headLatch);
        final int head = Page.readUnsignedShort(headData, QUEUE_HEAD);
        final int tail = Page.readUnsignedShort(headData, QUEUE_TAIL);

        headLatch.release();
        if (head >= tail)
            return true;

        return false;
    }

    /* (non-Javadoc)
     * @see com.minetra.kernel.Segment#corruptSegmentSpecificStructures(com.minetra.kernel.TransactionSession, com.minetra.kernel.Segment.SegmentCorruptionType)
     */
    @Override
    void corruptSegmentSpecificStructures(TransactionSession ls, SegmentCorruptionType scType) {
        // Test helper that damages chosen structures for the consistency checker. The changes are
        // not logged and page LSNs are not updated.
        if (scType == SegmentCorruptionType.CORRUPT_NOTHING || scType == SegmentCorruptionType.CORRUPT_EXTERNAL_INDEX) {
            return;
        }
        final LocalServer server = ls.getServer();
        final long superBlockPageID = getSuperblockPageid();

        LatchTable.Latch superPageLatch = writeLatch(superBlockPageID);

        boolean latchReleased = false;

        try {
            final CachedPage superPage = ls.getBufferPool().findWritablePage(server, superBlockPageID);
            final byte[] superPageData = superPage.getDataRef();

            //super blocks corruption
            if (scType == SegmentCorruptionType.CORRUPT_SUPERBLOCK) {
                corruptSuperBlock(superPageData);
            } else if (scType == SegmentCorruptionType.CORRUPT_SUPERBLOCK_MAGIC_NUMBER) {
                Page.writeLong(superPageData, SO_MAGIC, 111);
            } else
            //pointers from superblocks
            if (scType == SegmentCorruptionType.CORRUPT_TREE_SUPER_SUPER_ALLOC_STACK_HEAD) {
                Page.pack7(superPageData, SO_STACK, -1);
            } else if (scType == SegmentCorruptionType.CORRUPT_TREE_SUPER_QUEUE_HEAD) {
                Page.pack7(superPageData, SO_QUEUE_HEAD, -1);
            } else if (scType == SegmentCorruptionType.CORRUPT_TREE_SUPER_QUEUE_TAIL) {
                Page.pack7(superPageData, SO_QUEUE_TAIL, -1);
            } else if (scType == SegmentCorruptionType.CORRUPT_TREE_SUPER_BLOCK_TREE) {
                Page.pack7(superPageData, SO_BT_ROOT, -1);
            } else if (scType == SegmentCorruptionType.CORRUPT_TREE_SUPER_SIZE_TREE) {
                Page.pack7(superPageData, SO_ST_ROOT, -1);
            } else

            //stack corruptions
            if (scType == SegmentCorruptionType.CORRUPT_TREE_STACK_OWNER) {
                corruptStackOrQueueStructure(superPageData, scType, SO_STACK, ls, server);
            } else if (scType == SegmentCorruptionType.CORRUPT_TREE_STACK_MAGIC) {
                corruptStackOrQueueStructure(superPageData, scType, SO_STACK, ls, server);
            } else if (scType == SegmentCorruptionType.CORRUPT_TREE_STACK_NEXT) {
                corruptStackOrQueueStructure(superPageData, scType, SO_STACK, ls, server);
            } else
            //queue corruptions
            if (scType == SegmentCorruptionType.CORRUPT_TREE_QUEUE_OWNER) {
                corruptStackOrQueueStructure(superPageData, scType, SO_QUEUE_HEAD, ls, server);
            } else if (scType == SegmentCorruptionType.CORRUPT_TREE_QUEUE_MAGIC) {
                corruptStackOrQueueStructure(superPageData, scType, SO_QUEUE_HEAD, ls, server);
            } else if (scType == SegmentCorruptionType.CORRUPT_TREE_QUEUE_NEXT) {
                corruptStackOrQueueStructure(superPageData, scType, SO_QUEUE_HEAD, ls, server);
            } else if (scType == SegmentCorruptionType.CORRUPT_TREE_QUEUE_HEAD_IN_PAGE) {
                corruptStackOrQueueStructure(superPageData, scType, SO_QUEUE_HEAD, ls, server);
            } else if (scType == SegmentCorruptionType.CORRUPT_TREE_QUEUE_TAIL_IN_PAGE) {
                corruptStackOrQueueStructure(superPageData, scType, SO_QUEUE_HEAD, ls, server);
            } else

            //btree corruption
            if (scType == SegmentCorruptionType.CORRUPT_TREE_SIZE_TREE_LEAF_PAGE_NUM_PAGES) {
                sizeTree.corruptRandomLeafPage(superPageData, scType);
            } else if (scType == SegmentCorruptionType.CORRUPT_TREE_SIZE_TREE_LEAF_PAGE_FIRST_PAGE_POINTER) {
                sizeTree.corruptRandomLeafPage(superPageData, scType);
            } else if (scType == SegmentCorruptionType.CORRUPT_TREE_SIZE_TREE_INTERNAL_PAGE_LINK) {
                sizeTree.corruptRandomInternalPage(superPageData, scType);
            } else
            //leaks
            if (scType == SegmentCorruptionType.LEAK_FREE_PAGE) {
                // The latch is dropped before allocating from this same segment. latchReleased
                // keeps the finally block from releasing it a second time.
                superPageLatch.release();//to allow other session to do operations on segment
                latchReleased = true;
                allocateExtent(ls, 1, 1); //allocate 1 page that is never released, leaking it
            } else {
                throw new MinetraException(2, "Unknown corruption type given for tree segment");
            }
        } finally {
            if (!latchReleased) {
                superPageLatch.release();
            }
        }
    }

    /**
     * Corrupts the first page of the allocation stack or of the queue according to the corruption type.
     * @param superPageData page data to modify
     * @param scType chosen corruption type
     * @param corruptedStructPtr offset in the superblock of the pointer to the page to corrupt
     * @param ls localsession
     * @param server localserver
     */
    private void corruptStackOrQueueStructure(byte[] superPageData, SegmentCorruptionType scType, int corruptedStructPtr, TransactionSession ls, LocalServer server) {
        final long stackQueuePageID = Page.unpack7(superPageData, corruptedStructPtr);
        if (stackQueuePageID == 0) {
            throw new MinetraException(2, "cannot corrupt not existing stack admin page");
        }
        final LatchTable.Latch stackQueuePageLatch = writeLatch(stackQueuePageID);

        try {
            final CachedPage stackQueuePage = ls.getBufferPool().findWritablePage(server, stackQueuePageID);
            final byte[] stackQueuePageData = stackQueuePage.getDataRef();

            if (scType == SegmentCorruptionType.CORRUPT_TREE_STACK_OWNER) {
                Page.pack7(stackQueuePageData, STACK_OWNER, -1);
            } else if (scType == SegmentCorruptionType.CORRUPT_TREE_STACK_MAGIC) {
                Page.writeLong(stackQueuePageData, STACK_MAGIC, -1);
            } else if (scType == SegmentCorruptionType.CORRUPT_TREE_STACK_NEXT) {
                Page.pack7(stackQueuePageData, STACK_NEXT, -1);
            } else

            if (scType == SegmentCorruptionType.CORRUPT_TREE_QUEUE_OWNER) {
                Page.pack7(stackQueuePageData, QUEUE_OWNER, -1);
            } else if (scType == SegmentCorruptionType.CORRUPT_TREE_QUEUE_MAGIC) {
                Page.writeLong(stackQueuePageData, QUEUE_MAGIC, -1);
            } else if (scType == SegmentCorruptionType.CORRUPT_TREE_QUEUE_NEXT) {
                Page.pack7(stackQueuePageData, QUEUE_NEXT, -1);
            } else if (scType == SegmentCorruptionType.CORRUPT_TREE_QUEUE_HEAD_IN_PAGE) {
                Page.writeShort(stackQueuePageData, QUEUE_HEAD, -1);
            } else if (scType == SegmentCorruptionType.CORRUPT_TREE_QUEUE_TAIL_IN_PAGE) {
                Page.writeShort(stackQueuePageData, QUEUE_TAIL, -1);
            }
        } finally {
            stackQueuePageLatch.release();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //                    Synchronization of queue length attribute
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Add to queue deallocation length, parameter tells if it increasing/decreasing
     * @param toIncrease true to increase, false to decrease
     */
    private void decreaseAddQueueValue(boolean toIncrease) {
        // Initializes first, so the counter never moves away from the -1 sentinel.
        initializeQueueLengthIfNecessary();
        assert deallocationsValue.get() != -1;
        if (toIncrease) {
            deallocationsValue.incrementAndGet();
        } else {
            deallocationsValue.decrementAndGet();
        }
    }

    /**
     * Checks queue length, compares to DEALLOC_THREDSHOLD.
     * @return if is below the treshold value.
     */
    private boolean checkQueueLength() {
        initializeQueueLengthIfNecessary();
        assert deallocationsValue.get() != -1;
        // Example: with 19 live entries this returns true and a session skips cleaning; at 20 the
        // session cleans.
        if (deallocationsValue.get() < DEALLOC_THREDSHOLD) {
            return true;
        }
        return false;
    }

    /**
     * Counts length of queue and sets it to the attribute value if not initialized.
     */
    public void initializeQueueLengthIfNecessary() {
        if (deallocationsValue.get() != -1) {
            return;
        }
        // Double-checked under the counter's own monitor, so only one thread walks the queue and a
        // racing caller returns after the walk completes.
        synchronized (deallocationsValue) {
            if (deallocationsValue.get() != -1) {
                return;
            }
            final long superBlockPageID = getSuperblockPageid();
            byte[] queuePageData, superPageData;
            LatchTable.Latch superPageLatch, queuePageLatch;
            int num =0;
            superPageLatch = readLatch(superBlockPageID);
            superPageData = findReadOnlyPageData(superBlockPageID, superPageLatch);
            for (long queuePageID = Page.unpack7(superPageData, SO_QUEUE_HEAD); queuePageID != 0; superPageLatch = queuePageLatch) {
                queuePageLatch = readLatch(queuePageID);
                superPageLatch.release();

                queuePageData = findReadOnlyPageData(queuePageID, queuePageLatch);

                final int h = Page.readUnsignedShort(queuePageData, QUEUE_HEAD);
                final int t = Page.readUnsignedShort(queuePageData, QUEUE_TAIL);
                // Counts every entry between head and tail, including zero-count ones left by
                // undone releases.
                for (int i = h; i < t; i = i + FREE_ENTRY_SIZE) {
                    num++;
                }
                queuePageID = Page.unpack7(queuePageData, QUEUE_NEXT);
            }
            deallocationsValue.set(num);
            superPageLatch.release();
        }
    }

    /**
     * Sets cleaningPermitted to the value, synchronizes on cleaningPermittedSynchObject.
     * @param value value to set.
     */
    void setAllowCleaning(boolean value) {
        // Blocks while cleanQueue runs, since both use cleaningPermittedSynchObject.
        synchronized (cleaningPermittedSynchObject) {
            cleaningPermitted = value;
        }
    }

    /**
     * Sets cleaningPermitted to whether the segment state is READ_WRITE, synchronizes on cleaningPermittedSynchObject.
     * @return true if allowed
     */
    boolean resetAllowCleaning() {
        synchronized (cleaningPermittedSynchObject) {
            cleaningPermitted = getState() == MinetraSegmentIf.SegmentState.READ_WRITE;
            return cleaningPermitted;
        }
    }

    /**
     * Is queue currently empty, based on deallocationsValue.
     * @return if queue is empty
     */
    boolean isQueueEmpty() {
        initializeQueueLengthIfNecessary();
        // Counter-based: zero or a negative count means empty.
        if (deallocationsValue.get() <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets deallocationsValue to -1, so it is counted again when needed.
     */
    void resetQueueLength() {
        // The next reader recounts by walking the queue.
        deallocationsValue.set(-1);
    }

}
