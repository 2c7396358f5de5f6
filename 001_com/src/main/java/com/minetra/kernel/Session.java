package com.minetra.kernel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.minetra.MinetraDriverFactory;
import com.minetra.core.StoredObject;
import com.minetra.core.index.ExternalIndex;
import com.minetra.core.index.FullTextResults;
import com.minetra.core.index.MinetraIndex;
import com.minetra.core.index.external.schema.MultiPathConfigurationDocument;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.dom.DomBlobNode;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraDataCorruptionException;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraInterruptedException;
import com.minetra.index.interfaces.PathStep;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraExternalIndexInfoIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.lucene.executor.MinetraExternalIndexInfoImpl;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.lucene.interfaces.OrderByClauseIf;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.util.ReportPrinter;
import com.minetra.util.Pair;
import com.minetra.util.SegmentListMap;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xDB_10_3_0.IndexContext;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.XQueryCompilerImpl;
import com.minetra.xquery.pathexpr.ParallelPathExpr;

import java.io.PrintWriter;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.callback.CallbackHandler;
import javax.transaction.xa.Xid;

/**
 * Base class for client and server session implementation.
 */
public abstract class Session implements MinetraSessionIf {

    /**
     * Logging mode stamped on a newly allocated page; getFreePage(long, int) always uses
     * FULL_LOGGING.
     */
    public static enum LoggingOptions {
        FULL_LOGGING, NO_LOGGING
    }

    /**
     * File number that marks a page id as belonging to the RAM segment; isRamSegmentPage compares
     * Server.getFileNumber of an id against it. Such pages never go to the free list or the flush
     * set.
     */
    final static int RAM_SEGMENT_FILE_ID = 0xFFFFF;
    final static String RAM_SEGMENT_ID = "RAM_SEGMENT_ID";

    /**
     * Must be a power of two, because bucket indexes are taken with cache.length - 1 as a mask.
     */
    private static final int CACHE_INITIAL_SIZE = 16;

    /**
     * Identifier for temporary pages.
     */
    public static final int PAGETYPE_TEMPORARY = 1;
    /**
     * Identifier for pages containing object lists, other than for object
     * owners.
     */
    public static final int PAGETYPE_OTHER = 2;
    /**
     * Identifier for pages containing object list for object owners.
     */
    public static final int PAGETYPE_OBJECTOWNER = 3;
    /**
     * Identifier for pages containing object list for normal objects.
     */
    public static final int PAGETYPE_OBJECTS = 4;
    /**
     * Identifier for pages that are part of the leaf level of an index.
     */
    public static final int PAGETYPE_INDEXLEAF = 5;
    /**
     * Identifier for pages that are not part of the leaf level of an index.
     */
    public static final int PAGETYPE_INDEXINTERNAL = 6;
    /**
     * Identifier for pages that contain continuation of Minetra strings, when the
     * string does not fit on a single page.
     */
    public static final int PAGETYPE_BIGSTRING = 7;
    /**
     * Identifier for pages that are part of the leaf level of a blob b+tree.
     */
    public static final int PAGETYPE_BLOBLEAF = 8;
    /**
     * Identifier for pages that contain blob b+tree index.
     */
    public static final int PAGETYPE_BLOBINTERNAL = 9;
    /** a special page-type used for the root node of a concurrent index */
    static final int PAGETYPE_CONCURRENT_ROOT = 10;
    /** a special page-type used for pointer pages of a concurrent index */
    static final int PAGETYPE_CONCURRENT_INTERNAL = 11;
    /** a special page-type used for data pages of a concurrent index */
    static final int PAGETYPE_CONCURRENT_LEAF = 12;
    /** a special page-type used for namebase's root page ("name table"). */
    static final int PAGETYPE_NAMEBASE_ROOT = 13;
    /** a special page-type used for namebase's "pointer" pages */
    static final int PAGETYPE_NAMEBASE_INTERNAL = 14;
    /**
     * a special page-type used for namebase's leaf pages containing
     * &lt;id,name&gt; pairs
     */
    static final int PAGETYPE_NAMEBASE_LEAF = 15;

    /**
     * The thread from which join() was invoked last.
     */
    private Thread joinedThread;

    /**
     * The Page cache.
     */
    private CacheEntry[] cache = new CacheEntry[CACHE_INITIAL_SIZE];
    /**
     * Counts entries in the chains, including those whose page was collected but not yet polled
     * from cacheQueue.
     */
    private int nCacheEntries = 0;
    /**
     * The queue associated with the cache, which is enqueued with a cache entry
     * just before it is garbage collected.
     */
    private final ReferenceQueue<Page> cacheQueue = new ReferenceQueue<Page>();

    /**
     * A semaphore to prevent that a transaction commits or aborts inside a
     * critical section.
     */
    private int criticalSections;

    /**
     * The read only mode.
     */
    private boolean readonly;

    /**
     * The currently active transaction.
     */
    private long transactionId;
    /**
     * Flag indicating if the session is interrupted.
     */
    private boolean sessionInterrupted;

    /**
     * The list of writable pages that might have to be flushed.
     */
    private final ItemList flushSet = new ItemList();

    /**
     * The connection flag.
     */
    private boolean connected;
    /**
     * The currently selected database.
     */
    private long databasePage;
    /**
     * The currently active user.
     */
    private int userId;
    /**
     * The groups of the current user.
     */
    private int[] groupIds;

    /**
     * The currently connected user's name.
     */
    private String currentUserName;

    /**
     * The currently connected database's name.
     */
    private String currentDatabaseName;

    /**
     * Number of RAM segment pages handed out in the current transaction; begin resets it to 0.
     */
    private int allocatedRamPages;

    /**
     * The user class loader.
     */
    private ClassLoader userClassLoader;

    /**
     * The session local storage.
     */
    Object[] locals;

    /**
     * Number of started XA resources.
     */
    private int associatedXAResources;

    /**
     * The RPC connection receiver.
     */
    private RemoteRequestHandler receiver;

    /** Cached consistency checkers per database. */
    private final Map<Database, CorruptionReporter> databaseChekers = Maps
            .newHashMap();

    /**
     * Whether updates of pages since the beginning of the transaction are
     * checked.
     */
    private boolean checkUpdate = true;

    protected boolean isRemoteSession;
    /**
     * Number of pages read in the current transaction. Used to profile the
     * number of pages accessed by a transaction
     */
    private long pagesRead;

    /** the map of segment ids that are private for the session */
    private final SegmentListMap privateSegmentIdsMap = new SegmentListMap();
    /**
     * the map of segment ids that are private for the session but are detached
     * under another segment.
     */
    private final SegmentListMap privateDescendantSegmentIdsMap = new SegmentListMap();

    /**
     * the set of detachable segments that were released (detached) during
     * session. See resetLibraryPathForDetachableRoots()
     */
    Set<String> releasedSegments = Sets.newLinkedHashSet();

    /**
     * the set of segment file ids that are unusable under current session.
     */
    BitSet unusableSegmentFiles = new BitSet();

  
    /** id of error logging channel set for each session */
    private int errorChannelId = -1;

    /** map of segment ids and extent sizes for it*/
    protected final Map<String, Integer> allocationExtentSizeMap = Maps.newHashMap();
    
    /** parallel XQuery mode result maps for closing them at the end of session */
    private final Set<ParallelPathExpr> parallelModeQueryResults = java.util.Collections
    .newSetFromMap(new ConcurrentHashMap<ParallelPathExpr, Boolean>());
    
    /** pre alocation of pages for every opened segments */
    final Map<String, Pair<Boolean, Page>> segmentSecondPagesMap = Maps.newHashMap();
    
    protected Collection<String> luceneSegmentsToDelete = Lists.newArrayList();

    /**
     * Initializes the Session.
     */
    Session() {
        // The creating thread starts out joined and can use the session without calling join.
        joinedThread = Thread.currentThread();
    }

    /**
     * Reinitializes the session: resets the session state after the
     * disconnect happens. That state can be an interrupted status &
     * open/close internal status.
     */

    final void reinitialize() {
        // Clearing the interrupt status first may mark an open transaction rollback-only, and the
        // rollback that follows ends it. rollback must come before disconnect and setReadOnlyMode,
        // which both throw while a transaction is open.
        reinitializeInterruptStatus();
        rollback();
        disconnect();
        setReadOnlyMode(false);
        setUserClassLoader(null);
        setWaitOption(-1);
        // reset the session name.
        setSessionName(null);
        doReinitialize();
    }

    /**
     * do actual reinitialization of session.
     */
    abstract void doReinitialize();

    /**
     * clear interrupt status and mark the current transaction rollback only.
     */
    final void clearClientSideInterruptStatus() {
        sessionInterrupted = false;
        // setRollbackOnly throws unless the current thread has joined, so an open transaction
        // needs a joined caller here.
        if (isOpen()) {
            setRollbackOnly();
        }
    }

    /**
     * clear interrupt status at Server Side.
     */
    abstract void clearServerSideInterruptStatus();

    /**
     * reinitialize interrupt status at Server Side. Called by
     * reinitializeInterruptStatus.
     */
    abstract void reinitializeServerSideInterruptStatus();

    /** throw interruption. */
    final void throwInterrupt() {
        // The status is cleared before throwing, so the next checkInterrupt passes unless
        // interrupt() is called again.
        clearInterruptStatus();
        throw new MinetraInterruptedException();
    }

    /** reinitialize interrupt status on client and server side */
    private void reinitializeInterruptStatus() {
        clearClientSideInterruptStatus();
        reinitializeServerSideInterruptStatus();
    }

    /** clear interruptStatus on client and server side */
    private void clearInterruptStatus() {
        clearClientSideInterruptStatus();
        clearServerSideInterruptStatus();
    }

    /**
     * Checks whether the session has been interrupted. If so, the interrupt
     * status is cleared and an MinetraInterruptedException is thrown.
     * 
     * @throws MinetraInterruptedException
     *             when the session was interrupted.
     */
    public final void checkInterrupt() {
        if (sessionInterrupted) {
            throwInterrupt();
        }
    }

    /**
     * Checks whether the session has been terminated. If the session was
     * terminated an MinetraException will be thrown.
     * 
     * @throws MinetraException
     *             when the session was terminated.
     */
    final void checkNotTerminated() {
        if (isTerminated()) {
            throw new MinetraException(8007);
        }
    }

    /**
     * Checks whether the session has been joined by the current thread.
     * 
     * @throws MinetraException
     *             when the session was not joined by the current thread.
     */
    final void checkJoined() {
        if (!isJoined()) {
            throw new MinetraException(407);
        }
    }

    /**
     * Checks whether the session is currently in a transaction.
     * 
     * @throws MinetraException
     *             when not.
     */
    final void checkInTransaction() {
        if (!isOpen()) {
            throw new MinetraException(400);
        }
    }

    /**
     * Checks that the session is currently not in a transaction.
     * 
     * @throws MinetraException
     *             when it is.
     */
    final void checkNotInTransaction() {
        if (isOpen()) {
            throw new MinetraException(408,
                    "");
        }
    }

    /**
     * Checks that we are connected to a database.
     * 
     * @throws MinetraException
     *             if not connected.
     */
    private void checkConnected() {
        if (!isConnected()) {
            throw new MinetraException(302);
        }
    }

    /**
     * Checks whether the connected user is a superuser.
     * 
     * @throws MinetraException
     *             when the current user is not a superuser.
     */
    final void checkSuperUser() {
        checkConnected();
        // A connected session with database page 0 is the superuser; a session connected to a
        // database fails this check.
        if (databasePage != 0) {
            throw new MinetraException(102);
        }
    }
    
