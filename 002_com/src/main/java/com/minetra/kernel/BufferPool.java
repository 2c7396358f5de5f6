package com.minetra.kernel;

import com.minetra.core.Loggers;
import com.minetra.error.MinetraException;

import java.util.Collection;

import org.slf4j.Logger;

/**
 * <p> This class represents a big list of pages, in essence the cache
 * in which we do all our heavy lifting. </p>
 *
 */
public final class BufferPool {

    /**
     * Shared core logger; the flusher thread reports its failures and interrupts here.
     */
    private static final Logger LOGGER = Loggers.getCoreLogger();

    /**
     * The server instance we belong to.
     */
    private final Server server;

    /**
     * The PageCache that handles page allocation and eviction policy of this
     * BufferPool.
     */
    private final PageCache pageCache;

    /**
     * The size of the hash table that is used to find Pages that are in the
     * buffer pool.
     */
    private int hashTableSize;

    /**
     * A hash table to find Pages already in the buffer pool
     * the next field of the Page is used as
     * the list link.
     */
    private CachedPage[] hashmap;

    /**
     * The head the dirty queue.
     */
    private CachedPage dirtyHead;

    /**
     * The tail the dirty queue.
     */
    private CachedPage dirtyTail;

    /**
     * Pages in the buffer pool which are queued for flushing to disk.
     */
    private final FlushQueue flushQueue = new FlushQueue();

    /**
     * The flag indicating that disk writes currently are suspended.
     */
    private boolean suspended;

    /**
     * This thread flushes dirty pages to disk.
     */
    private Flusher flusher;

    /**
     * Statistics counters are plain longs and are also incremented outside the pageCache lock.
     */
    @Statistic(name = "cache pages loaded", order = 0)
    private long statCachePagesLoaded;

    @Statistic(name = "cache pages created", order = 1)
    private long statCachePagesCreated;

    @Statistic(name = "cache pages copied", order = 2)
    private long statCachePagesCopied;

    /**
     * The thread that flushes pages to disk.
     */
    private final class Flusher implements Runnable {

        private final LocalServer localServer;

        private final Thread thread;

        Flusher(LocalServer ls) {
            localServer = ls;
            thread = ls.createThread(this, "buffer flusher");
        }

        void start() {
            thread.start();
        }

        @Override
        public void run() {
            // The loop ends only when waitFirst returns null (queue terminated), on interrupt, or
            // on an unchecked throwable.
            try {
                for (;;) {
                    CachedPage pageImpl = flushQueue.waitFirst();
                    if (pageImpl == null) {
                        break;
                    }
                    pageImpl.writeToDisk(localServer);
                }
            } catch (InterruptedException e) {
                LOGGER.warn("Flusher interrupted", e);
            } catch (RuntimeException rte) {
                LOGGER.error("RuntimeException in flusher", rte);
                throw rte;
            } catch (Error err) {
                LOGGER.error("Error in flusher", err);
                throw err;
            } finally {
                // The queue is always terminated and waiters on pageCache woken, even after an
                // error. Threads blocked in waitForPageFlush or waitForSystemRedoLSN then see
                // isTerminated and throw instead of waiting forever.
                try {
                    terminate();
                    synchronized (pageCache) {
                        pageCache.notifyAll();
                    }
                }
                catch (Throwable t) {
                    LOGGER.warn("Exception in flusher cleanup", t);
                }
            }
        }

        private boolean hasNoUnlatchedPages() {
            return flushQueue.hasNoUnlatchedPages(localServer);
        }

        /**
         * Terminate the flusher.
         */
        void terminate() {
            flushQueue.terminate();
        }

        /**
         * Has the flusher stopped?
         *
         * @return true if the flusher thread is no longer alive or its
         * queue has been terminated
         */
        boolean isTerminated() {
            // Either condition counts as stopped: a thread that died without terminating its queue
            // can no longer empty it.
            return !thread.isAlive() || flushQueue.isTerminated();
        }

        /**
         * Wait until the flusher thread has ended. Interrupts do not stop
         * the wait; the interrupt status is restored afterwards.
         */
        void join() {
            boolean interrupted = false;
            // Retries join after each interrupt so the caller never returns while the flusher
            // still runs.
            for (;;) {
                try {
                    thread.join();
                    break;
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    BufferPool(Server server, PageCache pageCache) {
        this.server = server;
        this.pageCache = pageCache;
    }

    void initialize(int pageSize) {
        pageCache.initialize(pageSize);
        // One bucket per cache page, so a full cache averages about one page per chain. initialize
        // must run before any lookup, since hash divides by this size.
        hashTableSize = pageCache.getCachePages();
        hashmap = new CachedPage[hashTableSize];
    }

    /**
     * Start the flusher thread.
     *
     * @param localServer the server
     */
    void startFlusher(LocalServer localServer) {
        flusher = new Flusher(localServer);
        flusher.start();
    }

    /**
     * Stop the flusher. Flush all remaining data, then remove all pages.
     */
    void terminateFlusher() {
        // Flushing must happen while the flusher is still alive; waitForSystemRedoLSN throws once
        // the flusher is terminated.
        flushAllDirtyPages();

        if (flusher != null) {
            flusher.terminate();
            flusher.join();
            // Wakes threads still waiting on pageCache so they observe the terminated flusher.
            synchronized (pageCache) {
                pageCache.notifyAll();
            }
        }

        assert(dirtyHead == null);
        assert(dirtyTail == null);

        removeAllPages();
    }

    /**
     * Stop the flusher. Don't flush any remaining data.
     */
    void haltFlusher() {
        // Does not join the flusher, and any dirty pages are dropped without being written.
        if (flusher != null) {
            flusher.terminate();
        }
        removeAllPages();
    }

    private int getPageSize() {
        return server.getPageSize();
    }

    public Server getServer() {
        return server;
    }

    int getCachePages() {
        return pageCache.getCachePages();
    }

    /**
     * See if the pageCache is locked by the current thread.
     *
     */
    boolean isLocked() {
        return Thread.holdsLock(pageCache);
    }

    private int hash(long pageid) {
        // Clearing the sign bit keeps the remainder non-negative. For example, pageid -1 becomes
        // Long.MAX_VALUE, and with 1000 buckets it hashes to 807. Pageid 2050 hashes to 50.
        return (int) ((pageid & Long.MAX_VALUE) % hashTableSize);
    }

    private CachedPage findLoadedPage(long pageid, int hash) {
        // Walks the bucket chain comparing ids; returns null when no page with this id is hashed.
        for (CachedPage p = hashmap[hash]; p != null;
             p = p.getNextInBPHash()) {
            if (p.getPageId() == pageid) {
                return p;
            }
        }
        return null;
    }

    /**
     * Add a page at the head of this hash bucket.
     */
    private void addPageToHashMap(long pageid, CachedPage pageImpl, int hash) {
        // Callers must hold the lock and ensure the id is absent; a duplicate would shadow the
        // older entry.
        assert(Thread.holdsLock(pageCache));
        assert(findLoadedPage(pageid, hash) == null);
        pageImpl.setNextInBPHash(hashmap[hash]);
        hashmap[hash] = pageImpl;
    }

    void removePageFromHashMap(CachedPage pageImpl) {
        assert(Thread.holdsLock(pageCache));
        long id = pageImpl.getPageId();
        int hash = hash(id);
        CachedPage p = null;

        // Matches by identity, not by id; if the page is not in the chain nothing changes. The
        // removed page's link is cleared so it no longer points into the chain.
        for (CachedPage q = hashmap[hash], r; q != null; q = r) {
            r = q.getNextInBPHash();
            if (q == pageImpl) {
                if (p == null) {
                    hashmap[hash] = r;
                } else {
                    p.setNextInBPHash(r);
                }
                q.setNextInBPHash(null);
                break;
            }
            p = q;
        }
    }

    /**
     * Wait for pages to be flushed.
     *
     * @return true if this thread waited for a notification,
     * false if the flusher is idle or this thread was interrupted.
     */
    private boolean waitForPageFlush() {
        // Returns without waiting when nothing is left to flush, so callers looping on this method
        // cannot block forever.
        if (flusher == null || flusher.hasNoUnlatchedPages()) {
            return false;
        }
        if (flusher.isTerminated()) {
            throw new MinetraException(2, "buffer flusher terminated");
        }
        try {
            // Must be called with the pageCache monitor held; wait releases it until a notifyAll
            // on pageCache.
            pageCache.wait();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return true;
    }

    /**
     * Ensure that pages are clocked out of the buffer pool when we run low.
     */
    private void maybeDiscardPages() {
        synchronized (pageCache) {
            while (pageCache.maybeDiscardPages()) {
                // Stops when writes are suspended, because flushes cannot complete then and
                // waiting could hang. Also stops when no wait took place.
                if (suspended || !waitForPageFlush()) {
                    break;
                }
            }
        }
    }

    /**
     * Add a page to the dirty queue, ordered by redo LSN.
     *
     * @param pageImpl the dirty page
     */
    private void addToDirtyQueue(CachedPage pageImpl) {
        // The queue is sorted by ascending redo LSN, with the head oldest. A redo LSN of 0 means
        // "not dirty", so it is never queued.
        assert(Thread.holdsLock(pageCache));
        long redoLSN = pageImpl.getRedoLSN();
        assert(redoLSN != 0);
        if (dirtyTail == null) {
            dirtyHead = pageImpl;
            dirtyTail = pageImpl;
        }
        else {
            // Usually LSNs grow and the page is appended. Otherwise walk back from the tail. For
            // example, inserting 25 into 10,20,30 stops at 20 and links between 20 and 30.
            // Inserting 5 reaches the head and becomes the new head. Equal LSNs go after existing
            // ones.
            if (dirtyTail.getRedoLSN() > redoLSN) {
                CachedPage r = dirtyTail, q;
                do {
                    q = r;
                    r = q.getPrevInDirtyQueue();
                } while (r != null && r.getRedoLSN() > redoLSN);
                pageImpl.setPrevInDirtyQueue(r);
                pageImpl.setNextInDirtyQueue(q);
                q.setPrevInDirtyQueue(pageImpl);
                if (r == null) {
                    assert(dirtyHead == q);
                    dirtyHead = pageImpl;
                }
                else {
                    r.setNextInDirtyQueue(pageImpl);
                }
            }
            else {
                pageImpl.setPrevInDirtyQueue(dirtyTail);
                dirtyTail.setNextInDirtyQueue(pageImpl);
                dirtyTail = pageImpl;
            }
        }
    }

    /**
     * Remove a page from the dirty queue.
     *
     * @param pageImpl the dirty page
     */
    private void removeFromDirtyQueue(CachedPage pageImpl) {
        // The page must currently be in the dirty queue. Its own links are cleared afterwards.
        assert(Thread.holdsLock(pageCache));

        CachedPage prev = pageImpl.getPrevInDirtyQueue();
        CachedPage next = pageImpl.getNextInDirtyQueue();

        pageImpl.setPrevInDirtyQueue(null);
        pageImpl.setNextInDirtyQueue(null);

        if (prev == null) {
            assert(dirtyHead == pageImpl);
            dirtyHead = next;
        }
        else {
            prev.setNextInDirtyQueue(next);
        }

        if (next == null) {
            assert(dirtyTail == pageImpl);
            dirtyTail = prev;
        }
        else {
            next.setPrevInDirtyQueue(prev);
        }
    }

    /**
     * newpage takes oldpage's exact position. Order stays sorted only if callers first give
     * newpage oldpage's redo LSN.
     */
    private void replaceInDirtyQueue(CachedPage oldpage, CachedPage newpage) {
        assert(Thread.holdsLock(pageCache));

        CachedPage prev = oldpage.getPrevInDirtyQueue();
        CachedPage next = oldpage.getNextInDirtyQueue();

        oldpage.setPrevInDirtyQueue(null);
        oldpage.setNextInDirtyQueue(null);

        newpage.setPrevInDirtyQueue(prev);
        newpage.setNextInDirtyQueue(next);

        if (prev == null) {
            assert(dirtyHead == oldpage);
            dirtyHead = newpage;
        }
        else {
            prev.setNextInDirtyQueue(newpage);
        }

        if (next == null) {
            assert(dirtyTail == oldpage);
            dirtyTail = newpage;
        }
        else {
            next.setPrevInDirtyQueue(newpage);
        }
    }

    /**
     * Enqueue all old buffers for a write.  This method is used to force
     * buffers older than a particular age to disk.
     *
     * @param limit the age limit
     */
    void setAgeLimit(long limit) {
        synchronized (pageCache) {
            // Because the queue is sorted, the scan stops at the first page not older than limit.
            // Session-private writable pages and pages already queued are skipped.
            for (CachedPage p = dirtyHead;
                 p != null && p.getRedoLSN() < limit;
                 p = p.getNextInDirtyQueue()) {
                if (!p.getInFlushQueue() && !p.isSessionPrivateWritable()) {
                    addToFlushQueue(p);
                }
            }
        }
    }

    /**
     * Find a page in the buffer pool without loading it.
     *
     * @param pageid the page identifier
     * @return the page, or null if it is not in the buffer pool
     */
    CachedPage findReadOnlyPageIfPresent(long pageid) {
        // Lookup only; nothing is loaded or added.
        return findLoadedPage(pageid, hash(pageid));
    }

    /**
     * Find a page in the buffer pool.  This is the stock-standard method
     * of finding a loaded page.  If the page is not in the cache, then we
     * will wait for the page to be read from disk or created.
     *
     * @param localServer which server is requesting a read-only page
     * @param pageid the page identifier
     * @return the page, in read-only mode
     */
    public CachedPage findReadOnlyPage(LocalServer localServer, long pageid) {
        CachedPage pageImpl;
        int hash = hash(pageid);
        // Unlocked fast path; createLoadablePage repeats the lookup under the lock before
        // inserting.
        if ((pageImpl = findLoadedPage(pageid, hash)) == null) {
            pageImpl = createLoadablePage(pageid, hash);
        }
        // Blocks until the page content is valid, whether this thread or another created the
        // entry.
        pageImpl.waitUntilValid(localServer);
        return pageImpl;
    }

    /**
     * Find data in the buffer pool, which will be loaded from disk by a
     * subsequent method call.
     *
     * @param pageid the page identifier
     * @param hash the hash of the page
     * @return the page
     */
    private CachedPage createLoadablePage(long pageid, int hash) {
        CachedPage pageImpl;
        // Allocated before taking the lock to keep the lock short. If another thread hashed the
        // same id meanwhile, its page is used and this one is dropped.
        CachedPage extra = CachedPage.createLoadable(pageid, getPageSize(), this);
        synchronized (pageCache) {
            if ((pageImpl = findLoadedPage(pageid, hash)) == null) {
                pageImpl = extra;
                addPageToHashMap(pageid, pageImpl, hash);
                pageCache.putPageInRing(pageImpl);
            }
        }
        statCachePagesLoaded++;
        // Called after the lock is released; maybeDiscardPages takes the lock itself.
        maybeDiscardPages();
        return pageImpl;
    }

    private CachedPage createPrivatePage(long pageid, Page page) {
        CachedPage newpage;
        // The page is allocated outside the synchronized block.
        if (page == null) {
            newpage = CachedPage.createEmpty(pageid, getPageSize(), this);
        }
        else {
            newpage = CachedPage.createSessionPrivateWritable(pageid,
                getPageSize(), this, page);
        }
        // Private pages go into the ring but never into the hash map, so lookups by id do not find
        // them.
        synchronized (pageCache) {
            // Only copies of pages in non-temporary segments wait out a suspension; empty pages do
            // not.
            if (page != null && !page.getSegment().isTemporary()) {
                checkSuspension();
            }
            pageCache.putPageInRing(newpage);
        }
        maybeDiscardPages();
        return newpage;
    }

    CachedPage createNewSessionPrivatePage(long pageid, Page page) {
        CachedPage newpage;
        newpage = createPrivatePage(pageid, page);
        statCachePagesCreated++;
        return newpage;
    }

    /**
     * Create a new session-private page and copy the data of an existing
     * page to it.
     *
     * @param pageid the page identifier
     * @param oldpage the existing page
     * @param page the page in the buffer pool, if any
     * @return the new page, in session-private writable mode
     */
    public CachedPage createSessionPrivatePage(long pageid, CachedPage oldpage,
                                             Page page) {
        CachedPage newpage;
        newpage = createPrivatePage(pageid, page);
        statCachePagesCopied++;
        byte[] olddata = oldpage.getDataRef();
        byte[] newdata = newpage.getDataRef();
        // the first bytes of the page data are not copied
        int skip = 19;
        System.arraycopy(olddata, skip, newdata, skip, olddata.length - skip);
        return newpage;
    }

    private void setCurrentRedoLSN(LocalServer localServer, CachedPage pageImpl,
                                   long redoLSN) {
        assert(Thread.holdsLock(pageCache));
        // A redoLSN of 0 means "take the log manager's next LSN".
        pageImpl.setRedoLSN
            (redoLSN == 0 ? localServer.getLogManager().getNextLSN() : redoLSN);
        addToDirtyQueue(pageImpl);
    }

    /**
     * Find a page in the buffer pool on which we will write.  The page is
     * loaded if needed, marked dirty, and written to disk at some
     * later point.
     *
     * @param localServer which server is requesting a writable page
     * @param pageid the page identifier
     * @param redoLSN the redo LSN of the update
     * @return the writable page
     */
    public CachedPage findWritablePage(LocalServer localServer, long pageid,
                                     long redoLSN) {
        CachedPage pageImpl;
        Segment segment = localServer.getSegmentForFileid
            (Server.getFileNumber(pageid));
        segment.checkWritable(true);
        boolean temporary = segment.isTemporary();
        int hash = hash(pageid);
        boolean added = false;
        synchronized (pageCache) {
            // Writes to non-temporary segments wait out a suspension before any page is dirtied.
            if (!temporary) {
                checkSuspension();
            }
            pageImpl = findLoadedPage(pageid, hash);
            if (pageImpl == null) {
                pageImpl = CachedPage.createLoadable(pageid, getPageSize(), this);
                statCachePagesLoaded++;
                addPageToHashMap(pageid, pageImpl, hash);
                pageCache.putPageInRing(pageImpl);
                added = true;
            }
            else if (pageCache.makeActiveIfInWash(pageImpl)) {
                added = true;
            }
            pageImpl.makeDirty(true);
            // Only the first dirtying sets the redo LSN. A page that is already dirty keeps its
            // older LSN and its place in the dirty queue.
            if (pageImpl.getRedoLSN() == 0) {
                setCurrentRedoLSN(localServer, pageImpl, redoLSN);
            }
        }
        if (added) {
            maybeDiscardPages();
        }
        // Loading is awaited outside the lock so other threads are not blocked on disk reads.
        pageImpl.waitUntilValid(localServer);
        return pageImpl;
    }

    public CachedPage findWritablePage(LocalServer localServer, long pageid) {
        return findWritablePage(localServer, pageid, 0L);
    }

    /**
     * Clean up from removal of the page: remove it from the hashmap and
     * clear its dirty flag.
     *
     * @param oldpage the old page
     * @param force clean up the page in the page cache even if its page
     * list is not empty
     * @return the old redo LSN
     */
    private long cleanupOldPage(CachedPage oldpage, boolean force) {
        // Returns 0 when the page was not dirty. The caller still owns any dirty queue links of
        // the page.
        assert(Thread.holdsLock(pageCache));
        assert(!oldpage.isSessionPrivateWritable())
                : "segment id: " + oldpage.getSession()
                .getSegmentRef(oldpage.getPageId()).getId()
                + " pageid: " + oldpage.getPageId();

        removePageFromHashMap(oldpage);
        long oldRedoLSN = oldpage.clearDirtyFlag();
        // Without force, the page stays in the cache while its page list is non-empty.
        if (oldpage.pageListIsEmpty() || force) {
            pageCache.cleanupOldUnusedPage(oldpage);
        }
        return oldRedoLSN;
    }

    /**
     * Create a new page in the buffer pool.  If a page with the same
     * pageid is already in the buffer pool, it is replaced by the new
     * page, which takes over its place in the dirty queue.
     *
     * @param localServer which server is creating a page
     * @param pageid the page identifier
     * @param logRedoLSN the redo LSN to use, or 0 for the next LSN
     * @param update passed on to makeDirty of the new page
     * @return the writable page
     */
    private CachedPage createNewPage(LocalServer localServer, long pageid,
                                   long logRedoLSN, boolean update) {
        // Allocate the page first, then look up an existing page with the
        // same id under the lock and replace it.

        CachedPage pageImpl = CachedPage.createEmpty(pageid, getPageSize(), this);
        // Allocation happens before locking; the lock covers only the lookup and the replacement.
        statCachePagesCreated++;
        pageImpl.makeDirty(update);

        Segment segment = localServer.getSegmentForFileid
            (Server.getFileNumber(pageid));
        boolean temporary = segment.isTemporary();
        int hash = hash(pageid);

        synchronized (pageCache) {
            if (!temporary) {
                checkSuspension();
            }
            CachedPage oldpage = findLoadedPage(pageid, hash);
            // If the old page was dirty, the new page inherits its redo LSN and queue position.
            // The system redo LSN then still covers the old page's unflushed changes.
            if (oldpage != null) {
                long oldRedoLSN = cleanupOldPage(oldpage, false);
                if (oldRedoLSN != 0) {
                    pageImpl.setRedoLSN(oldRedoLSN);
                    replaceInDirtyQueue(oldpage, pageImpl);
                }
                else {
                    setCurrentRedoLSN(localServer, pageImpl, logRedoLSN);
                }
            }
            else {
                setCurrentRedoLSN(localServer, pageImpl, logRedoLSN);
            }
            // Hashed only after the old page was removed, so the no-duplicate rule of
            // addPageToHashMap holds.
            addPageToHashMap(pageid, pageImpl, hash);
            pageCache.putPageInRing(pageImpl);
        }
        maybeDiscardPages();
        return pageImpl;
    }

    public CachedPage createNewPage(LocalServer localServer, long pageid,
                                  long redoLSN) {
        return createNewPage(localServer, pageid, redoLSN, false);
    }

    CachedPage createNewPage(LocalServer localServer, long pageid, boolean update) {
        return createNewPage(localServer, pageid, 0L, update);
    }

    CachedPage createNewPage(LocalServer localServer, long pageid) {
        return createNewPage(localServer, pageid, 0L);
    }

    /**
     * Remove a privateCopy of the page, first from the sessionPrivate list
     * and then from the buffer pool LRU ring.
     *
     * @param session the current session
     * @param pageImpl the page to remove
     */
    void removeSessionPrivatePageFromRing(Session session, CachedPage pageImpl) {
        pageCache.removeSessionPrivatePageFromRing(session, pageImpl);
    }

    /**
     * Add a session private page to the dirty queue.
     *
     * @param session the current session
     * @param pageImpl the newly updated page
     */
    public void addSessionPrivatePageToDirtyQueue(TransactionSession session,
                                                  CachedPage pageImpl,
                                                  long systemRedoLSN) {
        synchronized (pageCache) {
            // systemRedoLSN 0 takes the next LSN. The page must not already be in the dirty queue.
            setCurrentRedoLSN(session.getServer(), pageImpl, systemRedoLSN);
        }
    }

    /**
     * Allow a page that has been flushed to be used.  If an old page with
     * the same id is dirty, the new page takes over its place in the
     * dirty queue.
     *
     * @param session the active session
     * @param pageid the page identifier
     * @param newpage the page to use
     * @param hasUndoRecord if true, transaction has undo record for the page
     */
    public void useFlushedPage(TransactionSession session, long pageid,
                               CachedPage newpage, boolean hasUndoRecord) {
        int hash = hash(pageid);
        synchronized (pageCache) {
            newpage.makeShared(hasUndoRecord);

            CachedPage oldpage = findLoadedPage(pageid, hash);
            if (oldpage != null) {
                long oldRedoLSN = cleanupOldPage(oldpage, false);
                if (oldRedoLSN != 0) {
                    // newpage may already be queued with its own LSN. It is unlinked first so it
                    // is never in the queue twice, then it takes over the old page's older LSN and
                    // position.
                    if (newpage.getRedoLSN() != 0) {
                        removeFromDirtyQueue(newpage);
                    }
                    newpage.setRedoLSN(oldRedoLSN);
                    replaceInDirtyQueue(oldpage, newpage);
                }
            }
            addPageToHashMap(pageid, newpage, hash);
            // A page still marked as in the flush queue is taken out of the session's flush set.
            if (newpage.getInFlushQueue()) {
                session.removeFromFlushSet(newpage);
            }
            pageCache.adjustAgeOfFlushedPage(newpage);
        }
    }

    /**
     * Continue using a private, writable page in the buffer pool as the
     * read-only shared page with the same ID.  If a different page has
     * been loaded, clean it and use the new one.
     *
     * @param pageid the page identifier
     * @param newpage the page to use
     */
    void usePrivatePageInCache(long pageid, CachedPage newpage) {
        int hash = hash(pageid);
        synchronized (pageCache) {
            CachedPage oldpage = findLoadedPage(pageid, hash);
            if (oldpage != null) {
                removePageFromHashMap(oldpage);
                // The replaced page is released only if nothing still references it.
                pageCache.removeIfUnreferenced(oldpage);
            }
            // a stale page is not hashed
            if (!newpage.isStale()) {
                addPageToHashMap(pageid, newpage, hash);
            }
        }
    }

    /**
     * Called when flushing a page is done.  If the page was written, its
     * dirty flag is cleared and it is removed from the dirty queue.
     *
     * @param pageImpl the flushed page
     * @param written whether the page was actually written
     */
    void notifyDiskFlushDone(CachedPage pageImpl, boolean written) {
        synchronized(pageCache) {
            if (written) {
                // clearDirtyFlag returns the page's redo LSN. Nonzero means it was dirty, and
                // therefore in the dirty queue.
                long redoLSN = pageImpl.clearDirtyFlag();
                if (redoLSN != 0) {
                    removeFromDirtyQueue(pageImpl);
                }
            }

            // Always leaves the flush queue, whether or not it was written.
            flushQueue.remove(pageImpl);

            pageCache.notifyDiskFlushDone(pageImpl);
        }
    }

    /**
     * Return the redo LSN for the page with the oldest modifications,
     * or Long.MAX_VALUE if there are no dirty pages.
     */
    long getSystemRedoLSN() {
        synchronized(pageCache) {
            if (dirtyHead == null) {
                // Long.MAX_VALUE means no dirty page limits the redo point.
                return Long.MAX_VALUE;
            }
            else {
                return dirtyHead.getRedoLSN();
            }
        }
    }

    /**
     * Force removal of the page from the system. If this page
     * has been dirtied, it will not be written to disk.
     */
    private void removePage(CachedPage pageImpl) {
        // force releases the page even if its page list is not empty. Dirty content is discarded,
        // not written.
        long redoLSN = cleanupOldPage(pageImpl, true);
        if (redoLSN != 0) {
            removeFromDirtyQueue(pageImpl);
        }
    }

    /**
     * Drop all the pages in the bufferpool for a particular fileid.
     *
     * @param fileid fileid of the file
     */
    void removeAllPagesForFileid(int fileid) {
        synchronized (pageCache) {
            // The page cache may hold pages of other buffer pools, so each page is checked for
            // this pool.
            for (CachedPage p : pageCache.getPageImplIterator()) {
                if (p.getBufferPool() == this &&
                    Server.getFileNumber(p.getPageId()) == fileid) {
                    removePage(p);
                }
            }
            while (waitForPageFlush());
        }
    }

    /**
     * Remove a collection of pages from the buffer pool.
     *
     * @param pages a Collection of Long objects
     */
    public void removePages(Collection<Long> pages) {
        synchronized (pageCache) {
            for (CachedPage p : pageCache.getPageImplIterator()) {
                // Membership test on boxed Long ids. This variant does not wait for in-flight
                // flushes.
                if (p.getBufferPool() == this && pages.contains(p.getPageId())) {
                    removePage(p);
                }
            }
        }
    }

    /**
     * Remove the pages in the buffer pool that belong to the segment of
     * the given SegmentBase object.
     */
    public void removePages(SegmentBase segmRef) {
        Session session = segmRef.getSession();
        String id = segmRef.getId();
        synchronized (pageCache) {
            for (CachedPage p : pageCache.getPageImplIterator()) {
                SegmentBase pageSegmRef = session.getSegmentRef(p.getPageId());
                if (p.getBufferPool() == this &&
                    pageSegmRef.getId().equals(id)) {
                    // Session-private writable pages are removed via their session, because
                    // removePage rejects them.
                    if (p.isSessionPrivateWritable()) {
                        Session pageSession = p.getSession();
                        removeSessionPrivatePageFromRing(pageSession, p);
                    }
                    else {
                        removePage(p);
                    }
                }
            }
            while (waitForPageFlush());
        }
    }

    /**
     * Remove all the pages from the system at close time.  If there are any
     * remaining dirty pages, they are not written to disk.
     */
    private void removeAllPages() {
        synchronized (pageCache) {
            for (CachedPage p : pageCache.getPageImplIterator()) {
                if (p.getBufferPool() == this) {
                    if (p.isSessionPrivateWritable()) {
                        Session session = p.getSession();
                        removeSessionPrivatePageFromRing(session, p);
                    }
                    else {
                        removePage(p);
                    }
                }
            }
        }
    }


    /**
     * Flush all dirty pages.
     */
    void flushAllDirtyPages() {
        // Every dirty page has a redo LSN below Long.MAX_VALUE, so all qualify.
        waitForSystemRedoLSN(Long.MAX_VALUE);
    }

    void addToFlushQueue(CachedPage pageImpl) {
        assert(Thread.holdsLock(pageCache));
        assert(!pageImpl.isSessionPrivateWritable());
        flushQueue.add(pageImpl);
    }

    /**
     * Flush pages which have redoLSN smaller than systemRedoLSN and wait
     * until they have been flushed.
     *
     * @param systemRedoLSN the system redo LSN
     */
    void waitForSystemRedoLSN(long systemRedoLSN) {
        boolean interrupted = false;

        synchronized (pageCache) {
            for (;;) {
                boolean addedSome = false;
                // Session-private writable pages are never queued here and do not keep the loop
                // going. Pages already in the flush queue still count, so their completion is
                // awaited.
                for (CachedPage p = dirtyHead; p != null &&
                         p.getRedoLSN() < systemRedoLSN;
                     p = p.getNextInDirtyQueue()) {
                    if (!p.isSessionPrivateWritable()) {
                        addedSome = true;
                        if (!p.getInFlushQueue()) {
                            addToFlushQueue(p);
                        }
                    }
                }

                // Rescans after each drain because pages may be dirtied while waiting; ends only
                // when no qualifying page remains.
                if (!addedSome) {
                    break;
                }

                for (;;) {
                    // Throws rather than wait when no flusher can empty the queue.
                    if (flusher == null || flusher.isTerminated()) {
                        throw new MinetraException(2,
                                                 "buffer flusher terminated");
                    }

                    try {
                        pageCache.wait();
                    } catch (InterruptedException e) {
                        // Interrupts do not end the wait; the interrupt status is restored after
                        // the lock is released.
                        interrupted = true;
                    }
                    if (flushQueue.isEmpty()) {
                        break;
                    }
                }
            }
        }

        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Wait while disk writes are suspended.
     */
    private void checkSuspension() {
        assert(Thread.holdsLock(pageCache));
        boolean interrupted = false;
        // wait releases the lock while suspended. Interrupts do not end the wait; the status is
        // restored afterwards.
        while (suspended) {
            try {
                pageCache.wait();
            }
            catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Suspend disk writes typically done by the flusher()
     * in order to obtain a consistent disk image.  After finishing the
     * operation, <code>resumeDiskWrites</code> should be called.
     *
     * @param flushCache toggle to force a cache flush to disk first
     */
    void suspendDiskWrites(boolean flushCache) {
        if (flushCache) {
            // Flushes before setting the flag, since flushing waits on the flusher.
            flushAllDirtyPages();
        }
        synchronized (pageCache) {
            if (suspended) {
                // Suspension does not nest: a second call without an intervening resume throws.
                throw new MinetraException(100, "Disk writes are already suspended");
            }
            suspended = true;
            // Wakes threads in maybeDiscardPages so they stop waiting for flushes that cannot
            // happen now.
            pageCache.notifyAll();
        }
        if (flusher != null) {
            flushQueue.suspendDiskWrites();
        }
    }

    /**
     * Resume disk writes.
     */
    void resumeDiskWrites() {
        if (flusher != null) {
            // Resumes in reverse order of suspension: the flusher queue first, then the flag, then
            // waiting writers are woken.
            flushQueue.resumeDiskWrites();
        }
        synchronized (pageCache) {
            suspended = false;
            pageCache.notifyAll();
        }
    }

}