    /**
     * Checks whether the connected user is a superuser.
     * 
     * @return true when the current user is a superuser false when the current
     *         user is not a superuser
     */
    final boolean isSuperUser() {
        checkConnected();
        if (databasePage == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks whether the connected user is a superuser or has administrator
     * rights.
     * 
     * @throws MinetraException
     *             when the current user is not a superuser and when the current
     *             user is not an administrator.
     */
    final void checkSuperUserOrAdministrator() {
        checkConnected();
        // Passes only for user id 0, whatever the database page.
        if (userId != 0) {
            throw new MinetraException(102);
        }
    }

    /**
     * Checks whether the connected user is not a superuser.
     * 
     * @throws MinetraException
     *             when the current user is a superuser
     */
    final void checkNotSuperUser() {
        checkConnected();
        if (databasePage == 0) {
            throw new MinetraException(102);
        }
    }

    /**
     * Checks whether the connected user is an administrator, but not a
     * superuser.
     * 
     * @throws MinetraException
     *             when the current user is not an administrator or is a
     *             superuser.
     */
    public final void checkAdministrator() {
        checkConnected();
        // Passes only for user id 0 connected to a database (page not 0), so the superuser fails.
        if (userId != 0 || databasePage == 0) {
            throw new MinetraException(102);
        }
    }

    /**
     * Checks whether the session is not in read only mode.
     * 
     * @throws MinetraException
     *             when the session is in read only mode.
     */
    public final void checkWritable() {
        if (getReadOnlyMode()) {
            throw new MinetraException(8005);
        }
    }

    /**
     * Returns the server this session belongs to.
     * 
     * @return the server.
     */
    public abstract Server getServer();

    /**
     * Returns the page size.
     * 
     * @return the page size.
     */
    public final int getPageSize() {
        return getServer().getPageSize();
    }

    /**
     * Returns the buffer pool.
     * 
     * @return The buffer pool.
     */
    public final BufferPool getBufferPool() {
        return getServer().getBufferPool();
    }

    /**
     * Removes memory copies of the given pages from the buffer pool.
     * 
     * @param pages
     *            the page ids
     */
    public void removePages(Collection<Long> pages) {
        getBufferPool().removePages(pages);
    }

    /**
     * A cache entry.
     */
    private static final class CacheEntry extends WeakReference<Page> {
        /**
         * Link to the next entry in the same bucket.
         */
        CacheEntry next;
        final int hash;

        /**
         * Creates a CacheEntry with a reference to a page.
         * 
         * @param page
         *            The page this entry refers to.
         * @param queue
         *            The queue to register with.
         * @param next
         *            The next cache entry.
         * @param fullhash
         *            The full hash code for this entry.
         */
        CacheEntry(Page page, ReferenceQueue<Page> queue, CacheEntry next,
                int fullhash) {
            super(page, queue);
            this.next = next;
            this.hash = fullhash;
        }

        /**
         * invalidate the weak reference.
         */
        void invalidate() {
            // The Page itself is invalidated as well as this reference. Calling clear() does not
            // put the entry on the reference queue.
            Page page = get();
            if (page != null) {
                page.invalidate();
            }
            clear();
        }
    }

    /**
     * Tries to find the Pageref id in the cache.
     * 
     * @param id
     *            The id to find.
     * @return the pageref, or null when not found.
     */
    private Page findPageInCache(long id) {
        // Buckets are chosen from the low bits of the page id. The cast keeps the low 32 bits and
        // the mask keeps fewer still, which works only because cache.length is always a power of
        // two (16, doubled by rehashCache). Example: id 501 in 16 buckets goes to 501 & 15 = 5.
        // Entries of other ids share a bucket and collected pages give null, hence the id
        // comparison.
        for (CacheEntry e = cache[(int) id & (cache.length - 1)]; e != null; e = e.next) {
            Page page = e.get();
            if (page != null && page.getPageId() == id) {
                return page;
            }
        }
        return null;
    }

    /**
     * Puts a Pageref into the cache.
     * 
     * @param id
     *            The id for which to register the pageref.
     * @param page
     *            The pageref to register.
     */
    private void putPageInCache(long id, Page page) {
        removeStaleEntries();
        // The table doubles once the entry count reaches its length, so a chain averages at most
        // one entry. The count includes entries whose page was collected but not yet polled.
        // removeStaleEntries runs first so those do not force a needless resize.
        if (nCacheEntries >= cache.length) {
            rehashCache();
        }
        // The 32-bit hash is stored in the entry because get() returns null once the page is
        // collected, yet removeStaleEntries and rehashCache still have to find the entry's bucket.
        // Example: id 0x100000005 gives fullhash 5.
        int fullhash = (int) id;
        int hash = fullhash & (cache.length - 1);
        CacheEntry entry = new CacheEntry(page, cacheQueue, cache[hash], fullhash);
        cache[hash] = entry;
        nCacheEntries++;
    }

    /**
     * Removes stale cache entries.
     */
    private void removeStaleEntries() {
        Reference<? extends Page> ref;
        int hash;

        // Each entry dequeued here is unlinked from its bucket and the count lowered. An entry no
        // longer found in its chain, such as one dropped by removePageFromCache or clearCache,
        // leaves the count unchanged.
        while ((ref = cacheQueue.poll()) != null) {
            CacheEntry entry = (CacheEntry) ref;
            hash = entry.hash & (cache.length - 1);
            CacheEntry prev = null;
            CacheEntry next;
            for (CacheEntry current = cache[hash]; current != null; current = next) {
                next = current.next;
                if (current == entry) {
                    if (prev == null) {
                        cache[hash] = next;
                    } else {
                        prev.next = next;
                    }
                    nCacheEntries--;
                    break;
                }
                prev = current;
            }
        }
    }

    /**
     * Rehashes the cache, making it larger, so that find performance is not
     * overly affected.
     */
    private void rehashCache() {
        // Doubling keeps the length a power of two, which the masking in every lookup depends on.
        // Each entry is placed again from its stored hash and may move: id 501 sits in bucket 5 of
        // 16 and bucket 21 of 32. Chains come out in reverse order, which lookups do not depend
        // on.
        int newlen = cache.length * 2;
        CacheEntry newcache[] = new CacheEntry[newlen];
        for (int i = 0; i < cache.length; i++) {
            CacheEntry next;
            for (CacheEntry entry = cache[i]; entry != null; entry = next) {
                next = entry.next;
                int hash = entry.hash & (newlen - 1);
                entry.next = newcache[hash];
                newcache[hash] = entry;
            }
        }
        cache = newcache;
    }

    /**
     * Removes a pair from the cache.
     * 
     * @param id
     *            The id to remove.
     */
    private void removePageFromCache(long id) {
        int fullhash = (int) id;
        int hash = fullhash & (cache.length - 1);
        CacheEntry prev = null;
        CacheEntry next;
        for (CacheEntry entry = cache[hash]; entry != null; entry = next) {
            next = entry.next;
            Page page = entry.get();
            if (page != null && page.getPageId() == id) {
                // The Page is invalidated, not only unlinked, so a caller still holding the object
                // cannot keep using it once a new Page for the same id is cached.
                entry.invalidate();
                if (prev == null) {
                    cache[hash] = next;
                } else {
                    prev.next = next;
                }
                nCacheEntries--;
                return;
            }
            prev = entry;
        }
    }

    /**
     * Erases all cache contents.
     */
    private void clearCache() {
        for (int i = 0; i < cache.length; i++) {
            for (CacheEntry entry = cache[i]; entry != null; entry = entry.next) {
                entry.invalidate();
            }
            cache[i] = null;
        }
        nCacheEntries = 0;
        // References the collector had already queued point at entries that are gone from the
        // table; draining them keeps them out of later removeStaleEntries passes.
        while (cacheQueue.poll() != null) {
            // nothing
        }
    }

    /**
     * Check if given page is from RAM segment.
     * 
     * @param pageid
     *            The page id.
     * @return True if it is RAM segment page.
     */
    static final boolean isRamSegmentPage(long pageid) {
        if (Server.getFileNumber(pageid) == RAM_SEGMENT_FILE_ID) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Returns a Page for the supplied id.
     * 
     * @param id
     *            The id of the page to get.
     * @return the page.
     */
    public final Page getPage(long id) {
        // Page id 0 is rejected, but only when assertions are enabled.
        assert (id != 0);
        Page page = findPageInCache(id);
        if (page == null) {
            // A miss creates and caches a new Page. While a Page stays referenced and is not
            // removed, later calls for its id return that same object.
            page = new Page(this, id);
            putPageInCache(id, page);
        }
        return page;
    }

    /**
     * Initializes a freshly allocated page as a new page.
     * 
     * @param id
     *            The id of the new page.
     * @return the page.
     */
    final Page initializeFreePage(long id) {
        processFlushSet();
        Page page = new Page(this, id);
        CachedPage pageImpl = getBufferPool().createNewPage(id, page);
        page.setPageImpl(pageImpl);
        // A Page for this id may still be cached from an earlier use of the id. It is removed and
        // invalidated before the new Page is cached, so getPage returns the new one.
        removePageFromCache(id);
        putPageInCache(id, page);
        return page;
    }

    /**
     * Allocates a new page in the RAM segment. Returns the new page id.
     * 
     * @return page id.
     */
    private long allocateRamSegmentPage() {
        // RAM page numbers count up from 0 within each transaction (begin resets the counter),
        // added to the header id of the fixed RAM file. Example: the third RAM page of a
        // transaction is headerIdOf(RAM_SEGMENT_FILE_ID) + 2.
        long rampage = allocatedRamPages++;
        return SegmentFile.headerIdOf(RAM_SEGMENT_FILE_ID) + rampage;
    }

    /**
     * Allocates a new page in a segment for a certain owner.
     * 
     * @param ownerid
     *            The id of the owner.
     * @param objectId
     *            The id of the object to allocate for.
     * @param temporaryPage
     *            True for temporary pages.
     * @return The id of the page.
     */
    abstract long allocateFreePage(long ownerid, Long objectId,
            boolean temporaryPage);

    /**
     * Finds a new free page for a certain owner. The new page is always
     * "logged", i.e. with default logging mode. See
     * {@link #getFreePageWithOptions(long, int, LoggingOptions)} for other
     * logging options.
     * 
     * 
     * @param ownerid
     *            The id of the owner for whom the page is intended.
     * @param pagetype
     *            The type of the page to allocate
     * @return The freshly allocated page.
     */
    public final Page getFreePage(long ownerid, int pagetype) {
        return getFreePageForObject(ownerid, pagetype, null,
                LoggingOptions.FULL_LOGGING);
    }

    /**
     * Finds a new free page for a certain owner with the given logging
     * options.
     * 
     * @param ownerid
     *            The id of the owner for whom the page is intended.
     * @param pagetype
     *            The type of the page to allocate
     * @param options
     *            the logging options of the page
     * @return The freshly allocated page.
     * 
     */
    public final Page getFreePageWithOptions(long ownerid, int pagetype,
            LoggingOptions options) {
        return getFreePageForObject(ownerid, pagetype, null, options);
    }

    /**
     * Finds a new free page on a certain owner in a new page.
     * 
     * @param ownerid
     *            The id of the owner for whom the page is intended.
     * @param pagetype
     *            The type of the page to allocate
     * @param objectId
     *            The id of the object to allocate for.
     * @param options
     *            the logging options of the page
     * @return The freshly allocated page.
     */
    public final Page getFreePageForObject(long ownerid, int pagetype,
            Long objectId, LoggingOptions options) {
        return getFreePageOrExistingPage(ownerid, pagetype, null, objectId,
                options);
    }

    /**
     * Allocates a new page for a certain owner, or initializes the existing
     * page when existingPage is not null.
     * 
     * @param ownerid
     *            The id of the owner for whom the page is intended.
     * @param existingPage
     *            The existing page, or null to allocate a new one.
     * @param objectId
     *            id of object for which new page is intended
     * @return The page.
     */
    public final Page getFreePageOrExistingPage(long ownerid, int pagetype,
            Long existingPage, Long objectId, LoggingOptions option) {
        boolean temporaryPage = (pagetype == PAGETYPE_TEMPORARY);

        // Temporary pages may be allocated in read-only mode; every other page type needs a
        // writable session.
        if (!temporaryPage) {
            checkWritable();
        }
        // The allocation runs inside a critical section, so checkpoint and commit (which throw
        // while the counter is non-zero) cannot run between taking the page id and stamping owner,
        // type and logging option. If an exception escapes before endCriticalSection, the counter
        // stays raised and the transaction can then only be rolled back.
        beginCriticalSection();
        Page page;
        if (existingPage == null) {
            long pageid;
            // When the owner itself lies in the RAM segment, the new page is taken from the RAM
            // segment too, without calling allocateFreePage.
            if (isRamSegmentPage(ownerid)) {
                pageid = allocateRamSegmentPage();
            } else {
                pageid = allocateFreePage(ownerid, objectId, temporaryPage);
            }

            page = initializeFreePage(pageid);
            page.setOwnerId(ownerid);
            page.setPageType(pagetype);
            page.setLoggingOption(option);
        } else {
            // An existing page keeps its owner, page type and logging option. Only full logging is
            // accepted here, and that is checked only when assertions are enabled.
            assert (option == LoggingOptions.FULL_LOGGING);
            long pageid = existingPage;
            page = initializeFreePage(pageid);
        }
        endCriticalSection();
        return page;
    }

    /**
     * Returns true if there is no logging.
     * 
     * @param options
     *            The storage options to test.
     * @return True iff these options imply no logging.
     */
    public boolean noLogging(int options) {
        // Only the bit with value 8 counts, and other bits are ignored: options 9 gives true,
        // options 4 gives false.
        if ((options & 8) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Allocates a new page in a segment.
     * 
     * @param segmentRef
     *            The segment to allocate from.
     * @param temporaryPage
     *            True for temporary pages.
     * @return The id of the page.
     */
    abstract long allocateFreePage(SegmentBase segmentRef,
            boolean temporaryPage);

    /**
     * Finds a new free page in the segment. A page skipped before for the
     * segment is returned first.
     * 
     * @param segmentRef
     *            The segment reference to allocate a page on.
     * @param pagetype
     *            The type of the page to allocate
     * @return The freshly allocated page.
     */
    public final Page getFreePage(SegmentBase segmentRef, int pagetype) {
        boolean temporaryPage = (pagetype == PAGETYPE_TEMPORARY);

        if (!temporaryPage) {
            checkWritable();
            if (segmentRef.isModified()) {
                throw new MinetraException(7009,
                        segmentRef.getId());
            }
        }
        long pageid;
        beginCriticalSection();

        String segId = segmentRef.getId();
        
        // A page pre-allocated by skipPage is handed out once, after signalUseSkipedPage has set
        // its flag. The flag is cleared before returning, so the next call allocates normally.
        Pair<Boolean, Page> pair = segmentSecondPagesMap.get(segId);
        if (pair != null && pair.first) {
            setSegmentPagesMap(segId, pair.second, false);
            endCriticalSection();
            return pair.second;
        }

        // Non-temporary requests for a modified segment have already thrown above, so this RAM
        // segment branch is reached only for temporary pages.
        if (segmentRef.isModified()) {
            pageid = allocateRamSegmentPage();
        } else {
            pageid = allocateFreePage(segmentRef, temporaryPage);
        }
        Page page = initializeFreePage(pageid);
        // Pages allocated straight from a segment are their own owner.
        page.setOwnerId(page.getPageId());
        page.setPageType(pagetype);

        endCriticalSection();
        return page;
    }

    /**
     * Pre-allocates a single page in the segment and stores it as skipped
     * page. To use it only for segment header page.
     * 
     * @param segmentRef
     *            The header segment.
     * @param pagetype
     *            The type of the page to allocate
     * 
     */
    final void skipPage(SegmentBase segmentRef, int pagetype) {
        String id = segmentRef.getId();
        
        // An extent size of 1 makes getFreePage take exactly one page for the skipped page.
        // Afterwards the size is set to 8, not restored to whatever it was before.
        setAllocationExtentSize(id, 1);

        Page page = getFreePage(segmentRef, pagetype);
        setSegmentPagesMap(id, page, true);

        setAllocationExtentSize(id, 8);
    }

    /**
     * set value for the segment id key in segmentPagesMap
     * 
     * @param segmId
     *            Segment Id
     * @param page
     *            the page
     * @param isSkipedPage
     *            value of Pair to set
     */
    abstract void setSegmentPagesMap(String segmId, Page page,
            boolean isSkipedPage);

    /**
     * Call this method before using previously skipped page. It just marks the
     * page to know when it must be considered for the usage. Pairs in
     * <code> segmentSecondPagesMap </code> are <code> (Boolean</code> - has
     * page been already asked <code>, Page</code> - skipped page)</br>
     * 
     * @param id
     *            the segment id of the skipped page
     */
    final void signalUseSkipedPage(String id) {
        // With assertions disabled, a segment without a skipped page fails at pair.second with a
        // NullPointerException.
        Pair<Boolean, Page> pair = segmentSecondPagesMap.remove(id);
        assert (pair != null);
        /* Mark that next time when getFreePage will be called, the page should be returned */
        segmentSecondPagesMap.put(id, new Pair<Boolean, Page>(true, pair.second));
    }

    /**
     * Releases a page that does not belong to any owner anymore.
     * 
     * @param pageid
     *            The id of the page to release.
     */
    abstract void doReleasePage(long pageid);

    /**
     * removes the page from the cache and puts it on the freelist
     * 
     * @param page
     *            the page to be released
     */
    public final void releasePage(Page page) {
        // In read-only mode releases are ignored, and no page reaches the free list.
        if (getReadOnlyMode()) {
            return;
        }
        page.release();
        long id = page.getPageId();
        if (isRamSegmentPage(id)) {
            // Ram segment page should not go to free list.
            return;
        }
        doReleasePage(id);
    }

    /**
     * see {@link #releasePage(Page)}
     * 
     * @param id
     *            the page id of the page to be released
     */
    public final void releasePage(long id) {
        if (getReadOnlyMode()) {
            return;
        }
        // A page not cached in this session has no Page object to release; only the free list is
        // updated.
        final Page page = findPageInCache(id);
        if (page != null) {
            page.release();
        }
        if (isRamSegmentPage(id)) {
            // Ram segment page should not go to free list.
            return;
        }
        doReleasePage(id);
    }

    /**
     * Marks the page as containing an object reference.
     * 
     * @param pageid
     *            The page id.
     */
    public abstract void setSegmnetObjectRefPageIdInSuperblock(long pageid);

    /**
     * Handles findReadOnlyPage for server sessions.
     * 
     * @param pageid
     *            The id of the page to be locked.
     * @param delta
     *            The offset to set in the page.
     * @return The CachedPage for that page, if it was read from disk.
     */
    abstract CachedPage findReadOnlyPageImpl(long pageid, int delta);

    /**
     * Locks the lock for objectid, with a certain lockType.
     * 
     * @param objectid
     *            The id to lock.
     * @param lockType
     *            The type of lock.
     * @return true if the lock was upgraded.
     */
    public abstract boolean lock(long objectid, int lockType);

    /**
     * Flushes a writable page.
     * 
     * @param pageImpl
     *            The buffered page to check.
     * @param needRedoOnly
     *            If true, check if not-logged pages should be written.
     */
    abstract void flushWritablePage(CachedPage pageImpl, boolean needRedoOnly);

    /**
     * Returns a reference to a segment.
     * 
     * @param segmentid
     *            The id of the segment to be returned.
     * @return The reference to the segment.
     */
    public abstract SegmentBase getSegmentRef(long segmentid);

    /**
     * Registers a state change of a segment.
     * 
     * @param segmentId
     *            The segment id.
     * @param newState
     *            The new segment state.
     */
    public abstract void registerModifiedSegment(String segmentId,
            MinetraSegmentIf.SegmentState newState);

    /**
     * Returns a reference to a segment.
     * 
     * @param database
     *            The database in which the segment lives.
     * @param segmentId
     *            The segment id.
     * @param create
     *            whether a create is allowed.
     * @return The reference to the segment.
     */
    public abstract SegmentBase getSegmentRef(Database database,
            String segmentId, boolean create);

    /**
     * Returns a reference to a datafile only.
     * 
     * @param segmentRef
     *            The segment
     * @return the reference to the datafile.
     */
    abstract AbstractDataFile getDatafileRef(long segmentRef);

    /**
     * Returns an Iterator over all SegmentBase references in the given
     * database
     * 
     * @param database
     *            The database
     * @return An Iterator over all SegmentBase references in the given
     *         database
     */
    abstract IterableIterator<? extends SegmentBase> getSegments(
            Database database);

    /**
     * Returns all libraries with given path in a given database.
     * 
     * @param database
     *            the database
     * @param path
     *            path of the library to search for
     * @return all libraries with given path.
     */
    abstract Collection<String> getAllLibraries(Database database, String path);

    /** return name of given database */
    abstract String getDatabaseName(Database database);

    /**
     * Renames the given database.
     * 
     * @param database
     *            the database
     * @param newName
     *            new database name
     */
    abstract void renameDatabase(Database database, String newName);

    /**
     * Returns the address to connect to the given node.
     * 
     * @param sessionName
     *            name of the node
     * @param client
     *            whether the node is a client
     * @return the address to connect to.
     */
    abstract String getAddressForNode(String sessionName, boolean client);

    /**
     * Check if pageid updated since beginning of transaction. If so raise an
     * exception.
     * 
     * @param pageid
     *            The page id.
     */
    abstract void checkUpdate(long pageid);

    /**
     * Suspends new read only transactions to databases opened by the given
     * session.
     * 
     * @param sessionName
     *            For which the new database opened transactions will be
     *            suspended
     * 
     */
    public abstract void suspendNewReadOnlyTransactions(String sessionName);

    /**
     * Resumes new read only transactions to databases opened by the given
     * session.
     * 
     * @param sessionName
     *            for which the new database opened transactions will be resumed
     * @param databaseName
     *            Name of the database.
     */
    public abstract void resumeNewReadOnlyTransactions(String sessionName,
            String databaseName);

    /**
     * Checks for a potential distributed deadlock on the given page.
     * 
     * @param pageid
     *            the page id
     * @param lockType
     *            the type of lock
     */
    void checkPotentialDistributedDeadLock(long pageid, int lockType) {
        // do nothing in default implementation
    }

    /**
     * this method enables the thread to check for a distributed deadlock
     */
    public void enableDeadLockDetection() {
        // nothing to do in a default implementation
    }

    /**
     * this method disables the thread to check for a distributed deadlock
     */
    public void disableDeadLockDetection() {
        // nothing to do in a default implementation
    }

    /**
     * Returns whether update checks are enabled.
     */
    boolean doCheckUpdate() {
        return checkUpdate;
    }

    /**
     * enable update checks
     */
    public void enableCheckUpdate() {
        checkUpdate = true;
    }

    /**
     * disable update checks
     */
    public void disableCheckUpdate() {
        checkUpdate = false;
    }

    /**
     * Returns next LSN for given segment.
     * 
     * @param segmId
     *            The id of the segment.
     * @return The LSN.
     */
    public abstract long getNextLSN(String segmId);

    /**
     * Adds the supplied pageImpl to the set of pages that might have to be
     * flushed.
     * 
     * @param pageImpl
     *            The page to register.
     */
    final void addToFlushSet(CachedPage pageImpl) {
        // Callers must hold the buffer pool lock, and a page may be added only once. Both rules
        // are checked only when assertions are enabled.
        assert (getBufferPool().isLocked());
        assert (!pageImpl.isInFlushSet());
        // RAM segment pages never enter the flush set; flushWritablePages discards them instead of
        // flushing.
        if (isRamSegmentPage(pageImpl.getPageId())) {
            return;
        }
        flushSet.append(pageImpl);
    }

    /**
     * Removes the supplied pageImpl from the set of pages that might have to be
     * flushed.
     * 
     * @param pageImpl
     *            The page to deregister.
     */
    final void removeFromFlushSet(CachedPage pageImpl) {
        assert (getBufferPool().isLocked());
        assert (pageImpl.isInFlushSet());
        flushSet.remove(pageImpl);
    }

    /**
     * Processes the flush set.
     */
    final void processFlushSet() {
        // Use getHead because remove can reshuffle the list
        CachedPage pageImpl;
        // The head is read again on every pass, and page.flush() must take the page out of the
        // flush set. A page that stayed in the set would be returned again and the loop would
        // never end.
        while ((pageImpl = flushSet.getHead()) != null) {
            Page page = pageImpl.getPage();
            assert (page.getSession() == this);
            page.flush();
        }
    }

    /**
     * Returns the currently active transaction.
     * 
     * @return the currently active transaction.
     */
    public final long getTransactionId() {
        return transactionId;
    }

    /**
     * Sets the current transactionId for this session.
     * 
     * @param id
     *            the id of the transaction to set.
     */
    final void setTransactionId(long id) {
        transactionId = id;
    }

    /**
     * Marks the start of a critical section. This is used to prevent
     * transactions from being committed inside a critical section.
     */
    public final void beginCriticalSection() {
        criticalSections++;
    }

    /**
     * Marks the end of a critical section.
     */
    public final void endCriticalSection() {
        criticalSections--;
    }

    /**
     * Returns the rollback only status for this session.
     * 
     * @return true when the critical section counter is not zero, indicating
     *         that the current transaction can not be committed without causing
     *         damage.
     */
    public final boolean isRollbackOnly() {
        // Non-zero means either an open critical section or the marker set by setRollbackOnly.
        // checkpoint and commit refuse with error 8008 in both cases.
        if (criticalSections != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the rollback only status for this session.
     * 
     * @exception MinetraException
     *                if the session is not joined or not in a transaction.
     */
    public final void setRollbackOnly() {
        checkJoined();
        checkInTransaction();
        // Setting the counter to Integer.MAX_VALUE keeps isRollbackOnly true for the rest of the
        // transaction. Later endCriticalSection calls only lower it (MAX_VALUE minus a few is
        // still non-zero), and a beginCriticalSection wraps it to Integer.MIN_VALUE, which is also
        // non-zero. Only begin and rollback set it back to 0.
        criticalSections = Integer.MAX_VALUE;
    }

    /**
     * called when a transaction is initiated
     */
    abstract void doBegin();

    /**
     * Starts a new transaction.
     * 
     * @exception MinetraException
     *                if the session is already in a transaction.
     */
    public final void begin() {
        // Order of checks: server started, thread joined, pending interrupt raised, no open
        // transaction, connected. A pending interrupt therefore fails begin before any transaction
        // state is touched.
        getServer().ensureStarted();
        checkJoined();
        checkInterrupt();
        checkNotInTransaction();
        checkConnected();
        // Released detachable segments and unusable file ids belong to one transaction and are
        // emptied before doBegin.
        releasedSegments.clear();
        unusableSegmentFiles.clear();
        doBegin();
        // These are reset only after doBegin returns. RAM page numbering, the critical-section
        // count (including a rollback-only marker) and the page-read count then start from zero
        // for the new transaction.
        allocatedRamPages = 0;
        criticalSections = 0;
        pagesRead = 0L;
    }

    /**
     * Traverses the cache and checks if writable pages need to be flushed.
     * Pages of the RAM segment are discarded.
     */
    public void flushWritablePages() {
        for (int i = 0; i < cache.length; i++) {
            for (CacheEntry entry = cache[i]; entry != null; entry = entry.next) {
                Page page = entry.get();
                if (page != null) {
                    if (isRamSegmentPage(page.getPageId())) {
                        page.discard();
                    } else {
                        page.flushWritable();
                    }
                }
            }
        }
        assert (flushSet.isEmpty());// Now empty, because flushWritablePage()
        // had to be called for all elements in the
        // set.
    }

    /**
     * Implementation for checkpoint.
     * 
     * @param downgradeLocks
     *            Whether or not the locks should be downgraded.
     * @param commitOption
     *            Special commit option.
     */
    abstract void doCheckpoint(boolean downgradeLocks, int commitOption);

    /**
     * issues a checkpoint for the current transaction.
     */
    public final void checkpoint() {
        checkpoint(false);
    }

    /**
     * Issues a checkpoint for the current transaction.
     * 
     * @param downgradeLocks
     *            whether or not the locks should be downgraded.
     */
    public final void checkpoint(boolean downgradeLocks) {
        checkpoint(downgradeLocks, 2);
    }

    /**
     * Issues a checkpoint for the current transaction.
     * 
     * @param downgradeLocks
     *            Whether or not the locks should be downgraded.
     * @param commitOption
     *            Special commit option.
     */
    public final void checkpoint(boolean downgradeLocks, int commitOption) {
        checkJoined();
        checkInterrupt();
        checkInTransaction();
        // A read-only session has nothing to write, so its checkpoint returns before the
        // critical-section check.
        if (readonly) {
            return;
        }
        // A checkpoint inside a critical section, or after setRollbackOnly, fails with error 8008.
        if (criticalSections != 0) {
            throw new MinetraException(8008);
        }

        // Session-local state is processed both before and after the Lucene indexes are ended, so
        // state changed while ending them is handled too. The two calls must keep bracketing
        // endLuceneIndexes.
        SessionLocal.downgradeAll(this, downgradeLocks);
        endLuceneIndexes(true);
        SessionLocal.downgradeAll(this, downgradeLocks);

        /*
         * Set detachable roots back to their pre-commit state, i.e. set their
         * libraryPath properties to null.
         */
        resetLibraryPathForDetachableRoots();

        // Flushing comes after resetLibraryPathForDetachableRoots, so pages changed by that reset
        // are written in this checkpoint.
        flushWritablePages();

        releasePreAllocatedPages();

        doCheckpoint(downgradeLocks, commitOption);
    }

    /** release pre-allocated pages and then do actual clean up of the transaction */
    void doCleanupTransactionWithAllocatedPages(boolean commit,
            int commitOption) {
        releasePreAllocatedPages();
        doCleanupTransaction(commit, commitOption);
    }

    /**
     * release pre-allocated pages chosen for each segment for current
     * transaction
     */
    void releasePreAllocatedPages() {
        // Every pre-allocated page is released, whether or not it was ever handed out.
        for (Pair<Boolean, Page> pair : segmentSecondPagesMap.values()) {
            final Page readAhead = pair.second;
            releasePage(readAhead);
        }
        // The keys are copied first, so setSegmentPagesMap may change the map while this loop
        // runs.
        final Set<String> keys = Sets.newHashSet(segmentSecondPagesMap
                .keySet());
        for (final String key : keys) {
            setSegmentPagesMap(key, segmentSecondPagesMap.get(key).second,
                    false);
        }
    }

    /**
     * release pre-allocated page chosen for the given segment for current
     * transaction
     */
    void releasePreAllocatedPagesOfSegment(String segmId) {
        // The entry is removed before its page is released, so a second call for the same segment
        // does nothing.
        final Pair<Boolean, Page> pair = segmentSecondPagesMap.remove(segmId);
        if (pair != null) {
            final Page page = pair.second;
            releasePage(page);
            setSegmentPagesMap(segmId, pair.second, false);
        }
    }

    /**
     * Implementation for do cleanup transaction.
     * 
     * @param commit
     *            true in case the transaction actually commits, false if it is
     *            actually rolled back
     * @param commitOption
     *            the commit option to use
     */
    abstract void doCleanupTransaction(boolean commit, int commitOption);

    /**
     * Implementation for endLuceneIndexes.
     * 
     * @param commit
     *            Whether or not a commit should be attempted.
     * @return a collection of segment ids.
     */
    abstract Collection<String> endLuceneIndexesInternal(boolean commit);

    /**
     * Commits or rolls back updates to Lucene indices. Even if the commit
     * succeeds, the transaction as a whole can still be rolled back.
     * 
     * @param commit
     *            Whether or not a commit should be attempted.
     */
    void endLuceneIndexes(boolean commit) {
        endLuceneIndexesInternal(commit);
    }

    /** do all passive activities needed to commit a transaction */
    private void prepareCommit() {

        checkJoined();
        checkInterrupt();
        checkInTransaction();
        if (criticalSections != 0) {
            throw new MinetraException(8008);
        }

        // As in checkpoint, session-local state is committed on both sides of endLuceneIndexes, so
        // state changed while ending the Lucene indexes is committed too.
        SessionLocal.commitAll(this);
        endLuceneIndexes(true);
        SessionLocal.commitAll(this);
        /*
         * Set detachable roots back to their pre-commit state, i.e. set their
         * libraryPath properties to null.
         */
        resetLibraryPathForDetachableRoots();

        /* flush all pages updated during commit */
        flushWritablePages();
        /* discard page information so pages might be not updated by mistake */
        clearCache();
    }

    /**
     * Commit normally.
     */
    public final void commit() {
        // Uses the same option 2 that checkpoint(boolean) passes on.
        commit(2);
    }

    /**
     * Commit with a special option. A read only session is rolled back.
     * 
     * @param commitOption
     *            Special commit option.
     */
    public final void commit(int commitOption) {
        // A read-only session never commits. Its transaction is rolled back and commitOption is
        // ignored.
        if (readonly) {
            rollback();
            return;
        }
        prepareCommit();
        doCleanupTransactionWithAllocatedPages(true, commitOption);
    }

    /**
     * discards all pages, including modified ones, without logging or updating
     * the database
     */
    private void discardPrivatePages() {

        for (int i = 0; i < cache.length; i++) {
            for (CacheEntry entry = cache[i]; entry != null; entry = entry.next) {
                Page page = entry.get();
                if (page != null) {
                    page.discard();
                }
            }
        }
        assert (flushSet.isEmpty());
    }

    /**
     * Rolls back the currently active transaction.
     */
    public final void rollback() {
        rollback(false);
    }

    /**
     * Rolls back the currently active transaction. This method does nothing if
     * no transaction is active.
     * 
     * @param forceRecovery
     *            passed on to rollbackAllUpdates.
     */
    final void rollback(boolean forceRecovery) {
        checkJoined();

        // A joined thread is required even when nothing is open; without a transaction this
        // returns without touching the cache.
        if (!isOpen()) {
            return;
        }
        // Lucene updates are rolled back first, then session-local state.
        endLuceneIndexes(false);
        SessionLocal.rollbackAll(this);

        /* throw away pages now, before they can be flushed */
        discardPrivatePages();

        /* discard page information so pages are not used by mistake */
        clearCache();

        // rollbackAllUpdates must follow the page discard and cache clear above. forceRecovery is
        // passed as its undoOtherUserUpdates flag.
        rollbackAllUpdates(forceRecovery);

        // clear the private segment map for the current session
        getPrivateSegmentIdsMap().clear();
        getPrivateDescendantSegmentIdsMap().clear();

        doCleanupTransactionWithAllocatedPages(false, 0);

        // Resetting the counter last also removes the marker set by setRollbackOnly, so the next
        // transaction starts without critical sections.
        criticalSections = 0;
    }

    /**
     * Checks if the session is open.
     * 
     * @return true when the session is open.
     */
    public final boolean isOpen() {
        // A transaction id of 0 means no transaction is active.
        if (getTransactionId() != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks if the session has been joined.
     * 
     * @return true when the current thread has joined this session.
     */
    public final boolean isJoined() {
        // A null joinedThread, after leave or the last xaEnd, matches no thread.
        if (Thread.currentThread() == joinedThread) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * returns the thread currently joined with the session
     * 
     * @return {@link #joinedThread}
     */
    public final Thread getJoinedThread() {
        return joinedThread;
    }

    /**
     * Joins this Session with the current thread.
     * 
     * @exception MinetraException
     *                when a session is joined by another than the current
     *                thread.
     */
    public final synchronized void join() {
        getServer().ensureStarted();
        // A joined thread that has died no longer holds the session, so another thread may take it
        // over. The same thread joining again is a no-op.
        if (joinedThread != null && joinedThread.isAlive()) {
            if (joinedThread == Thread.currentThread()) {
                return;
            } else {
                throw new MinetraException(409);
            }
        }
        joinedThread = Thread.currentThread();
    }

    /**
     * Waits until this session can be joined by the current thread. This method
     * is reentrant. It blocks until the thread currently joined with the
     * session is no longer alive.
     */
    public final synchronized void waitedJoin() {
        getServer().ensureStarted();
        Thread current = Thread.currentThread();
        if (joinedThread == current) {
            return;
        }

        boolean interrupted = false;
        // This loops because wait() also returns on notify from leave(), on spurious wake-ups and
        // on interrupts. The condition is checked again each time, and a fresh notifier is started
        // for every pass.
        while (joinedThread != null && joinedThread.isAlive()) {
            final Thread oldJoinedThread = joinedThread;
            // Fork off a thread that will wait till the old thread dies, and
            // then notify this object that we should wake up.
            Thread deathNotifier = new Thread() {
                @Override
                public void run() {
                    try {
                        oldJoinedThread.join();
                        // The notifier needs this session's monitor, which the waiting thread
                        // gives up only inside wait(). So the notification cannot arrive before
                        // the wait starts and be lost.
                        synchronized (Session.this) {
                            Session.this.notify();
                        }
                    } catch (InterruptedException e) {
                        // nothing to do, the death notification failed.
                    }
                }
            };
            deathNotifier.start();

            try {
                wait();
            } catch (InterruptedException e) {
                // keep waiting, but remember that the wait was interrupted.
                interrupted = true;
            } finally {
                // The notifier is interrupted so it stops waiting on the old thread once this pass
                // is over; its InterruptedException is swallowed.
                deathNotifier.interrupt();
            }
        }
        // An interrupt during the wait does not end the waiting. It is restored on the current
        // thread after the session has been joined.
        if (interrupted) {
            // reassert the interrupt so that the upper layer can still detect
            // its call to waitedJoin() was interrupted.
            current.interrupt();
        }
        joinedThread = current;
    }

    /**
     * Leaves the session.
     * 
     * @exception MinetraException
     *                when the session was not joined by the current thread
     */
    public final synchronized void leave() {
        checkJoined();
        // notify wakes one thread blocked in waitedJoin.
        joinedThread = null;
        notify();
    }

    /**
     * Checks if this session is connected to a database.
     * 
     * @return true when this session is connected to a database.
     */
    public final boolean isConnected() {
        return connected;
    }

    /**
     * Switches the currentDatabaseAndUser to the one specified.
     * 
     * @param dbPage
     *            the database page of the database to start the session in.
     * @param uid
     *            the userId to start the session as.
     * @param gidsOfCurrentUser
     *            the groupId`s of the user.
     */
    public final void setCurrentDatabaseAndUser(long dbPage, int uid,
            int[] gidsOfCurrentUser) {
        this.databasePage = dbPage;
        this.userId = uid;
        // The array is kept as passed, not copied; cloneSession hands the same array to the clone.
        this.groupIds = gidsOfCurrentUser;
        this.connected = true;
    }

    /**
     * Switches the currentDatabaseAndUser to the one specified.
     * 
     * @param dbPage
     *            the database page of the database to start the session in.
     * @param uid
     *            the userId to start the session as.
     * @param gidsOfCurrentUser
     *            the groupId`s of the user.
     * @param currentDatabaseName
     *            the database name
     * @param currentUserName
     *            the user name
     */
    final void setCurrentDatabaseAndUser(long dbPage, int uid,
            int[] gidsOfCurrentUser, String currentDatabaseName,
            String currentUserName) {
        setCurrentDatabaseAndUser(dbPage, uid, gidsOfCurrentUser);
        this.currentDatabaseName = currentDatabaseName;
        this.currentUserName = currentUserName;
    }

    /**
     * Sets the session to use the administrator rights of another session for
     * the given database.
     * 
     * @param databaseName
     * @param adminSession
     */
    abstract void setSessionAsAdminToTheDatabase(String databaseName,
            Session adminSession);

    /**
     * Authenticates the session for the supplied user and database combination.
     * 
     * @param userName
     *            The name of the user to authenticate.
     * @param password
     *            The password to use when connecting the specified user.
     * @param databaseName
     *            The name of the database to connect to.
     * @param prechecked
     *            Whether the credentials were checked before.
     */
    abstract void doAuthenticate(String userName, String password,
            String databaseName, boolean prechecked);

    /**
     * Authenticate the session entering the specified userName and password for
     * the specified database.
     */
    void authenticate(String userName, String password, String databaseName,
            boolean prechecked) {
        doAuthenticate(userName, password, databaseName, prechecked);
        currentUserName = userName;
        currentDatabaseName = databaseName;
    }

    /**
     * @see com.minetra.core.interfaces.MinetraSessionIf#connect(java.lang.String,
     *      java.lang.String, java.lang.String)
     */
    public final void connect(String userName, String password,
            String databaseName) {
        checkNotTerminated();
        checkJoined();
        // A session connects only once, and disconnect is needed before connecting again. User
        // name and password are checked for null; databaseName is not.
        if (isConnected()) {
            throw new MinetraException(312);
        }
        Assert.paramNotNull(userName, "userName");
        Assert.paramNotNull(password, "password");
        authenticate(userName, password, databaseName, false);
    }

    /**
     * Connects this session using JAAS.
     * 
     * @param databaseName
     * @param handler
     *            callback for obtaining credentials.
     * 
     * @return the username the session got authenticated as.
     */
    abstract String doJaasConnect(String databaseName, CallbackHandler handler);

    /**
     * Connects this session to the specified database as the principal
     * obtained with the supplied
     * {@link javax.security.auth.callback.CallbackHandler}.
     * 
     * @param handler
     *            The handler.
     */
    public final void connect(String databaseName, CallbackHandler handler) {
        checkNotTerminated();
        checkJoined();
        if (isConnected()) {
            throw new MinetraException(312);
        }
        // Only databaseName is checked for null here; the handler is passed on as given.
        Assert.paramNotNull(databaseName, "databaseName");
        String userName = doJaasConnect(databaseName, handler);
        currentUserName = userName;
        currentDatabaseName = databaseName;
    }

    /**
     * Disconnects this session from the current database.
     */
    public void disconnect() {
        checkJoined();
        // Refused while a transaction is open. Every identity field returns to its unconnected
        // value, with database page 0 and user id 0.
        checkNotInTransaction();
        connected = false;
        databasePage = 0;
        userId = 0;
        groupIds = null;
        currentUserName = null;
        currentDatabaseName = null;
    }

    /**
     * Returns the database that this session is connected to.
     * 
     * @return the database that this session is connected to.
     */
    public final long getDatabasePage() {
        return databasePage;
    }

    /**
     * Returns the userId of the connected user.
     * 
     * @return the userId of the connected user.
     */
    final int getUserId() {
        return userId;
    }

    /**
     * Returns the groupIds of the connected user.
     * 
     * @return the groupIds of the connected user.
     */
    final int[] getGroupIds() {
        return groupIds;
    }

    /**
     * Returns the database with the supplied databasePage.
     * 
     * @param dbPage
     *            the database Page of the database to be returned.
     * @return the database.
     */
    public final Database getDatabaseRef(long dbPage) {
        // Each call wraps the page in a new Database object.
        Page page = getPage(dbPage);
        return new Database(page, 0);
    }

    /**
     * Returns the database of this session, or null when there is none.
     * 
     * @return the database.
     */
    public final Database getDatabaseInternal() {
        // Database page 0, the superuser case, yields null.
        if (databasePage == 0) {
            return null;
        }
        return getDatabaseRef(databasePage);
    }

    /**
     * Returns the current user name used.
     * 
     * @return the current user name used.
     */
    final String getCurrentUserName() {
        return currentUserName;
    }

    /**
     * Returns the database name that current user use.
     * 
     * @return the database name that current user use.
     */
    final String getCurrentDatabaseName() {
        return currentDatabaseName;
    }

    /**
     * rollback connected user's update.
     * 
     * @param undoOtherUserUpdates
     *            rollback as System kernel's user all update.
     */
    abstract void rollbackAllUpdates(boolean undoOtherUserUpdates);

    /**
     * Called at start of XA association with transaction manager.
     */
    public final synchronized void xaStart() {
        associatedXAResources++;
    }

    /**
     * Called at end of XA association with transaction manager.
     */
    public final synchronized void xaEnd() {
        // The join is dropped only when the last XA association ends, and without checking which
        // thread calls.
        associatedXAResources--;
        if (associatedXAResources == 0) {
            joinedThread = null;
        }
    }

    /**
     * Called by the transaction manager to prepare for commit.
     * 
     * @param xid
     *            the transaction id.
     * @return the result.
     */
    abstract int doXaPrepare(Xid xid);

    /**
     * Prepares the transaction for an XA commit.
     * 
     * @param xid
     *            The XA id.
     * @return XA_RDONLY for a read only session, else the result of
     *         doXaPrepare.
     */
    public final int xaPrepare(Xid xid) {
        // A read-only session skips prepareCommit and reports XA_RDONLY.
        if (readonly) {
            return javax.transaction.xa.XAResource.XA_RDONLY;
        }
        prepareCommit();
        return doXaPrepare(xid);
    }

    /**
     * Sets an option for this transaction. Which options are valid is server
     * specific.
     * 
     * @param option
     *            Option for this transaction.
     */
    public abstract void setXaOption(boolean option);

    /**
     * an option for this transaction. Which options are valid is server
     * specific.
     * 
     * @return the option for this transaction.
     */
    public abstract boolean getXaOption();

    /**
     * Sets the timeout for waiting in the XA prepared state.
     * 
     * @param timeout
     *            the timeout.
     */
    public abstract void setWaitInPreparedStateTimeout(long timeout);

    /**
     * Returns the time the server will wait in the XA prepared state.
     * 
     * @return the timeout.
     */
    public abstract long getWaitInPreparedStateTimeout();

    /**
     * Creates a new segment. This method does not check for the existence of
     * the segment.
     * 
     */
    abstract SegmentBase createSegment(String segmId, Database database,
            String name, String libraryId, long rootId, int options, boolean includeUndo);

    /**
     * Use only for temporary segments
     */
    abstract SegmentBase createTemporaryDataSegment(Database database,
            String name, String libraryId, long rootId);

    abstract void createSegmentInternalStructures(SegmentBase segmFileRef,
            boolean temp);

    /**
     * Creates a new session connected to the same database as the same user.
     * 
     * @return clone
     */
    public final Session cloneSession() {
        checkNotTerminated();
        checkJoined();

        Session clone = getServer().createSession();
        // The clone gets the same database page, user, group array and names; doCloneSessionFrom
        // runs after that identity is set.
        clone.setCurrentDatabaseAndUser(databasePage, userId, groupIds,
                currentDatabaseName, currentUserName);
        clone.doCloneSessionFrom(this);
        // Assigned directly, without the joined check that setUserClassLoader performs.
        clone.userClassLoader = userClassLoader;
        return clone;
    }

    /**
     * Clones the state of the source session
     * 
     * @param source
     */
    abstract void doCloneSessionFrom(Session source);

    /**
     * Imports an object of another read only session into this read only
     * session by cloning it.
     * 
     * @param object
     *            The object to import into this session.
     * @return The imported object.
     */
    @SuppressWarnings("unchecked")
    public <T extends StoredObject> T importObject(T object) {
        if (object == null) {
            return null;
        }
        // Both sessions must be read-only, checked only when assertions are enabled. A null object
        // is passed through as null.
        assert (readonly);
        assert (object.getSession().readonly);
        return (T) object.cloneObjectTo(this);
    }

    /**
     * Returns the current connected Database.
     * 
     * @return the current connected Database.
     */
    public final Database getDatabase() {
        checkNotTerminated();
        checkJoined();
        // Requires an open transaction; getDatabaseInternal itself does not check.
        checkInTransaction();

        return getDatabaseInternal();
    }

    /**
     * Returns the number of pages that can be cached in the currently active
     * cache.
     * 
     * @return the number of pages that can be cached in the currently active
     *         cache.
     */
    public final int getCacheMaximumPages() {
        return getBufferPool().getCachePages();
    }

    /**
     * Returns the federation.
     * 
     * @return the federation.
     */
    @Override
    public abstract AbstractFederation getFederation();

    /**
     * Returns a reference to the currently connected user.
     * 
     * @return a reference to the currently connected user.
     */
    public final MinetraUserIf getUser() {
        checkConnected();
        // The superuser has no user object and gets null.
        if (databasePage == 0) {
            return null;
        }
        return new com.minetra.kernel.authority.UserImpl(
                this, currentUserName);
    }

    /**
     * Returns whether or not this session has read only semantics.
     * 
     * @return whether or not this session has read only semantics.
     */
    public final boolean getReadOnlyMode() {
        return readonly;
    }

    /**
     * Sets the internal read only flag.
     * 
     * @param newState
     *            The state to set.
     */
    final void setReadOnlyModeInternal(boolean newState) {
        readonly = newState;
    }

    /**
     * Sub method for setReadOnlyMode.
     * 
     * @param switchTo
     *            True to switch to readonly mode.
     * @return the new mode of this session, which can be false when write
     *         permissions are not available.
     */
    abstract boolean doSetReadOnlyMode(boolean switchTo);

    /**
     * Sets the readonly mode of this session.
     * 
     * @param switchTo
     *            true when switching to read only mode.
     * @exception MinetraException
     *                when a transaction is active.
     */
    public final void setReadOnlyMode(boolean switchTo) {
        checkJoined();
        checkNotInTransaction();
        // Nothing is asked of the server when the mode already matches.
        if (switchTo != readonly) {
            boolean newState = doSetReadOnlyMode(switchTo);

            // only change internal mode as far as the server allows it
            setReadOnlyModeInternal(newState);
        }
    }

    /**
     * Checks if this session was already terminated.
     * 
     * @return true when the server of this session is gone.
     */
    public final boolean isTerminated() {
        // The session counts as terminated once getServerInternal returns null.
        if (getServerInternal() == null) {
            return true;
        }
        return false;
    }

    /**
     * Gets the server.
     * 
     * @return the server.
     */
    abstract Server getServerInternal();

    /**
     * Sets the userClassLoader for this session.
     * 
     * @param classloader
     *            the classloader to use
     */
    @Override
    public final void setUserClassLoader(ClassLoader classloader) {
        checkJoined();
        userClassLoader = classloader;
    }

    /**
     * Creates a temporary document.
     * 
     * @return the temporary document.
     */
    @Override
    public final DomDocument createTemporaryDocument() {
        checkJoined();
        checkInTransaction();
        // The superuser is refused because it has no database: getDatabaseInternal returns null
        // for database page 0, and the segment lookup below needs one.
        checkNotSuperUser();
        // Option value 8 carries the bit that noLogging reads as no logging, so temporary
        // documents are not logged.
        int options = 8;

        Database database = getDatabaseInternal();
        SegmentBase segmentRef = database.getTemporaryOrRootSegment();

        DomDocument document = DomDocument.createDocument(segmentRef, null, 0L,
                options);
        document.initialize();
        return document;
    }

    /**
     * Creates a temporary blob.
     * 
     * @return the temporary blob.
     */
    @Override
    public final DomBlobNode createTemporaryBlob() {
        checkJoined();
        checkInTransaction();
        checkNotSuperUser();
        // Same no-logging option value 8 as for temporary documents.
        int options = 8;

        Database database = getDatabaseInternal();
        SegmentBase segmentRef = database.getTemporaryOrRootSegment();

        DomBlobNode blob = DomBlobNode.createBlob(segmentRef, null, 0L, options);
        blob.initialize();
        return blob;
    }

    /**
     * Returns a connected minetra dom implementation.
     * 
     * @return the dom implementation.
     */
    @Override
    public com.minetra.dom.DomImplementationImpl getTemporaryDOMImplementation() {
        return new com.minetra.dom.DomImplementationImpl(this);
    }

    /**
     * Interrupts lock wait in the engine.
     */
    abstract void interruptLockWait();

    /**
     * Asks the session to interrupt the current operation. The interrupt status
     * is set and a lock wait is interrupted.
     */
    public final void interrupt() {
        // May be called from a thread other than the joined one. It only raises the flag and
        // interrupts a lock wait; the joined thread sees the flag at its next checkInterrupt or
        // interrupted call.
        sessionInterrupted = true;
        interruptLockWait();
    }

    /**
     * Returns and clears the interrupted state of the session.
     * 
     * @return true when the session has been interrupted.
     * @exception MinetraException
     *                when the session was not joined by the current thread
     */
    public final boolean interrupted() {
        checkJoined();
        if (sessionInterrupted) {
            // Reading the status through interrupted() clears it on both client and server side;
            // isInterrupted leaves it set.
            clearInterruptStatus();
            return true;
        }
        return false;
    }

    /**
     * Looks at the interrupted state of the session without changing that
     * state.
     * 
     * @return true when the session has been interrupted since the last
     *         invocation of {@link #interrupted}.
     */
    public final boolean isInterrupted() {
        return sessionInterrupted;
    }

    /**
     * Returns the current driver that this is the session of.
     * 
     * @return the driver.
     */
    public final MinetraDriverIf getDriver() {
        return getServer().getDriver();
    }

    /**
     * Waits for the given time stamp without a timeout.
     * 
     * @param mark
     *            The time stamp
     */
    @Override
    public final void waitForTimeStamp(TimeStamp mark) {
        waitForTimeStamp(mark, 0L);
    }

    /**
     * Waits for the given time stamp on the given node without a timeout.
     * 
     * @param node
     *            The node name
     * @param mark
     *            The time stamp
     */
    @Override
    public final void waitForTimeStamp(String node, TimeStamp mark) {
        waitForTimeStamp(node, mark, 0L);
    }

    /**
     * Returns the userClassLoader for this session.
     * 
     * @return the classloader to use
     */
    public final ClassLoader getUserClassLoader() {
        ClassLoader localLoader = userClassLoader;

        // Lookup order: the session's own loader, then the server's, then
        // getDefaultUserClassLoader.
        if (localLoader != null) {
            return localLoader;
        }

        ClassLoader driverLoader = getServer().getUserClassLoader();

        if (driverLoader != null) {
            return driverLoader;
        }

        return getDefaultUserClassLoader();
    }

    /**
     * Returns the context class loader of the current thread when the class
     * loader of the driver is one of its ancestors, else the class loader of
     * the driver.
     */
    public static ClassLoader getDefaultUserClassLoader() {
        ClassLoader thread = Thread.currentThread().getContextClassLoader();
        ClassLoader driver = MinetraDriverFactory.class.getClassLoader();

        if (thread == null) {
            return driver;
        }

        // Walks up from the context loader until the driver's loader is met. Example: a context
        // loader whose parent is the driver's loader is returned. A chain that reaches its root
        // without meeting it yields the driver's loader. A loader that is its own parent counts as
        // a root, so the walk always ends.
        for (ClassLoader check = thread; check != driver;) {
            ClassLoader parent = check.getParent();

            if ((parent == null) || (parent == check)) {
                return driver; // driver loader is no ancestor
            }

            check = parent;
        }

        return thread; // driver on path from application up
    }

    /**
     * Returns an XQuery compiler for this session.
     * 
     * @return an XQueryCompiler object.
     */
    @Override
    public MinetraXQueryCompilerIf getXQueryCompiler() {
        return new XQueryCompilerImpl(this);
    }

    /**
     * Loads the given class name using the user class loader, as returned by
     * getUserClassLoader().
     * 
     * @param className
     *            The fully qualified class name.
     * @return the instantiated class, if successful.
     * @exception ClassNotFoundException
     *                when the class is not found.
     */
    public final Class<?> classForName(String className)
            throws ClassNotFoundException {
        ClassLoader customClassLoader = getUserClassLoader();
        // Passing true runs the static initializers of the loaded class.
        return Class.forName(className, true, customClassLoader);
    }

    /**
     * Return user id of currently connected user.
     * 
     * @return user id.
     */
    public final int getCurrentUserId() {
        return userId;
    }

    /**
     * Return whether current user is in given group.
     * 
     * @return true if current user is in given group.
     */
    public final boolean currentUserInGroup(int groupId) {
        // groupIds must be sorted ascending for binarySearch to find a member. It is null after
        // disconnect, and then this call throws NullPointerException.
        if (Arrays.binarySearch(groupIds, groupId) >= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This method allocates and initializes data structures for concurrent
     * index.
     * 
     * @return rootpageId of index.
     */
    public abstract long createConcurrentIndex(SegmentBase segmentRef,
            int keyType, int pageType, boolean forDblElement);

    /**
     * Returns the concurrent index on the given page.
     * 
     * @return index.
     */
    public abstract AbstractIndex getConcurrentIndex(long pageID,
            boolean isDblElementIndex);

    /**
     * This method allocates and initializes data structures for concurrent
     * segment directory name table.
     * 
     * @param segmentRef
     *            The segment to create the table for.
     * @return the page ids of the new concurrent string table.
     */
    public abstract long[] createConcurrentNamebase(SegmentBase segmentRef);

    /**
     * getConcurrentNamebase.
     * 
     * @return The AbstractStringTable pointed to by pageID.
     */
    public abstract AbstractStringTable getConcurrentNamebase(long pageID);

    /**
     * create structure for external index.
     * 
     * @return rootId for external index structure
     */
    public abstract long createExternalIndexStructures(
            SegmentBase segmentRef, ExternalIndex.ExternalStructureType extIndexType,
            MinetraExternalIndexConfigurationIf configuration, UUID uuid);

    /**
     * This method creates layout for storage.
     */
    public abstract List<Pair<String, String>> externalIndexCreateStorageLayout(
            SegmentBase segmentRef, String segmId, String path,
            List<String> segmentIds, int groupingFactor);

    /**
     * Returns the RPC connection receiver.
     * 
     * @return the receiver.
     */
    final RemoteRequestHandler getReceiver() {
        return receiver;
    }

    /**
     * Sets the receiver.
     * 
     * @param r
     *            the receiver to set.
     */
    final void setReceiver(RemoteRequestHandler r) {
        receiver = r;
    }

    /**
     * Returns the stack trace of the receiver, or of the current thread when
     * there is no receiver.
     * 
     * @return the stack trace.
     */
    final StackTraceElement[] getStackTrace() {
        if (getReceiver() == null) {
            return (new Throwable()).getStackTrace();
        } else {
            return getReceiver().getStackTrace();
        }
    }

    /**
     * Checks the freeList against the actual page state.
     * 
     * @param full
     *            - check complete freeList if true
     */
    public abstract void checkCleanliness(boolean full);

    /**
     * Waits for the empty queue of the segment cleaner.
     */
    public abstract void waitForSegmentCleanerEmptyQueue();

    /**
     * closes all external indexes on the segment.
     */
    public abstract void externalIndexCloseAllOnSegment(
            SegmentBase segmentRef);

    public abstract void externalIndexCreate(IndexContext indexName,
            String path, long rootPageId);

    public abstract Collection<String> externalIndexDelete(
            SegmentBase segmentRef, IndexContext indexContext);

    public abstract void externalIndexUpgrade(SegmentBase segmentRef,
            IndexContext indexContext);

    public abstract long getExternalIndexNumberOfKeys(SegmentBase segmentRef, IndexContext indexContext);

    public abstract long getExternalIndexNumberOfValues(SegmentBase segmentRef, IndexContext indexContext);

    public abstract void externalIndexAddEntry(SegmentBase segmentRef,
            Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> names, long nodeID,
            boolean isAttributeEntry, int pathID, IndexContext indexContext);

    public abstract void externalIndexRemoveAllKeys(SegmentBase segmentRef,
            IndexContext indexContext);

    public abstract long externalIndexGetStorageSize(SegmentBase segmentRef, IndexContext indexContext);

    public abstract List<Long> getExternalIndexStructuresAllPages(IndexContext indexContext);

    /** actual implementation to remove data from index */
    public abstract void externalIndexRemoveEntry(SegmentBase segmentRef,
            Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> entries, long nodeID,
            int namespaceIndex, IndexContext indexContext);

    public abstract void externalIndexAddSubPath(SegmentBase segmentRef,
            String referenceTimeStamp, MinetraSubPathIf subPath,
            IndexContext indexContext, boolean waitForSubPathsToFinish);

    public abstract void externalIndexRemoveSubPath(SegmentBase segmentRef,
            String pathId, IndexContext indexContext, boolean transactional);

    public abstract void externalIndexSetFinalMergeSchedule(
            SegmentBase segmentRef, String scheduleExpression,
            IndexContext indexContext);

    public abstract void externalIndexSetFinalMergeNoLogging(
            SegmentBase segmentRef,
            IndexContext indexContext, MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions mergeLoggingOptions);

    public abstract MinetraExternalIndexConfigurationIf externalIndexGetConfig(IndexContext indexContext);

    public abstract boolean externalIndexIsCorrupt(SegmentBase segmentRef,
            IndexContext indexContext);

    public abstract boolean externalIndexIsCompressionMappingMergeable(
            SegmentBase segmentRef, long rootPageId);

    public abstract boolean externalIndexCheckConsistency(
            SegmentBase segmentRef, Set<Integer> pathIds,
            ReportPrinter printWriter, int options, boolean repair,
            IndexContext indexContext);

    public abstract void externalIndexWarmup(IndexContext indexName,
            Collection<String> paths, PrintWriter out);

    /**
     * Return store Document of external index structure.
     */
    public abstract MultiPathConfigurationDocument externalIndexGetConfigurationDocument(
            final IndexContext indexContext, DomDocument document);

    /**
     * A class for representing time stamp.
     */
    static class TimeStampImpl implements TimeStamp {
        private static final long serialVersionUID = 3297738144998515787L;
        final long value;

        TimeStampImpl(long l) {
            value = l;
        }

        /**
         * Returns the long representation of the timestamp.
         * 
         * @return the long representation of the timestamp.
         */
        long longValue() {
            return value;
        }
    }

    /**
     * Repairs the external index with the given name in the index list of the
     * given library child.
     * 
     * @param library
     *            The owner of the index list to look in.
     * @param indexName
     *            The name of the index to repair.
     * @param mode
     *            The mode in which to repair the index.
     * @param parameters
     *            The parameters.
     * @param printWriter
     *            The Writer to write to.
     */
    public void repairIndex(MinetraLibraryChildIf library, String indexName,
            MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions mode,
            Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> parameters,
            ReportPrinter printWriter) {
        performIndexAction(library, indexName, mode, parameters, printWriter,
                true);

    }

    /**
     * Fetches statistics on the external index with the given name in the
     * index list of the given library child.
     * 
     * @param library
     *            The owner of the index list to look in.
     * @param indexName
     *            The name of the index to get statistics for.
     * @param mode
     *            The mode in which to get the index statistics.
     * @param parameters
     *            The parameters.
     * @param printWriter
     *            The Writer to write to.
     */
    public void getIndexStatistics(MinetraLibraryChildIf library,
            String indexName, MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions mode,
            Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> parameters,
            ReportPrinter printWriter) {
        performIndexAction(library, indexName, mode, parameters, printWriter,
                false);
    }

    /**
     * Fetches statistics on all lucene indices known to the supplied library.
     * 
     * @param library
     *            the library
     * @param recursive
     *            whether child libraries are included
     * @param statisticsOptionsWithParams
     *            The options to display statistics for and its parameters
     * @param printWriter
     *            The Writer to write to.
     */

    public void getLibraryIndexStatistics(DomLibrary library, boolean recursive,
            List<MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions> statisticsOptionsWithParams,
            ReportPrinter printWriter) {
        doLibraryIndexAction(library, recursive, statisticsOptionsWithParams,
                printWriter);
    }

    /**
     * Performs attempted repair or statistics on the external index with the
     * given name in the index list of the given library child.
     * 
     * @param library
     *            the library child
     * @param indexName
     *            The name of the index to repair or get statistics for.
     * @param objRepairOption
     *            The mode in which to repair or get statistics for the index.
     * @param parameters
     *            The parameters
     * @param printWriter
     *            The Writer to write to.
     * @param repair
     *            If repair should be attempted.
     */

    private void performIndexAction(MinetraLibraryChildIf library,
            String indexName, Object objRepairOption,
            Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> parameters,
            ReportPrinter printWriter, boolean repair) {
        // The library child is locked before its index list is read.
        library.lock(1);
        MinetraIndexIf index = library.getIndexList().getIndex(indexName);
        if (index == null) {
            throw new MinetraException(1823,
                    "index with name=" + indexName + " does not exist");
        }
        // Only type 11 is accepted, the type the message calls external. The cast to ExternalIndex
        // below relies on this check.
        if (index.getType() != 11) {
            throw new MinetraException(1908,
                    "index with name=" + indexName + " is not external");
        }

        ExternalIndex extIndex = (ExternalIndex) ((MinetraIndex) index)
                .getIndexBase();
        if (repair) {
            doRepairIndexAction(objRepairOption, extIndex.getRootPageId(),
                    parameters, printWriter, extIndex.getInfoRecord());
        } else {
            doStatisticsIndexAction(objRepairOption, extIndex.getRootPageId(),
                    parameters, printWriter, extIndex.getInfoRecord());
        }
    }

    /**
     * Do backup of libraries
     * 
     * @param libs
     *            the libraries
     * @param channel
     *            the channel to write to
     */
    public abstract void backupLibrary(Collection<MinetraLibraryIf> libs,
            WritableByteChannel channel);

    /**
     * lock all segments for final merge on commit.
     */
    public abstract void lockFinalMergesOnCommit();

    /**
     * unlock all segments for final merges.
     */
    public abstract void unlockFinalMergesOnCommit();

    /**
     * method to execute search on external indexes.
     */
    public abstract FullTextResults externalIndexExecute(
            SegmentBase segmentRef, boolean isAttribute,
            List<ExternallyOptimizableConditionIf> searchConditions,
            List<OrderByClauseIf> orderByClauses, List<List<PathStep>> steps,
            int maxResults, ExternalOptimizerDebugIf debugFlags,
            boolean fetchMetaInfoSubpaths, IndexContext indexContext);

    /**
     * add all segments from other index
     */
    public abstract void externalIndexAddIndex(SegmentBase sourceSegRef, SegmentBase targetSegRef,
            IndexContext sourceIndex, IndexContext targetIndex);

    public CorruptionReporter getConsistencyChecker(Database db) {
        // One checker per database is created on first use and reused until
        // clearCachedConsistencyCheckers. The map is a plain HashMap.
        CorruptionReporter checker = databaseChekers.get(db);
        if (checker == null) {
            checker = getConsistencyCheckerInternal(db);
            databaseChekers.put(db, checker);
        }
        return checker;
    }

    public void clearCachedConsistencyCheckers() {
        databaseChekers.clear();
    }

    abstract CorruptionReporter getConsistencyCheckerInternal(Database db);

    public void setCheckBinding(boolean check) {
    };

    public boolean getCheckBinding() {
        return true;
    }

    /**
     * Increments the internal page counter.
     */
    void incrementPagesRead() {
        pagesRead++;
    }

    /**
     * Returns the number of pages read by this transaction.
     * 
     * @return number of pages read by this transaction.
     */

    public long getPagesRead() {
        return pagesRead;
    }

    public boolean isRemoteSession() {
        return isRemoteSession;
    }

    /**
     * getter methode for private segment map
     * 
     * @return {@link #privateSegmentIdsMap}
     */
    public SegmentListMap getPrivateSegmentIdsMap() {
        return privateSegmentIdsMap;
    }

    /**
     * getter methode for private descendant segment ids
     * 
     * @return {@link #privateDescendantSegmentIdsMap}
     */
    public SegmentListMap getPrivateDescendantSegmentIdsMap() {
        return privateDescendantSegmentIdsMap;
    }

    /**
     * @return Returns the releasedSegments.
     */
    public Set<String> getReleasedSegments() {
        return releasedSegments;
    }

    /**
     * @return Returns the unusableSegmentFiles.
     */
    public BitSet getUnusableSegments() {
        return unusableSegmentFiles;
    }

    /**
     * Check owner id of data pages. Return false if owner ids mismatch found.
     * Every page is checked.
     * 
     * @param pageSessionId
     *            - the expected owner id
     * 
     * @param dataPageIds
     *            - the pages to check
     * 
     */
    public boolean checkPagesOwner(long pageSessionId,
            List<Long> dataPageIds, ReportPrinter printWriter,
            String streamIdentification) {
        boolean result = true;
        for (Long pageId : dataPageIds) {
            byte[] bytes = getPage(pageId).getDataReadOnly();
            // checkPageOwner is evaluated before result, so every page is checked and reported
            // even after an earlier mismatch.
            result = checkPageOwner(pageSessionId, bytes, pageId,
                            printWriter, true, streamIdentification)
                    && result;
        }
        return result;
    }

    /**
     * Check page ownership.
     * 
     * @return true if check passed ok
     */
    public boolean checkPageOwner(long pageSessionId, byte[] bytes,
            long pageId, ReportPrinter printWriter, boolean allPage,
            String streamIdentification) {
        boolean result = true;
        // Any failure while reading the owner id, including an Error, is printed and reported as a
        // failed check instead of propagating.
        try {
            long ownerId = Page.getOwnerId(bytes);
            if (pageSessionId != ownerId) {
                printWriter.println("Owner object with name="
                        + streamIdentification + " is corrupted, ownerid="
                        + Long.toHexString(ownerId) + " of page="
                        + Long.toHexString(pageId) + " is not correct,"
                        + " must be id=" + Long.toHexString(pageSessionId));
                result = false;
            }
        } catch (Throwable ex) {
            String message = ex.getMessage();
            printWriter.println(message);
            result = false;
        }
        return result;
    }

    /**
     * used by the consistency checker to turn on/off the writable check
     */
    public abstract void setSkipWritableCheck(boolean skipWritableCheck,
            long pageId);

    /**
     * Set the flag to skip distributed deadlock detection. This is a no-op by
     * default.
     * 
     * @param skipDistributedDeadlockCheck
     */
    public void setSkipDistributedDeadlockDetection(
            boolean skipDistributedDeadlockCheck) {
        // do nothing.
    }

    /**
     * call to return all segment ids correspondent to current library, other
     * libraries and segments from detachable segments of the library. The
     * implementation obtains detachable segments information from
     * <code>segmentIdsMap</code> and <code> descendantSegmentIdsMap</code>
     * according to <code>fromInMemoryMaps</code>. The <code>segment</code> is
     * new current library for the process.
     * 
     */
    public Collection<String> getAllSegmentIdsForOwnerLibrary(String segment,
            boolean fromInMemoryMaps) {

        // The in-memory path follows the segment ids maps and returns ids in insertion order
        // without duplicates.
        if (fromInMemoryMaps) {
            Collection<String> allSegments = Sets.newLinkedHashSet();
            addToAllSegments(allSegments, segment);
            return allSegments;
        } else {

            SegmentBase seg = getDatabase().getSegment(segment);
            assert (seg.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT);

            // An unusable root segment is marked temporary before its library page is read.
            if (!seg.isUsable()) {
                seg.setTemporary(true);
            }

            long pageid = seg.getDetachableLibraryPageId();
            // Page id 0 means the root has no library page; only the root's own id is returned.
            if (pageid != 0) {
                // get library
                final DomLibrary lib = DomLibrary.newDomLibrary(
                        this.getPage(pageid), 0);

                // get all segment ids of this library
                return lib.getAllSegmentIds(true);
            } else {
                // no library page: the segment ids are loaded from the name
                // base
                final String segmId = seg.getId();
                DomLibrary.loadSegmentIds(segmId);
                return Lists.newArrayList(segmId);
            }

        }
    }

    /**
     * Adds segments ids to output collection using recursive call for every
     * descendant segment.
     */
    private void addToAllSegments(Collection<String> allSegments, String segment) {
        // A segment without an entry in the segment ids map adds nothing. The recursion keeps no
        // visited set, so the descendant maps must not form a cycle.
        if (keyExistsInSegmentIdsMap(segment)) {
            Collection<String> segs = getSegmentIds(segment);
            assert segs != null;
            allSegments.addAll(segs);
            
            // check again for detachable segments
            Collection<String> descendantSegments = getDescendantSegmentIds(segment);
            assert descendantSegments != null;
            allSegments.addAll(descendantSegments);
            for (String seg : descendantSegments) {
                addToAllSegments(allSegments, seg);
            }
        }
    }

    /**
     * set segments of the released detachable roots to unattached state (by
     * setting their libraryPath to null) and clean up segmentIdsMap.
     */
    private void resetLibraryPathForDetachableRoots() {

        // Two passes: segment paths are reset while each root's map entries still exist, since
        // getSegmentIds reads them. The entries are removed only in the second pass.
        for (String seg : getReleasedSegments()) {
            SegmentBase rootSegmentRef = getDatabase().getSegment(seg);
            long pageid = rootSegmentRef.getDetachableLibraryPageId();
            if (pageid == 0) {
                // no library page: the segment ids are loaded from the name
                // base
                DomLibrary.loadSegmentIds(rootSegmentRef.getId());
                continue;
            }

            assert (rootSegmentRef.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT);
            for (String s : getSegmentIds(seg)) {
                SegmentBase segmentRef = getDatabase().getSegment(s);
                // Library path null and root page id -1 together put the segment in the unattached
                // state.
                segmentRef.setLibraryPath(null);
                segmentRef.setRootPageId(-1);
            }
        }

        for (String seg : getReleasedSegments()) {
            removeAllFromSegmentIds(seg);
            removeAllFromDescendantSegmentIds(seg);
        }

        // The released set is emptied so the same roots are not reset again at the next checkpoint
        // or commit.
        getReleasedSegments().clear();
    }

    /**
     * Return id of page which is root of segment's LIList.
     * 
     * @param segmentRef
     * @return id of page which is root of segment's LIList.
     */
    public abstract long getSegmentLIListId(SegmentBase segmentRef);

    /**
     * Check index usable or not.
     * 
     * @param segm
     * @return index usable or not.
     */
    abstract boolean externalIndexIsUsable(SegmentBase segm,
            IndexContext indexContext);

    /**
     * Gets all the unusable libraries in a particular database
     * 
     * @param database
     * @return the collection with libraries segment ids.
     */
    abstract Collection<String> getAllUnusableLibraries(Database database);

    /**
     * Return all segments from the reservation list of the database.
     */
    abstract IterableIterator<? extends SegmentBase> getReservedSegments(
            Database database);

    /** Removes all reserved segments with given id from the list */
    abstract Collection<String> removeReservedSegments(Database database,
            String id);

    abstract Collection<MinetraExternalIndexInfoIf> getAllUnusableExternalIndexesInternal();

    /**
     * Returns all unusable external indexes with the object path filled in.
     * Info records of corrupted objects are left without a path.
     * 
     * @return the info records.
     */

    public Collection<MinetraExternalIndexInfoIf> getAllUnusableExternalIndexesWithFullInfo() {

        Collection<MinetraExternalIndexInfoIf> infos = getAllUnusableExternalIndexesInternal();
        for (MinetraExternalIndexInfoIf info : infos) {
            try {
                // A record whose object cannot be read (MinetraDataCorruptionException) keeps no
                // path and is still returned.
                long nodeId = info.getObjectId();

                // node id -> page id + slot ref
                long pageId = StoredObject.getPageidFromPS(nodeId);

                // page id -> fullPath
                String objectPath = SegmentBackedNode.wrap(
                        new Page(this, pageId), 0).getFullPath();
                // Every record is expected to be an MinetraExternalIndexInfoImpl; any other type
                // fails this cast.
                MinetraExternalIndexInfoImpl ref = (MinetraExternalIndexInfoImpl) info;
                ref.setObjectPath(objectPath);
            } catch (MinetraDataCorruptionException ex) {
                // skip corrupted info record.
                continue;
            }
        }

        return infos;
    }

    /** method to handle usabel attribute of the segment file */
    public abstract void setExternalIndexState(Collection<String> ids,
            MinetraSegmentIf.SegmentState usable, Map<String, MinetraSegmentIf.SegmentState> oldstate);

    public abstract void closeExternalIndexes(Collection<String> segmentIds, String databaseName, String library);

    /** Upgrading external indexes while attaching a library. */
    public abstract  Multimap<String, Pair<String, String>> upgradeExternalIndexesDuringAttach(String library,
            String databaseName, Set<String> unusableLibrarySegments);
    
    /** return databasePage of given dbName */
    abstract long getDatabasePageByDbName(String dbName);
    
    /**
     * add given parallel result to holder in the session. 
     * @param pathExpr
     */
    public void addParallelResultToClose(ParallelPathExpr pathExpr) {
        parallelModeQueryResults.add(pathExpr);
    }


    /**
     * Closes all parallel Results and removes these results. 
     */
    public void closeAndRemoveAllParallelResults() {
        // The set is concurrent, so results added by other threads while this loop runs do not
        // break the iteration.
        for (ParallelPathExpr pathExpr : parallelModeQueryResults) {
            pathExpr.close();
        }
        parallelModeQueryResults.clear();
    }


    /**
     * @param resultSequence
     *            the result to remove
     */
    public void removeParallelResult(ResultSequence resultSequence) {
        parallelModeQueryResults.remove(resultSequence);
    }


    /**
     * @return whether there are no parallel results
     */
    public boolean checkParallelModeQueryResultsEmpty() {
        return parallelModeQueryResults.isEmpty();
    }

    void setErrorChannelId(int id) {
        errorChannelId = id;
    }

    int getErrorChannelId() {
        return errorChannelId;
    }

    /**
     * return allocation extent size for given segment. if allocation extent
     * size is not set for the current session return <code>0</code>.
     * 
     * @param segId segment Id
     * @return allocation extent size for given segment. 
     */
    int getAllocationExtentSize(String segId) {
        Integer val = allocationExtentSizeMap.get(segId);
        // A segment without its own extent size in this session yields 0.
        return val == null ? 0 : val;
    }

    /**
     * 
     * @param segmId
     * @param extentSize
     */
    abstract void setAllocationExtentSize(String segmId, int extentSize);
    
    /** return number of pre-allocated pages */
    int getPreAllocatedPagesNum(String segId){
        // At most one page is pre-allocated per segment, so this is 0 or 1.
        return segmentSecondPagesMap.get(segId) != null ? 1 : 0;
    }

    // Ingest indexer related.

    /**
     * Fetches the index names and segment ids they belong to.
     * 
     * @return pairs of index names and segment ids.
     */
    public abstract List<Pair<String, String>> getAllIndexNamesAndSegmIds();

    /**
     * See {@link PageAllocator}.
     */
    public abstract PageAllocator getIndexInConstruction(long pageid);

    /**
     * update to backlog; see {@link PageAllocator}.
     */
    public abstract void indexInConstructionUpdateToBackLog(long pageId,
            long objectId, int offset);

    /**
     * update from backlog; see {@link PageAllocator}.
     */
    public abstract void indexInConstructionUpdateFromBackLog(long objectId);

    /**
     * get node ids from the allocator
     * 
     * @return node ids.
     */
    public abstract long[] indexInConstructionGetNextBatch(long pageId, int num);

    /**
     * release the pageId from the allocator
     */
    public abstract void indexInConstructionRelease(long pageId);

    public abstract boolean keyExistsInSegmentIdsMap(String key);
    
    public abstract boolean keyExistsInDescendantSegmentIdsMap(String key);
    
    public abstract Collection<String> getSegmentIds(String key);

    public abstract Collection<String> getDescendantSegmentIds(String key);

    public abstract void addToSegmentIds(String key, String value);
    
    public abstract void addToDescendantSegmentIds(String key, String value);
    
    public abstract void addAllToSegmentIds(String key, Collection<String> value);
    
    public abstract void addAllToDescendantSegmentIds(String key, Collection<String> value);
    
    public abstract void removeAllFromSegmentIds(String key);
    
    public abstract void removeAllFromDescendantSegmentIds(String key);
    
    public abstract void removeFromSegmentIds(String key, String value);
    
    public abstract void removeFromDescendantSegmentIds(String key, String value);
    
    abstract public void replaceValuesInDescendantSegmentIds(String key, Collection<String> values);
    
    abstract public String findKeyInSegmentIdsMap(String value);
    
    /** Changes the library path of the given segments. */
    public abstract void libraryChangeSegmentsLibraryPath(Database database, Collection<Pair<String, String>> segmRefIdAndLibPagePair);
    
    /** Set the library root id to the segments.*/
    public abstract void librarySetSegmentsLibraryId(Database database, Collection<Pair<String, Long>> segmentIdLibraryIdPairs);

    /** Detaches the given segments. */
    public abstract void detachSegments(Database database,
            Collection<Pair<String, Boolean>> value);

    /** repair action on the external index identified by the page id. */
    public abstract void doRepairIndexAction(Object objRepairOption, long pageId,
            Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> params,
            ReportPrinter printWriter, IndexContext indexContext);

    public abstract void doStatisticsIndexAction(Object objStatsOptions,
            long pageId,
            Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> params,
            ReportPrinter printWriter, IndexContext indexContext);

    public abstract void doLibraryIndexAction(DomLibrary library, boolean recursive,
            List<MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions> optionsWithParameters,
            ReportPrinter printWriter);

    public void clearLuceneDeleteSegments() {
         luceneSegmentsToDelete.clear();
    }

    public Collection<String> getLuceneDeleteSegments() {
        return luceneSegmentsToDelete;
    }

    public void addLuceneSegmentDelete(String id) {
        luceneSegmentsToDelete.add(id);
    }

    void deleteLuceneSegments(Collection<String> llSegmIds, boolean doExplicitTransaction) {
        // An empty collection returns before any transaction is begun.
        if (llSegmIds.isEmpty()) {
            return;
        }
        if (doExplicitTransaction) {
            begin();
        }
        try {
            for (final String segId : llSegmIds) {
                SegmentBase segRef = getDatabase().getSegment(segId);
                assert (segRef.getUsage() != MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT);
                // Detachable segments only release their resources, and all others are
                // force-deleted. Detachable roots are not expected here.
                if (segRef.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE) {
                    segRef.releaseResources();
                } else {
                    segRef.forceDelete();
                }
            }                
            if (doExplicitTransaction) {
                commit();
            }
        } finally {
            // If commit was not reached, the transaction begun here is still open and is rolled
            // back. When doExplicitTransaction is false, the caller's transaction is left as it
            // is.
            if (doExplicitTransaction && isOpen()) {
                rollback();
            }       
        }
    }

    public abstract MinetraMultiPathIndexIf.TaskOpCode externalIndexControlTask(MinetraMultiPathIndexIf.TaskType taskType,
            SegmentBase segRef, IndexContext indexContext, boolean lockIndex,
            boolean unlockIndex);

    public abstract Collection<MinetraMultiPathIndexTaskStatsIf> externalIndexGetTaskStats(
            SegmentBase segRef, IndexContext indexContext,
            MinetraMultiPathIndexIf.TaskType taskType);
    
    public abstract boolean isNodeAlive(String nodeName);

}
