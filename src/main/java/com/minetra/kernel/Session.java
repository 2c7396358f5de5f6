/*
 * Provides the abstract base of a database session: it enforces thread joining, connection and
 * permission checks, and runs the transaction lifecycle (begin, checkpoint, commit, rollback, XA
 * prepare) while concrete subclasses supply storage, locking and segment work through the abstract
 * do* hooks and segment methods. Each session keeps its own cache of Page objects, held through
 * weak references in a chained hash table, plus a flush set of pages waiting to be written. A
 * critical-section counter marks the transaction rollback-only when page allocation fails halfway.
 * Per-transaction state (released segments, skipped pages, RAM page counter, concurrency cache,
 * secondary database logins, statistics context) is reset in begin or in the common
 * end-of-transaction cleanup, so begin must precede the page and segment calls and commit or
 * rollback must end them.
 */
package com.minetra.kernel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.minetra.core.DriverFactory;
import com.minetra.core.StoredObject;
import com.minetra.core.index.ClosableIterator;
import com.minetra.core.index.ExternalIndex;
import com.minetra.core.index.MinetraIndex;
import com.minetra.core.index.MinetraIndexInConstruction;
import com.minetra.core.index.external.schema.MultiPathConfigurationDocument;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.core.util.AbstractObjectId;
import com.minetra.dom.DomBlobNode;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.TemporaryDomImplementation;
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
import com.minetra.kernel.authority.NamedUser;
import com.minetra.lucene.executor.MinetraExternalIndexInfoImpl;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.lucene.interfaces.OrderByClauseIf;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.statistics.core.StatisticsConstants;
import com.minetra.util.ComparableRange;
import com.minetra.util.Pair;
import com.minetra.util.ReportPrinter;
import com.minetra.util.SegmentListMap;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;
import com.minetra.xDB_10_5_11.CacheStatisticsMonitor;
import com.minetra.xDB_10_5_11.PageStatistics;
import com.minetra.xDB_10_5_11.SystemCounterStatistics;
import com.minetra.xDB_10_5_11.TransactionStatistics;
import com.minetra.xDB_10_5_11.ParallelExpr2;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.XQueryCompiler;

import java.io.PrintWriter;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.callback.CallbackHandler;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The public final entry points run the shared checks and bookkeeping here and then call a
 * package-private abstract hook, so a subclass overrides the hook (doBegin, doCheckpoint,
 * doCleanupTransaction, rollbackAllUpdates and so on) and never the entry point itself.
 */
public abstract class Session implements MinetraSessionIf
{
    /**
     * A page id whose file number, as returned by Server.getFileNumber, equals this value is
     * treated as a RAM segment page: it is numbered from a per-transaction counter, kept out of
     * the flush set, evicted rather than flushed, and never passed to doReleasePage.
     */
    static final int RAM_SEGMENT_FILE_ID = 1048575;
    static final String RAM_SEGMENT_ID = "RAM_SEGMENT_ID";
    /**
     * Rebuilt by createContext on connect, begin, cloning and at the end of every transaction;
     * because it embeds the transaction id current at that moment, the statistics monitors use it
     * as a per-transaction key.
     */
    private String context;

    /**
     * Must stay a power of two, because bucket indexes are computed as hash & (length - 1);
     * rehashCache only ever doubles it, which keeps that property.
     */
    private static final int CACHE_INITIAL_SIZE = 16;

    /**
     * Of these page types only PAGETYPE_TEMPORARY gets special treatment here: it skips the
     * writable check and is passed on as the temporaryPage flag to the allocators.
     */
    public static final int PAGETYPE_TEMPORARY = 1;
    public static final int PAGETYPE_OTHER = 2;
    public static final int PAGETYPE_OBJECTOWNER = 3;
    public static final int PAGETYPE_OBJECTS = 4;
    public static final int PAGETYPE_INDEXLEAF = 5;
    public static final int PAGETYPE_INDEXINTERNAL = 6;
    public static final int PAGETYPE_BIGSTRING = 7;
    public static final int PAGETYPE_BLOBLEAF = 8;
    public static final int PAGETYPE_BLOBINTERNAL = 9;
    public static final int PAGETYPE_CONCURRENT_ROOT = 10;
    public static final int PAGETYPE_CONCURRENT_INTERNAL = 11;
    public static final int PAGETYPE_CONCURRENT_LEAF = 12;
    public static final int PAGETYPE_NAMEBASE_ROOT = 13;
    public static final int PAGETYPE_NAMEBASE_INTERNAL = 14;
    public static final int PAGETYPE_NAMEBASE_LEAF = 15;

    /**
     * The number of critical sections that currently are in at the moment.
     * When nonzero (!) the transaction has to be rolled back, since it may
     * have left the stored structures in an intermediate unstable state.
     */
    private int criticalSections;

    /**
     * When true, commit turns into a rollback, checkpoint returns after its checks, releasePage
     * does nothing and xaPrepare answers XA_RDONLY.
     */
    private boolean readonly;
    private long transactionId;
    /**
     * The only thread for which isJoined is true; it starts as the constructing thread, is
     * replaced by join, waitedJoin and forciblyJoin, and is set to null by leave, forciblyLeave
     * and the last xaEnd.
     */
    private Thread joinedThread;

    /**
     * Interrupt counter: any value above zero means interrupted; the protected helpers change it
     * only while holding sessionInterruptedMonitor.
     */
    protected int sessionInterrupted;
    protected Object sessionInterruptedMonitor = new Object();

    /**
     * Pages registered by addToFlushSet; processFlushSet writes them from the head until the list
     * is empty, and RAM segment pages are never put in it.
     */
    private final EntryList flushSet = new EntryList();
    /**
     * Buckets of singly linked CacheEntry chains keyed by the low 32 bits of the page id; a Page
     * collected by the garbage collector leaves a dead entry until removeStaleEntries unlinks it.
     */
    private CacheEntry[] cache = new CacheEntry[CACHE_INITIAL_SIZE];
    /**
     * Counts linked entries, including those whose Page was already collected but not yet polled
     * from cacheQueue; putPageInCache doubles the table once this reaches the table length.
     */
    private int nCacheEntries;
    /**
     * The garbage collector enqueues a CacheEntry here once its Page becomes unreachable, which
     * lets removeStaleEntries find dead entries without scanning all buckets.
     */
    private final ReferenceQueue<Page> cacheQueue = new ReferenceQueue<Page>();

    private boolean connected;
    /**
     * Stored on newly allocated pages by getFreePageOrExistingPage; re-initialising an existing
     * page is only allowed with FULL_LOGGING.
     */
    public enum LoggingOptions {
        FULL_LOGGING, NO_LOGGING
    }

    /**
     * Zero means the superuser, who has no primary database; checkSuperUser, isSuperUser, getUser
     * and getDatabaseInternal all rely on this, and disconnect resets it to zero.
     */
    private long databasePage;
    /**
     * Zero passes checkSuperUserOrAdministrator; together with a nonzero databasePage it also
     * passes checkAdministrator, and getPermission maps it to SUPERUSE.
     */
    private int userId;
    /**
     * Searched with Arrays.binarySearch in currentUserInGroup, so the array must be sorted
     * ascending for that lookup to be correct.
     */
    private int[] groupIds;
    private String currentUserName;
    private String currentDatabaseName;
    /**
     * Offset of the next RAM segment page above the RAM file header id; begin resets it, so RAM
     * page ids start again from the header id in every transaction.
     */
    private int allocatedRamPages;
    private ClassLoader userClassLoader;

    Object[] locals;

    /**
     * Number of xaStart calls not yet matched by xaEnd; the joined thread is dropped only when it
     * falls back to zero.
     */
    private int associatedXAResources;

    private SocketRequestHandler receiver;
    /**
     * One checker per database, filled lazily by getConsistencyChecker and emptied only by
     * clearCachedConsistencyCheckers.
     */
    private final Map<DatabaseImpl, KernelConsistencyChecker> databaseChekers = Maps.newHashMap();
    private boolean checkUpdate = true;

    protected boolean isRemoteSession;
    private boolean systemSession;
    private final Set<AbstractObjectId> transactionSetIds = Sets.newHashSet();

    /**
     * Incremented by incrementPagesRead and reset to zero at each begin, so the value covers the
     * current or last transaction only.
     */
    private long pagesRead;

    /*
     * ids of the segments private to this session, cleared on rollback
     */
    private final SegmentListMap privateSegmentIdsMap = new SegmentListMap();

    /**
     * Cleared together with privateSegmentIdsMap when a transaction rolls back.
     */
    private final SegmentListMap privateDescendantSegmentIdsMap = new SegmentListMap();

    /*
     * ids of the library root segments released during the ongoing transaction,
     * their library paths are reset at checkpoint or commit
     */
    Set<String> releasedSegments = Sets.newLinkedHashSet();

    /*
     * segment files which are unusable in the ongoing transaction, cleared at begin
     */
    BitSet unusableSegmentFiles = new BitSet();

    /**
     * Stays -1 until setErrorChannelId assigns a channel.
     */
    private int errorChannelId = -1;

    /**
     * getAllocationExtentSize reads this map and reports 0 for a segment without an entry.
     */
    protected final Map<String, Integer> allocationExtentSizeMap = Maps.newHashMap();

    /**
     * A set view backed by a ConcurrentHashMap, so closeAndRemoveAllParallelResults can iterate
     * while other calls add or remove results without a ConcurrentModificationException.
     */
    private final Set<ParallelExpr2> parallelModeQueryResults = Collections.newSetFromMap(new ConcurrentHashMap<ParallelExpr2, Boolean>());

    // pre-allocated (skipped) page per segment id, the flag tells whether it may be used
    final Map<String, Pair<Boolean, Page>> segmentSecondPagesMap = Maps.newHashMap();

    /**
     * lucene segments which are to be deleted after the actual transaction ended
     */
    protected Collection<String> luceneSegmentsToDelete = Lists.newArrayList();

    /**
     * interrupt walks this list while holding its monitor, and addChildSessions adds under the
     * same monitor.
     */
    private final Collection<Session> childSessions = Lists.newArrayList();

    // field storing concurrency info about multi path indexes to use inside of transaction, will be cleared at the end of transaction
    private final Map<String, Boolean> multiPathIndexConcurrencyInfo = Maps.newHashMap();

    // map storing info about another databases involved into a transaction in case of secondary databases used
    // key = database name, value = info about the database and user connected to it
    Map<String, SecondaryDbInfo> secondaryDBMap = Maps.newHashMap();

    /**
     * The creating thread is joined from the start, so it can call the checked methods without
     * calling join first.
     */
    Session()
    {
        joinedThread = Thread.currentThread();
    }

    /**
     * Rolls back and disconnects the session and resets its interrupt status and settings
     * so that it can be reused.
     */
    final void reinitialize()
    {
        // rollback has to run before disconnect and setReadOnlyMode, because both of those throw
        // while a transaction is still open.
        reinitializeInterruptStatus();
        rollback();
        disconnect();
        setReadOnlyMode(false);
        setUserClassLoader(null);
        setWaitOption(-1);
        setSessionName(null);
        doReinitialize();
    }

    abstract void doReinitialize();

    /**
     * true wipes the whole interrupt status, false consumes one pending interrupt; in both cases
     * an open transaction is then marked rollback-only.
     */
    final void clearClientSideInterruptStatus(boolean clearStatus)
    {
        if (clearStatus)
        {
            clearInterruptStatus();
        }
        else
        {
            decrementSessionInterrupted();
        }
        setSessionRollbackOnly();
    }

    /**
     * clears interrupting state on server
     */
    abstract void clearServerSideInterruptStatus();

    /**
     * reinitializes interrupting state on server
     */
    abstract void reinitializeServerSideInterruptStatus();

    final void throwInterrupt()
    {
        // The status is cleared before throwing so the next checkInterrupt does not throw again
        // for the same interrupt.
        clearInterruptStatus();
        throw new MinetraInterruptedException();
    }

    abstract void reinitializeInterruptStatus();

    public final void checkInterrupt()
    {
        if (sessionInterrupted > 0)
        {
            throwInterrupt();
        }
    }

    /**
     * setRollbackOnly throws when no transaction is open, so the isOpen guard makes this callable
     * at any time; it still requires the joined thread.
     */
    void setSessionRollbackOnly()
    {
        if (this.isOpen())
        {
            this.setRollbackOnly();
        }
    }

    final void checkNotTerminated()
    {
        if (this.isTerminated())
        {
            throw new MinetraException(MinetraException.SESSION_TERMINATED);
        }
    }

    final void checkJoined()
    {
        if (!this.isJoined())
        {
            throw new MinetraException(MinetraException.CURRENT_THREAD_NOT_JOINED);
        }
    }

    final void checkInTransaction()
    {
        if (!this.isOpen())
        {
            throw new MinetraException(MinetraException.NO_TRANSACTION_ACTIVE);
        }
    }

    final void checkNotInTransaction()
    {
        if (this.isOpen())
        {
            throw new MinetraException(MinetraException.TRANSACTION_STILL_ACTIVE, "");
        }
    }

    private void checkConnected()
    {
        if (!this.isConnected())
        {
            throw new MinetraException(MinetraException.NOT_CONNECTED);
        }
    }

    final void checkSuperUser()
    {
        checkConnected();
        // Only a session whose databasePage is 0, the superuser, passes.
        if (databasePage != 0)
        {
            throw new MinetraException(MinetraException.ACCESS_DENIED);
        }
    }

    final boolean isSuperUser()
    {
        checkConnected();
        if (databasePage == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Unlike isSuperUser it does not check the connection first: it only reports whether a primary
     * database page is set.
     */
    final boolean checkDbPage()
    {
        if (databasePage != 0)
        {
            return true;
        }
        return false;
    }

    final void checkSuperUserOrAdministrator()
    {
        checkConnected();
        // Passes for any user id 0, which covers the superuser (databasePage 0) as well as an
        // administrator logged into a database.
        if (userId != 0)
        {
            throw new MinetraException(MinetraException.ACCESS_DENIED);
        }
    }

    final void checkNotSuperUser()
    {
        checkConnected();
        if (databasePage == 0)
        {
            throw new MinetraException(MinetraException.ACCESS_DENIED);
        }
    }

    public final void checkAdministrator()
    {
        checkConnected();
        // Rejects both non-zero user ids and the superuser, so only user id 0 connected to a
        // database passes.
        if ((userId != 0) || (databasePage == 0))
        {
            throw new MinetraException(MinetraException.ACCESS_DENIED);
        }
        return;
    }

    public final void checkWritable()
    {
        if (getReadOnlyMode())
        {
            throw new MinetraException(MinetraException.TRANSACTION_READONLY);
        }
    }

    protected abstract String getSessionNameInternal();

    public abstract Server getServer();

    public final int getPageSize()
    {
        return getServer().getPageSize();
    }

    public final BufferPool getBufferPool()
    {
        return getServer().getBufferPool();
    }

    public void removePages(Collection<Long> pages)
    {
        getBufferPool().removePages(pages);
    }

    public abstract void addTransactionToSet(String libraryPath, AbstractObjectId id);

    /**
     * Returns a read-only view of the live set, so later addTransactionSetId and
     * clearTransactionSetIds calls show through it.
     */
    Set<AbstractObjectId> getTransactionSetIds()
    {
        return Collections.unmodifiableSet(transactionSetIds);
    }

    void addTransactionSetId(AbstractObjectId setId)
    {
        transactionSetIds.add(setId);
    }

    boolean isTransactionInSet(AbstractObjectId setId)
    {
        return transactionSetIds.contains(setId);
    }

    void clearTransactionSetIds()
    {
        transactionSetIds.clear();
    }

    /**
     * A weak reference to a cached Page that also remembers the full 32-bit hash, so rehashing and
     * stale removal can place the entry into a bucket even after its Page has been collected.
     */
    private static final class CacheEntry extends WeakReference<Page>
    {
        CacheEntry next;
        final int hash;

        CacheEntry(Page page, ReferenceQueue<Page> queue, CacheEntry next, int hash)
        {
            super(page, queue);
            this.next = next;
            this.hash = hash;
        }

        /**
         * Invalidates the Page if it is still reachable and then clears the reference; clear()
         * does not enqueue the entry, so the caller has to unlink it from its chain itself.
         */
        void invalidate()
        {
            Page page = this.get();
            if (page != null)
            {
                page.invalidate();
            }
            clear();
        }
    }

    private Page findPageInCache(long id)
    {
        // Example: id 0x100000023 with a 16-slot table truncates to 0x23 = 35, and 35 & 15 selects
        // bucket 3; the full-id comparison then separates ids that share a bucket and skips
        // entries whose Page is gone.
        for (CacheEntry e = cache[(int) id & (cache.length - 1)]; e != null; e = e.next)
        {
            Page page = e.get();
            if (page != null && page.getPageId() == id)
            {
                return page;
            }
        }
        return null;
    }

    /**
     * Dead entries are purged first so the count reflects live pages; at a load of one entry per
     * slot, e.g. 16 entries in 16 slots, the table grows to 32 before the new entry is pushed onto
     * the head of its chain. No duplicate check is done, so callers insert only after a miss or
     * after removePageFromCache.
     */
    private void putPageInCache(long id, Page page)
    {
        removeStaleEntries();
        if (nCacheEntries >= cache.length)
        {
            rehashCache();
        }
        int fullhash = (int) id;
        int hash = fullhash & (cache.length - 1);
        CacheEntry entry = new CacheEntry(page, cacheQueue, cache[hash], fullhash);
        cache[hash] = entry;
        nCacheEntries++;
    }

    /**
     * Entries are matched by identity; an entry that is no longer linked, for instance because
     * clearCache dropped the whole table, is not found and the count is left unchanged.
     */
    private void removeStaleEntries()
    {
        Reference<? extends Page> ref;
        while ((ref = cacheQueue.poll()) != null)
        {
            CacheEntry entry = (CacheEntry) ref;
            int hash = entry.hash & (cache.length - 1);
            CacheEntry prev = null;
            for (CacheEntry current = cache[hash]; current != null; )
            {
                CacheEntry next = current.next;
                if (current == entry)
                {
                    if (prev == null)
                    {
                        cache[hash] = next;
                    }
                    else
                    {
                        prev.next = next;
                    }
                    nCacheEntries--;
                    break;
                }
                prev = current;
                current = next;
            }
        }
    }

    private void rehashCache()
    {
        // Each chain is re-linked head-first into the doubled table, which reverses entry order
        // within a bucket; that is harmless because lookups compare full page ids.
        int newlen = cache.length * 2;
        CacheEntry[] newcache = new CacheEntry[newlen];
        for (int i = 0; i < cache.length; i++)
        {
            CacheEntry entry = cache[i];
            while (entry != null)
            {
                CacheEntry next = entry.next;
                int hash = entry.hash & (newlen - 1);
                entry.next = newcache[hash];
                newcache[hash] = entry;
                entry = next;
            }
        }
        cache = newcache;
    }

    /**
     * Only a live Page with a matching id is removed; its invalidate call marks that Page object
     * invalid for anyone still holding it, and at most one entry is removed per call.
     */
    private void removePageFromCache(long id)
    {
        int fullhash = (int) id;
        int hash = fullhash & (cache.length - 1);
        CacheEntry prev = null;
        for (CacheEntry entry = cache[hash]; entry != null; )
        {
            CacheEntry next = entry.next;
            Page page = entry.get();
            if (page != null && page.getPageId() == id)
            {
                entry.invalidate();
                if (prev == null)
                {
                    cache[hash] = next;
                }
                else
                {
                    prev.next = next;
                }
                nCacheEntries--;
                return;
            }
            prev = entry;
            entry = next;
        }
    }

    private void clearCache()
    {
        // Every cached Page is invalidated before the buckets are dropped; the queue is drained
        // afterwards so removeStaleEntries does not later search the new chains for entries that
        // are no longer there.
        for (int i = 0; i < cache.length; i++)
        {
            CacheEntry entry = cache[i];
            while (entry != null)
            {
                entry.invalidate();
                entry = entry.next;
            }
            cache[i] = null;
        }
        nCacheEntries = 0;
        while (cacheQueue.poll() != null)
        {
            // drain the queue of cleared references
        }
    }

    static final boolean isRamSegmentPage(long pageid)
    {
        if (Server.getFileNumber(pageid) == RAM_SEGMENT_FILE_ID)
        {
            return true;
        }
        return false;
    }

    /**
     * While a Page for this id stays reachable the same instance is returned, so all callers share
     * it; otherwise a new Page is made and cached.
     */
    public final Page getPage(long id)
    {
        assert id != 0;
        Page page = findPageInCache(id);
        if (page == null)
        {
            page = new Page(this, id);
            putPageInCache(id, page);
        }
        return page;
    }

    /**
     * The flush set is drained before the buffer pool creates the page image. Any cached Page for
     * the id is then removed and invalidated, so the fresh Page becomes the only instance returned
     * by getPage.
     */
    final Page initializeFreePage(long id)
    {
        processFlushSet();
        Page page = new Page(this, id);
        CachedPage pageImpl = getBufferPool().createPage(id, page);
        page.attachPageImpl(pageImpl);
        removePageFromCache(id);
        putPageInCache(id, page);
        return page;
    }

    private long allocateRamSegmentPage()
    {
        // Post-increment: the first call after begin yields the RAM header id plus 0, the third
        // yields header id plus 2.
        long rampage = allocatedRamPages++;
        return DataFile.computeHeaderId(RAM_SEGMENT_FILE_ID) + rampage;
    }

    abstract long allocateFreePage(long ownerId, Long objectId, boolean temporaryPage);

    public final Page getFreePage(long ownerid, int pagetype)
    {
        return getFreePageForObject(ownerid, pagetype, null, LoggingOptions.FULL_LOGGING);
    }

    public final Page getFreePageWithOptions(long ownerid, int pagetype, LoggingOptions options)
    {
        return getFreePageForObject(ownerid, pagetype, null, options);
    }

    public final Page getFreePageForObject(long ownerid, int pagetype, Long libraryId, LoggingOptions options)
    {
        return getFreePageOrExistingPage(ownerid, pagetype, null, libraryId, options);
    }

    // returns a new page, or re-initializes the given existing page
    public final Page getFreePageOrExistingPage(long ownerid, int pagetype, Long existingPage, Long libraryId,
                                                LoggingOptions option)
    {
        Page page;
        boolean temporaryPage = (pagetype == PAGETYPE_TEMPORARY);
        if (!temporaryPage)
        {
            checkWritable();
        }
        beginCriticalSection();
        if (existingPage == null)
        {
            long pageid;
            if (isRamSegmentPage(ownerid))
            {
                pageid = allocateRamSegmentPage();
            }
            else
            {
                pageid = allocateFreePage(ownerid, libraryId, temporaryPage);
            }
            page = initializeFreePage(pageid);
            page.setOwnerId(ownerid);
            page.setPageType(pagetype);
            page.setLoggingOption(option);
        }
        else
        {
            assert option == LoggingOptions.FULL_LOGGING;

            // For a re-initialised existing page the owner, type and logging option are not set
            // here.
            long pageid = existingPage.longValue();
            page = initializeFreePage(pageid);
        }
        endCriticalSection();
        return page;
    }

    public boolean noLogging(int options)
    {
        // Tests only the bit with value 8: options 9 returns true, options 7 returns false.
        if ((options & 8) != 0)
        {
            return true;
        }
        return false;
    }

    abstract long allocateFreePage(SegmentBase segment, boolean temporaryPage);

    public final Page getFreePage(SegmentBase segmentRef, int pagetype)
    {
        boolean temporaryPage = (pagetype == PAGETYPE_TEMPORARY);
        if (!temporaryPage)
        {
            checkWritable();
            // A non-temporary page in an open segment is refused, so the RAM allocation branch
            // below is only reached for temporary pages.
            if (segmentRef.isOpen())
            {
                throw new MinetraException(MinetraException.SEGMENT_TEMPORARY, segmentRef.getId());
            }
        }
        beginCriticalSection();
        String segId = segmentRef.getId();

        // check if there exists "skippedPage" and if yes, use it. otherwise - allocate a new page
        Pair<Boolean, Page> pair = segmentSecondPagesMap.get(segId);
        // A previously skipped page flagged as usable is handed out once: its map entry is
        // rewritten with the flag false and it is returned without the type or owner being set
        // again.
        if (pair != null && pair.first)
        {
            setSegmentPagesMap(segId, pair.second, false);
            endCriticalSection();
            return pair.second;
        }

        long pageid;
        if (segmentRef.isOpen())
        {
            pageid = allocateRamSegmentPage();
        }
        else
        {
            pageid = allocateFreePage(segmentRef, temporaryPage);
        }
        Page page = initializeFreePage(pageid);
        // Pages allocated through a segment reference are their own owner.
        page.setOwnerId(page.getPageId());
        page.setPageType(pagetype);
        endCriticalSection();
        return page;
    }

    /*
     * pre-allocates a page for the segment and remembers it as skipped page
     */
    final void skipPage(SegmentBase segmentRef, int pagetype)
    {
        String id = segmentRef.getId();

        // allocate a single page, then restore the allocation extent size
        setAllocationExtentSize(id, 1);
        Page page = this.getFreePage(segmentRef, pagetype);
        setSegmentPagesMap(id, page, true);
        setAllocationExtentSize(id, 8);
    }

    abstract void setSegmentPagesMap(String segmentId, Page page, boolean isSkipeped);

    final void signalUseSkipedPage(String segId)
    {
        // The assertion requires an earlier skipPage for this segment; the same page is kept and
        // only its flag becomes true, which lets the next getFreePage for the segment return it.
        Pair<Boolean, Page> pair = segmentSecondPagesMap.remove(segId);
        assert (pair != null);
        segmentSecondPagesMap.put(segId, new Pair<Boolean, Page>(true, pair.second));
    }

    abstract void doReleasePage(long pageId);

    /**
     * Releases the page; does nothing in read-only mode.
     */
    public final void releasePage(Page page)
    {
        // In read-only mode the call returns before touching the page, so neither the local Page
        // nor shared state is released.
        if (getReadOnlyMode())
        {
            return;
        }
        page.release();
        long id = page.getPageId();
        if (isRamSegmentPage(id))
        {
            // No shared actions for RAM segments
            return;
        }
        doReleasePage(id);
    }

    /**
     * Releases the page with the given id; does nothing in read-only mode.
     */
    public final void releasePage(long id)
    {
        if (getReadOnlyMode())
        {
            return;
        }

        // Only a cached Page object is released locally; an id that is not cached still reaches
        // doReleasePage unless it is a RAM segment page.
        Page page = findPageInCache(id);
        if (page != null)
        {
            page.release();
        }
        if (isRamSegmentPage(id))
        {
            // No shared actions for RAM segments
            return;
        }
        doReleasePage(id);
    }

    public abstract void setSegmnetObjectRefPageIdInSuperblock(long pageId);

    abstract CachedPage findReadOnlyPageImpl(long pageId, int lockType);

    public abstract boolean lock(long pageId, int lockType);


    abstract void flushWritablePage(CachedPage page, boolean remote);

    public abstract SegmentBase getSegmentRef(long pageId);

    public abstract void registerModifiedSegment(String segmentId, MinetraSegmentIf.SegmentState state);

    public abstract SegmentBase getSegmentRef(DatabaseImpl database, String segmentId, boolean isInDatabaseRoot);

    abstract AbstractDataFile getDatafileRef(long pageId);

    abstract IterableIterator<? extends SegmentBase> getSegments(DatabaseImpl database);

    /*
     * returns iterator of all segments which are attached and usable
     */
    abstract IterableIterator<? extends SegmentBase> getAttachedAndUsableSegments(DatabaseImpl database);


    abstract Collection<String> getAllLibraries(DatabaseImpl database, String systemLibName);

    /**
     * returns database name
     */
    abstract String getDatabaseName(DatabaseImpl database);

    abstract void renameDatabase(DatabaseImpl database, String newDatabaseName);

    abstract String getAddressForNode(String nodeId, boolean local);

    abstract void checkUpdate(long pageId);

    public abstract void suspendNewReadOnlyTransactions(String nodeName);

    public abstract void resumeNewReadOnlyTransactions(String nodeName, String libraryPath);

    void checkPotentialDistributedDeadLock(long pageid, int lockType)
    {
    }

    public void enableDeadLockDetection()
    {
    }

    public void disableDeadLockDetection()
    {
    }

    boolean doCheckUpdate()
    {
        return checkUpdate;
    }

    public void enableCheckUpdate()
    {
        checkUpdate = true;
    }

    public void disableCheckUpdate()
    {
        checkUpdate = false;
    }


    public abstract long getNextLSN(String nodeName);

    /**
     * Add a page to the set of pages to be flushed.
     * CAUTION: the buffer pool must be locked.
     */
    final void addToFlushSet(CachedPage pageImpl)
    {
        // Both assertions require the caller to hold the buffer pool lock and the page not to be
        // marked for forced flush yet.
        assert getBufferPool().isLocked();
        assert !pageImpl.isForceFlush();
		/*
		 * we don't want to put RAM pages
		 * into this flush queue
		 */
        if (!isRamSegmentPage(pageImpl.getPageId()))
        {
            flushSet.append(pageImpl);
        }
    }

    /**
     * Remove a page from the set of pages to be flushed.
     * CAUTION: the buffer pool must be locked.
     */
    final void removeFromFlushSet(CachedPage pageImpl)
    {
        assert getBufferPool().isLocked();
        // The mirror of addToFlushSet: the page must already be marked for forced flush when it is
        // unlinked.
        assert pageImpl.isForceFlush();
        flushSet.unlink(pageImpl);
    }

    /**
     * Write all the pages in the flush set
     */
    final void processFlushSet()
    {
        CachedPage pageImpl;
        // Each pass takes the current head, so flushWritablePage must unlink that page from the
        // list for the loop to move on.
        while ((pageImpl = flushSet.first()) != null)
        {
            Page page = pageImpl.getFirstSlot();
            assert page.getSession() == this;
            page.flushWritablePage();
        }
    }

    public final long getTransactionId()
    {
        return transactionId;
    }

    final void setTransactionId(long id)
    {
        this.transactionId = id;
    }

    public final void beginCriticalSection()
    {
        criticalSections++;
    }

    public final void endCriticalSection()
    {
        // Calls must pair with beginCriticalSection; an exception between them keeps the count
        // nonzero and thereby makes isRollbackOnly true.
        criticalSections--;
    }

    @Override
    public final boolean isRollbackOnly()
    {
        if (criticalSections != 0)
        {
            return true;
        }
        return false;
    }

    @Override
    public final void setRollbackOnly()
    {
        checkJoined();
        checkInTransaction();
        // Setting the maximum means matching endCriticalSection calls cannot bring the count back
        // to zero, e.g. one end leaves MAX_VALUE - 1; only begin and rollback reset it.
        criticalSections = Integer.MAX_VALUE;
    }

    abstract void doBegin();

    @Override
    public final void begin()
    {
        getServer().checkStarted();
        checkJoined();
        checkInterrupt();
        checkNotInTransaction();
        checkConnected();
        // Released segments and unusable segment files are per-transaction state and are emptied
        // before the subclass starts the transaction.
        releasedSegments.clear();
        unusableSegmentFiles.clear();        

        doBegin();

        allocatedRamPages = 0;
        // Reset after doBegin, so anything left over from a failed earlier transaction does not
        // make the new one rollback-only.
        criticalSections = 0;

        // reset pages read in transaction
        pagesRead = 0;

        // create context for the transaction
        createContext();

        // notify statistic instances about transaction start
        getSessionMonitor().incrementTransactions();
        getTransactionMonitor().recordTransactionStart(this, currentUserName, currentDatabaseName);
        getPageMonitor().ensureStats(getContext());
        getBufferPoolMonitor().ensureStats(getContext());
    }

    /**
     * Write all modified pages; pages of RAM segments are evicted instead.
     */
    public void flushWritablePages()
    {
        // Collected pages are skipped; RAM segment pages are evicted instead of written, and
        // afterwards the flush set is expected to be empty.
        for (int i = 0; i < cache.length; i++)
        {
            CacheEntry entry = cache[i];
            while (entry != null)
            {
                Page page = entry.get();
                if (page != null)
                {
                    if (isRamSegmentPage(page.getPageId()))
                    {
                        page.evictPage();
                    }
                    else
                    {
                        page.flush();
                    }
                }
                entry = entry.next;
            }
        }
        assert flushSet.isEmpty();
    }

    abstract void doCheckpoint(boolean releaseLocks, int syncCommit);

    @Override
    public final void checkpoint()
    {
        this.checkpoint(false);
    }

    @Override
    public final void checkpoint(boolean releaseLocks)
    {
        checkpoint(releaseLocks, 2);
    }

    @Override
    public final void checkpoint(boolean releaseLocks, int syncCommit)
    {
        checkJoined();
        checkInterrupt();
        checkInTransaction();
        // A read-only checkpoint still runs the joined, interrupt and transaction checks but
        // writes nothing and does not count as a checkpoint.
        if (readonly)
        {
            return;
        }
        if (criticalSections != 0)
        {
            throw new MinetraException(MinetraException.TRANSACTION_ROLLBACK_ONLY);
        }
        // Locks are downgraded, or released when releaseLocks is true, instead of being released
        // fully, and the cache is not cleared as in commit, so the transaction continues with its
        // cached pages.
        SessionLocal.downgradeAllLocks(this, releaseLocks);
        // end lucene segments
        endLuceneIndexes(true);
        // again, for the locks added during endLuceneIndexes
        SessionLocal.downgradeAllLocks(this, releaseLocks);

        // reset library paths for detachable roots to released segments
        resetLibraryPathForDetachableRoots();

        // Library paths are reset before the flush so those segment changes are written, and
        // pre-allocated pages are released only after the flush and before the subclass
        // checkpoint.
        flushWritablePages();

        // release pre-allocated pages in the end of checkpoint
        releasePreAllocatedPages();

        doCheckpoint(releaseLocks, syncCommit);

        getSessionMonitor().incrementCheckpoints();
    }

    SystemCounterStatistics getSessionMonitor()
    {
        return getServer().getSessionMonitor();
    }

    TransactionStatistics getTransactionMonitor()
    {
        return getServer().getTransactionMonitor();
    }

    PageStatistics getPageMonitor()
    {
        return getServer().getPageMonitor();
    }

    // helper method
    void doCleanupTransactionWithAllocatedPages(boolean commit, int syncCommit)
    {
        if (commit)
        {
            getSessionMonitor().incrementCommits();
        }
        else
        {
            getSessionMonitor().incrementRollbacks();
        }
        getTransactionMonitor().markFinished(getContext());
        getPageMonitor().endSession(getContext());
        getBufferPoolMonitor().endSession(getContext());
        // create new context for next upcoming transaction here
        createContext();

        // release pre-allocated pages in the end of transaction
        releasePreAllocatedPages();

        // clear concurrency info cache
        clearMPIConcurrencyInfoCache();

        doCleanupTransaction(commit, syncCommit);
        secondaryDBMap.clear();
    }

    CacheStatisticsMonitor getBufferPoolMonitor()
    {
        return getServer().getBufferPoolMonitor();
    }

    void releasePreAllocatedPages()
    {
        // releasePage returns at once in read-only mode, but every entry is still passed to
        // setSegmentPagesMap with the flag false; the key set is copied first in case that call
        // changes the map.
        for (Pair<Boolean, Page> pair : segmentSecondPagesMap.values())
        {
            this.releasePage(pair.second);
        }
        Set<String> keys = Sets.newHashSet(segmentSecondPagesMap.keySet());
        for (String id : keys)
        {
            setSegmentPagesMap(id, segmentSecondPagesMap.get(id).second, false);
        }
    }

    /*
     * variant of method above for a single segment
     */
    void releasePreAllocatedPagesOfSegment(String segmId)
    {
        // The entry is removed before the page is released, so a segment without a skipped page is
        // left alone.
        Pair<Boolean, Page> pair = segmentSecondPagesMap.remove(segmId);
        if (pair != null)
        {
            this.releasePage(pair.second);
            setSegmentPagesMap(segmId, pair.second, false);
        }
    }

    abstract void doCleanupTransaction(boolean commit, int syncCommit);

    // helper method
    abstract void endLuceneIndexesInternal(boolean commit);

    void endLuceneIndexes(boolean commit)
    {
        endLuceneIndexesInternal(commit);
    }

    /**
     * Shared by commit and xaPrepare: the same refusal of rollback-only transactions as
     * checkpoint, but locks are released completely and the page cache is emptied after the flush.
     */
    private void prepareCommit()
    {
        checkJoined();
        checkInterrupt();
        checkInTransaction();
        if (criticalSections != 0)
        {
            throw new MinetraException(MinetraException.TRANSACTION_ROLLBACK_ONLY);
        }

        // Released again after endLuceneIndexes because ending the Lucene indexes can take new
        // locks.
        SessionLocal.releaseAll(this);
        // end lucene segments
        endLuceneIndexes(true);
        SessionLocal.releaseAll(this);

        // reset library paths for detachable roots to released segments
        resetLibraryPathForDetachableRoots();

        flushWritablePages();
        clearCache();
    }

    @Override
    public final void commit()
    {
        commit(2);
    }


    @Override
    public final void commit(int syncCommit)
    {
        // The elapsed milliseconds cover preparation and cleanup together; a read-only session is
        // rolled back instead and records no commit time.
        long beforeCommit = System.currentTimeMillis();

        if (readonly)
        {
            rollback();
            return;
        }

        prepareCommit();

        doCleanupTransactionWithAllocatedPages(true, syncCommit);
        long afterCommit = System.currentTimeMillis();
        getTransactionMonitor().setCommitTime(this.getContext(), afterCommit - beforeCommit);
    }

    /**
     * Evicts all cached pages of this session
     */
    private void discardPrivatePages()
    {
        for (int i = 0; i < cache.length; i++)
        {
            CacheEntry entry = cache[i];
            while (entry != null)
            {
                Page page = entry.get();
                if (page != null)
                {
                    page.evictPage();
                }
                entry = entry.next;
            }
        }
        assert flushSet.isEmpty();
    }

    @Override
    public final void rollback()
    {
        this.rollback(false);
    }

    final void rollback(boolean slowForceRecovery)
    {
        long beforeRollback = System.currentTimeMillis();
        checkJoined();
        // Apart from the joined check, rollback with no open transaction does nothing, which lets
        // reinitialize call it unconditionally.
        if (!this.isOpen())
        {
            return;
        }

        // end lucene indexes without committing
        endLuceneIndexes(false);

        // clean session locals
        SessionLocal.clearLocals(this);
        // discard all private cached pages
        discardPrivatePages();
        clearCache();
        rollbackAllUpdates(slowForceRecovery);

        getPrivateSegmentIdsMap().clear();
        getPrivateDescendantSegmentIdsMap().clear();

        doCleanupTransactionWithAllocatedPages(false, 0);
        // Reset only after cleanup, so a rollback-only mark ends with the rolled-back transaction.
        criticalSections = 0;
        long afterRollback = System.currentTimeMillis();
        getTransactionMonitor().setRollbackTime(this.getContext(), afterRollback - beforeRollback);
    }

    @Override
    public final boolean isOpen()
    {
        // A transaction counts as open exactly while the transaction id is nonzero.
        if (this.getTransactionId() != 0)
        {
            return true;
        }
        return false;
    }

    @Override
    public final boolean isJoined()
    {
        if (Thread.currentThread() == this.joinedThread)
        {
            return true;
        }
        return false;
    }

    @Override
    public final Thread getJoinedThread()
    {
        return this.joinedThread;
    }

    @Override
    public final synchronized void join()
    {
        getServer().checkStarted();
        // A joined thread that has died no longer blocks joining; joining again from the already
        // joined thread is a no-op.
        if (joinedThread != null && joinedThread.isAlive())
        {
            if (joinedThread == Thread.currentThread())
            {
                return;
            }
            throw new MinetraException(MinetraException.SESSION_ALREADY_JOINED);
        }
        joinedThread = Thread.currentThread();
        setLuceneLocals();
        getTransactionMonitor().setJoinedThread(this.getContext(), joinedThread.getName());
    }

    /**
     * Waits until the joined thread leaves (leave and forciblyLeave call notify) or dies; for the
     * second case a helper thread joins the old thread and notifies this monitor. The loop
     * re-checks after every wake-up, the helper is interrupted in finally so it ends, and an
     * interrupt received while waiting is restored on the caller before it becomes the joined
     * thread.
     */
    @Override
    public final synchronized void waitedJoin()
    {
        getServer().checkStarted();
        Thread current = Thread.currentThread();
        if (joinedThread == current)
        {
            // checking for this case saves us from deadlock
        	return;
        }
        boolean interrupted = false;
        while (joinedThread != null && joinedThread.isAlive())
        {
            final Thread oldJoinedThread = joinedThread;
            Thread deathNotifier = new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        oldJoinedThread.join();
                        synchronized (Session.this)
                        {
                            Session.this.notify();
                        }
                    }
                    catch (InterruptedException ie)
                    {
                    }
                }
            };
            deathNotifier.start();
            try
            {
                wait();
            }
            catch (InterruptedException ie)
            {
                interrupted = true;
            }
            finally
            {
                deathNotifier.interrupt();
            }
        }
        if (interrupted)
        {
            current.interrupt();
        }
        joinedThread = current;
        setLuceneLocals();
        getTransactionMonitor().setJoinedThread(this.getContext(), joinedThread.getName());
    }

    @Override
    public final synchronized void leave()
    {
        // Only the joined thread may leave; notify wakes a waitedJoin caller blocked on this
        // monitor.
        checkJoined();
        joinedThread = null;
        if (!this.isTerminated())
        {
            // statistics is not available for a terminated session
            getTransactionMonitor().clearJoinedThread(this.getContext());
        }
        cleartLuceneLocals();
        notify();
    }

    void cleartLuceneLocals()
    {
    }

    void setLuceneLocals()
    {
    }

    /*
     * detaches the currently joined thread and returns it
     */
    public final synchronized Thread forciblyLeave()
    {
        Thread thread = joinedThread;
        joinedThread = null;
        notify();
        cleartLuceneLocals();
        getTransactionMonitor().clearJoinedThread(this.getContext());
        return thread;
    }

    /**
     * joins the given thread to this session without any checks
     */
    public final void forciblyJoin(Thread thread)
    {
        joinedThread = thread;
        setLuceneLocals();
        getTransactionMonitor().setJoinedThread(this.getContext(), joinedThread.getName());
    }

    @Override
    public final boolean isConnected()
    {
        return connected;
    }

    /**
     * A clone must be inside a transaction and a normal session outside one; either way the
     * session is marked connected with the given database page, user and groups.
     */
    public void setPrimaryDatabaseAndUser(long dbPage, int uid, int[] gid, boolean isSystemSession, boolean isClone)
    {
        if (!isClone)
        {
            checkNotInTransaction();
        }
        else
        {
            checkInTransaction();
        }
        this.databasePage = dbPage;
        this.userId = uid;
        this.groupIds = gid;
        this.systemSession = isSystemSession;
        this.connected = true;
    }

    final void setPrimaryDatabaseAndUserNames(String databaseName, String userName)
    {
        currentDatabaseName = databaseName;
        currentUserName = userName;
    }

    /**
     * Sets privileges for given admin user to access database.
     */
    abstract void setSessionAsAdminToTheDatabase(String databaseName, Session superuserSession);

    /**
     * Internal connect method. Performs authentication, but never sets session
     * to given database.
     */
    abstract void doAuthenticate(String userName, String password, String databaseName, boolean alreadyChecked,
                                 boolean isSecondary);

    void authenticate(String userName, String password, String databaseName, boolean alreadyChecked)
    {
        doAuthenticate(userName, password, databaseName, alreadyChecked, false);
        currentUserName = userName;
        currentDatabaseName = databaseName;
    }

    public final boolean isSystemSession()
    {
        return this.systemSession;
    }

    /**
     * does an initial 'connect' with user name and password - sets database, user.
     */
    @Override
    public final void connect(String userName, String password, String databaseName)
    {
        checkNotTerminated();
        checkJoined();
        if (this.isConnected())
        {
            throw new MinetraException(MinetraException.ALREADY_CONNECTED);
        }
        Assert.paramNotNull(userName, "userName");
        Assert.paramNotNull(password, "password");
        authenticate(userName, password, databaseName, false);
        createContext();
        getSessionMonitor().incrementSessions();
    }

    /**
     * does an initial JAAS 'connect' - sets database, user:
     *
     * @return connected user name
     */
    abstract String doJaasConnect(String databaseName, CallbackHandler handler);

    @Override
    public final void connect(String databaseName, CallbackHandler handler)
    {
        // The user name comes from the JAAS handler rather than a parameter; the database name is
        // required.
        checkNotTerminated();
        checkJoined();
        if (this.isConnected())
        {
            throw new MinetraException(MinetraException.ALREADY_CONNECTED);
        }
        Assert.paramNotNull(databaseName, "databaseName");
        String userName = doJaasConnect(databaseName, handler);
        currentUserName = userName;
        currentDatabaseName = databaseName;
        getSessionMonitor().incrementSessions();
    }

    @Override
    public void disconnect()
    {
        // Requires no open transaction; the session counter is decremented only while the server
        // is still available.
        checkJoined();
        checkNotInTransaction();
        connected = false;
        databasePage = 0;
        userId = 0;
        groupIds = null;
        currentUserName = null;
        currentDatabaseName = null;
        if (!this.isTerminated())
        {
            getSessionMonitor().decrementSessions();
        }
    }

    public final long getDatabasePage()
    {
        return databasePage;
    }

    final int getUserId()
    {
        return userId;
    }

    final int[] getGroupIds()
    {
        return groupIds;
    }

    public final DatabaseImpl getDatabaseRef(long dbPage)
    {
        // Builds a new DatabaseImpl view on each call over the shared cached Page of the database
        // page.
        Page page = getPage(dbPage);
        return new DatabaseImpl(page, 0);
    }

    public final DatabaseImpl getDatabaseInternal()
    {
        // Returns null for the superuser, who has no primary database page.
        if (this.databasePage == 0)
        {
            return null;
        }
        return getDatabaseRef(this.databasePage);
    }

    final String getCurrentUserName()
    {
        return currentUserName;
    }

    final String getCurrentDatabaseName()
    {
        return currentDatabaseName;
    }

    /**
     * Rollback of all updates of the transaction
     */
    abstract void rollbackAllUpdates(boolean slowForceRecovery);

    // methods of X/Open XA interface

    public final synchronized void xaStart()
    {
        associatedXAResources++;
    }

    /**
     * The joined thread is dropped only when every xaStart has been matched: two xaStart calls
     * followed by one xaEnd keep it.
     */
    public final synchronized void xaEnd()
    {
        associatedXAResources--;
        if (associatedXAResources == 0)
        {
            joinedThread = null;
        }
        getTransactionMonitor().clearJoinedThread(this.getContext());
    }

    abstract int doXaPrepare(Xid xid);

    /**
     * Prepares transaction for commit in 2 phase commit. Returns XA_RDONLY for
     * a read-only session.
     */
    public final int xaPrepare(Xid xid)
    {
        // Read-only sessions skip preparation entirely; otherwise the commit preparation runs
        // before the subclass prepares the Xid.
        if (readonly)
        {
            return XAResource.XA_RDONLY;
        }

        prepareCommit();
        return doXaPrepare(xid);
    }

    public abstract void setXaOption(boolean active);

    public abstract boolean getXaOption();

    /**
     * Sets the time in milliseconds for which the session will wait in prepared state.
     *
     * @param timeout a timeout in milliseconds
     *
     * @see #getWaitInPreparedStateTimeout()
     */
    public abstract void setWaitInPreparedStateTimeout(long timeout);

    /**
     * Returns a timeout in milliseconds which was set by {@link #setWaitInPreparedStateTimeout(long)}
     *
     * @return a timeout in milliseconds
     *
     * @see #setWaitInPreparedStateTimeout(long)
     */
    public abstract long getWaitInPreparedStateTimeout();

    // segment management functions

    abstract SegmentBase createSegment(String segmId, DatabaseImpl db, String libraryPath, String descriptor, long pageLimit,
                                       int flags, boolean newLibrary);

    abstract SegmentBase createTemporaryDataSegment(DatabaseImpl db, String segmId, String descriptor, long pageLimit);

    public abstract void createSegmentInternalStructures(SegmentBase segmentRef, boolean initialize, boolean messageBus);

    /**
     * The clone is a new server session outside any transaction; identity and names are copied
     * here, the subclass copies the rest, the class loader field is shared and a fresh context is
     * built.
     */
    public final Session cloneSession()
    {
        checkNotTerminated();
        checkJoined();
        Session clone = getServer().createSession();
        clone.setPrimaryDatabaseAndUser(databasePage, userId, groupIds, systemSession, false);
        clone.setPrimaryDatabaseAndUserNames(currentDatabaseName, currentUserName);
        clone.doCloneSessionFrom(this);
        clone.userClassLoader = this.userClassLoader;
        clone.createContext();
        return clone;
    }

    /**
     * Copies the state of the source session into this session instance
     */
    abstract void doCloneSessionFrom(Session srcSession);

    /**
     * Both this session and the source session must be read-only; null passes through unchanged.
     */
    public <T extends StoredObject> T importObject(T object)
    {
        if (object == null)
        {
            return null;
        }
        assert this.readonly;
        assert object.getSession().readonly;
        StoredObject clone = object.cloneObjectTo(this);
        @SuppressWarnings("unchecked")
        T result = (T) clone;
        return result;
    }

    @Override
    public final DatabaseImpl getDatabase()
    {
        checkNotTerminated();
        checkJoined();
        checkInTransaction();
        return getDatabaseInternal();
    }

    @Override
    public final int getCacheMaximumPages()
    {
        return getBufferPool().getCachePages();
    }

    @Override
    public abstract FederationBase getFederation();

    @Override
    public final MinetraUserIf getUser()
    {
        checkConnected();
        // A session with databasePage 0 is the superuser and gets null instead of a user object.
        if (databasePage == 0)
        {
            // this is actually superuser
            return null;
        }
        return new NamedUser(this, currentUserName);
    }

    @Override
    public final boolean getReadOnlyMode()
    {
        return readonly;
    }

    final void setReadOnlyModeInternal(boolean newReadonly)
    {
        readonly = newReadonly;
    }

    abstract boolean doSetReadOnlyMode(boolean newReadonly);

    @Override
    public final void setReadOnlyMode(boolean newReadonly)
    {
        checkJoined();
        checkNotInTransaction();
        // The stored mode is whatever doSetReadOnlyMode returns, which can differ from the
        // requested value; an unchanged request skips the hook.
        if (newReadonly != readonly)
        {
            boolean actualReadOnlyState = doSetReadOnlyMode(newReadonly);
            this.setReadOnlyModeInternal(actualReadOnlyState);
        }
    }


    @Override
    public final boolean isTerminated()
    {
        // A session counts as terminated once its server reference is gone.
        if (this.getServerInternal() == null)
        {
            return true;
        }
        return false;
    }

    abstract Server getServerInternal();

    @Override
    public final void setUserClassLoader(ClassLoader loader)
    {
        checkJoined();
        userClassLoader = loader;
    }

    @Override
    public final DomDocument createTemporaryDocument()
    {
        checkJoined();
        checkInTransaction();
        // Superuser sessions are refused because they have no database whose data segment could
        // hold the temporary document.
        checkNotSuperUser();
        DatabaseImpl database = getDatabaseInternal();
        SegmentBase segment = database.getDataSegment();
        DomDocument document = DomDocument.createDocument(segment, null, 0L, 8);
        document.initializeTemporary();
        return document;
    }

    @Override
    public final DomBlobNode createTemporaryBlob()
    {
        checkJoined();
        checkInTransaction();
        // Same requirements as createTemporaryDocument; the blob lives in the database data
        // segment.
        checkNotSuperUser();
        DatabaseImpl database = getDatabaseInternal();
        SegmentBase segment = database.getDataSegment();
        DomBlobNode blob = DomBlobNode.createBlobNode(segment, null, 0L, 8);
        blob.initializeTemporary();
        return blob;
    }

    /**
     * Returns a DOM implementation that does not check the transaction status of the session.
     * @return a temporary DOM implementation instance
     */
    @Override
    public TemporaryDomImplementation getTemporaryDOMImplementation()
    {
        return new TemporaryDomImplementation(this);
    }

    @Override
    public void interrupt()
    {
        // An already interrupted session returns early, so child sessions are not interrupted a
        // second time.
        if (sessionInterrupted > 0)
        {
            return;
        }
        interruptInternal();
        // Children are interrupted while holding the list's monitor, which addChildSessions also
        // takes.
        synchronized (childSessions)
        {
            for (Session s : childSessions)
            {
                s.interrupt();
            }
        }
    }

    @Override
    public void enableStatistics(String category, boolean enable)
    {
        this.checkConnected();
        String sessionContext = this.getContext();
        StatisticsConstants.Permission permission = this.getPermission();
        this.enableStatistics(permission, sessionContext, category, enable);
    }

    abstract void interruptInternal();

    @Override
    public final boolean interrupted()
    {
        checkJoined();
        // Reports and clears the status in one call, unlike isInterrupted, which only reads it.
        if (sessionInterrupted > 0)
        {
            clearInterruptStatus();
            return true;
        }
        return false;
    }

    abstract void clearInterruptStatus();

    @Override
    public final boolean isInterrupted()
    {
        if (sessionInterrupted > 0)
        {
            return true;
        }
        return false;
    }

    @Override
    public final MinetraDriverIf getDriver()
    {
        return getServer().getDriver();
    }

    @Override
    public final void waitForTimeStamp(TimeStamp timeStamp)
    {
        waitForTimeStamp(timeStamp, 0L);
    }

    @Override
    public final void waitForTimeStamp(String libraryPath, TimeStamp timeStamp)
    {
        waitForTimeStamp(libraryPath, timeStamp, 0L);
    }

    public final ClassLoader getUserClassLoader()
    {
        // Precedence: the session's own loader, then the server's, then the default from
        // getDefaultUserClassLoader.
        ClassLoader cl = userClassLoader;
        if (cl != null)
        {
            return cl;
        }
        cl = getServer().getUserClassLoader();
        if (cl != null)
        {
            return cl;
        }
        return getDefaultUserClassLoader();
    }

    /**
     * Walks up the parents of the thread context loader; if the loader of DriverFactory is
     * reached, the context loader can see the driver classes and is returned, otherwise, or when
     * there is no context loader, the driver's own loader is used.
     */
    public static ClassLoader getDefaultUserClassLoader()
    {
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        ClassLoader thisClassLoader = DriverFactory.class.getClassLoader();

        if (contextClassLoader == null)
        {
            return thisClassLoader;
        }
        for (ClassLoader current = contextClassLoader; current != thisClassLoader; )
        {
            ClassLoader parent = current.getParent();
            if (parent == null || parent == current)
            {
                return thisClassLoader;
            }
            current = parent;
        }
        return contextClassLoader;
    }

    @Override
    public MinetraXQueryCompilerIf getXQueryCompiler()
    {
        return new XQueryCompiler(this);
    }

    public final Class<?> classForName(String className) throws ClassNotFoundException
    {
        ClassLoader customClassLoader = getUserClassLoader();
        // The class is initialised on loading, using the loader chosen by getUserClassLoader.
        return Class.forName(className, true, customClassLoader);
    }

    public final int getCurrentUserId()
    {
        return this.userId;
    }

    /**
     * Returns true if the current user is in the group specified.
     *
     * @param groupId the group id to test for
     *
     * @return true if this user is in the group
     */
    public final boolean currentUserInGroup(int groupId)
    {
        // Arrays.binarySearch returns a non-negative index only when the value is found, and needs
        // the group ids sorted ascending.
        if (Arrays.binarySearch(this.groupIds, groupId) >= 0)
        {
            return true;
        }
        return false;
    }

    public abstract long createConcurrentIndex(SegmentBase segment, int keyFormat, int valueFormat,
                                               boolean valuesAreShortUnsignedInts);

    public abstract AbstractIndex getConcurrentIndex(long indexId, boolean valuesAreShortUnsignedInts);

    public abstract long[] createConcurrentNamebase(SegmentBase segment);

    public abstract NameTable getConcurrentNamebase(long namebaseRoot);

    public abstract long createExternalIndexStructures(SegmentBase segment, ExternalIndex.ExternalStructureType type,
                                                       MinetraExternalIndexConfigurationIf exIndexConfig, UUID id);

    /**
     * Request to server for storage layout between MultiPathIndex and provided sub-paths.
     */
    public abstract List<Pair<String, String>> externalIndexCreateStorageLayout(SegmentBase segmentRef,
                                                                                String libraryPath, String indexName, List<String> paths, int flags);

    final SocketRequestHandler getReceiver()
    {
        return this.receiver;
    }

    final void setReceiver(SocketRequestHandler receiver)
    {
        this.receiver = receiver;
    }

    final StackTraceElement[] getStackTrace()
    {
        // Without a receiver the trace is the current thread's, including this method's frame;
        // with one it comes from the receiver.
        if (this.getReceiver() == null)
        {
            return new Throwable().getStackTrace();
        }
        else
        {
            return this.getReceiver().getStackTrace();
        }
    }

    public abstract void checkCleanliness(boolean checkDanglingPages);

    public abstract void waitForSegmentCleanerEmptyQueue();

    public abstract void externalIndexCloseAllOnSegment(SegmentBase segment);

    public abstract void externalIndexCreate(ExternalIndexDescriptor externIndexCtx, String softwareVersion,
                                             long storedByVersion);

    public abstract void externalIndexUpdateName(SegmentBase segment, ExternalIndexDescriptor externIndexCtx);

    /**
     * delete ext. index
     *
     * @param externIndexCtx  external index which is to be totally deleted
     * @return collection of all deleted segments
     */
    public abstract Collection<String> externalIndexDelete(SegmentBase segment,
                                                           ExternalIndexDescriptor externIndexCtx);

    public abstract void externalIndexUpgrade(SegmentBase segment, ExternalIndexDescriptor externIndexCtx);

    public abstract long getExternalIndexNumberOfKeys(SegmentBase segment, ExternalIndexDescriptor externIndexCtx);

    public abstract long getExternalIndexNumberOfValues(SegmentBase segment, ExternalIndexDescriptor externIndexCtx);

    /**
     * add collection of entries pertaining to one node to its external index
     *
     * @param entries       - list of entries
     * @param nodeId
     * @param dateRange
     * @param flags         - flags of added collection of entries
     * @param extIndexName
     */
    public abstract void externalIndexAddEntry(SegmentBase segment,
                                               Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> entries, long nodeId,
                                               ComparableRange<Date> dateRange,
                                               boolean concurrentMergerIsRunningOnRemoteNode, int flags,
                                               ExternalIndexDescriptor extIndexName);

    public abstract void externalIndexRemoveAllKeys(SegmentBase segment, ExternalIndexDescriptor extIndexName);

    public abstract long externalIndexGetStorageSize(SegmentBase segment, ExternalIndexDescriptor extIndexName);

    public abstract List<Long> getExternalIndexStructuresAllPages(ExternalIndexDescriptor extIndexName);

    /**
     * remove entry which contains multiple values
     *
     * @param entries       - list of entries
     * @param nodeId
     * @param flags
     * @param extIndexName
     */
    public abstract void externalIndexRemoveEntry(SegmentBase segment,
                                                  Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> entries, long nodeId,
                                                  int flags, ExternalIndexDescriptor extIndexName);

    public abstract void externalIndexAddSubPath(SegmentBase segment, String extlibraryPath, MinetraSubPathIf subPath,
                                                 ExternalIndexDescriptor extIndexName, boolean inProgressMode);

    public abstract void externalIndexRemoveSubPath(SegmentBase segment, String extlibraryPath,
                                                    ExternalIndexDescriptor extIndexName, boolean inProgressMode);

    /**
     * @param concurrent - is index to be set concurrent or non-concurrent
     */
    public abstract void externalIndexSetConcurrent(SegmentBase segment, ExternalIndexDescriptor extIndexName,
                                                    boolean concurrent);

    public abstract void externalIndexSetFinalMergeSchedule(SegmentBase segment, String softwareVersion,
                                                            ExternalIndexDescriptor extIndexName);

    public abstract void externalIndexSetFinalMergeNoLogging(SegmentBase segment,
                                                             ExternalIndexDescriptor extIndexName, MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions noLoggingDuringMerge);

    public abstract MinetraExternalIndexConfigurationIf externalIndexGetConfig(ExternalIndexDescriptor extIndexName);

    public abstract boolean externalIndexIsCorrupt(SegmentBase segment, ExternalIndexDescriptor extIndexName);

    public abstract boolean externalIndexIsCompressionMappingMergeable(SegmentBase segment, long versionJournalId);
    
    public abstract boolean externalIndexCheckConsistency(SegmentBase segment, Set<Integer> flags,
                                                          ReportPrinter pw, int cycle, boolean p, ExternalIndexDescriptor extIndexName);

    public abstract void externalIndexWarmup(ExternalIndexDescriptor descriptor,
                                             Collection<String> externalLibsToWarmup, PrintWriter warmupStatusWriter);

    public abstract MultiPathConfigurationDocument externalIndexGetConfigurationDocument(
        ExternalIndexDescriptor descriptor, DomDocument configurationDocument);

    static class TimeStampImpl implements TimeStamp
    {
        private static final long serialVersionUID = 3297738144998515787L;
        final long value;

        TimeStampImpl(long value)
        {
            this.value = value;
        }

        long longValue()
        {
            return value;
        }
    }

    /**
     * Repair and statistics share the lookup in performIndexAction and differ only in the final
     * hook it calls.
     */
    public void repairIndex(MinetraLibraryChildIf child, String indexName,
                            MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions option,
                            Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> params,
                            ReportPrinter pw)
    {
        this.performIndexAction(child, indexName, option, params, pw, true);
    }

    public void getIndexStatistics(MinetraLibraryChildIf child, String indexName,
                                   MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions option,
                                   Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> params,
                                   ReportPrinter pw)
    {
        this.performIndexAction(child, indexName, option, params, pw, false);
    }

    public void getLibraryIndexStatistics(MinetraLibraryChildIf lib, boolean recursive,
                                          boolean shdIncludeLuceneExtIndexes,
                                          List<MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions> statisticsOptionsWithParams,
                                          ReportPrinter printWriter)
    {
        this.doLibraryIndexAction((DomLibraryChild) lib, recursive, shdIncludeLuceneExtIndexes,
                                  statisticsOptionsWithParams, printWriter);
    }

    private void performIndexAction(MinetraLibraryChildIf child, String indexName, Object option,
                                    Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> params,
                                    ReportPrinter pw, boolean repair)
    {
        // The child is locked before its index list is read; a missing index or an index that is
        // not a multi-path index is rejected before the cast to ExternalIndex.
        child.lock(1);

        MinetraIndexIf index = child.getIndexList().getIndex(indexName);
        if (index == null)
        {
            throw new MinetraException(MinetraException.INDEX_DOES_NOT_EXISTS, "index with name=" + indexName + " does not exist");
        }
        if (index.getType() != MinetraIndexIf.MULTI_PATH_INDEX)
        {
            throw new MinetraException(MinetraException.INDEX_NOT_EXTERNAL, "index with name=" + indexName +
                                           " is not external");
        }
        ExternalIndex extIndex = (ExternalIndex) ((MinetraIndex) index).getIndexBase();

        if (repair)
        {
            // The black list value of the external index is passed in the hook's long id argument,
            // along with the index context.
            this.doRepairIndexAction(option, extIndex.getBlackLists(), params, pw, extIndex.getIndexContext());
        }
        else
        {
            this.doStatisticsIndexAction(option, extIndex.getBlackLists(), params, pw, extIndex.getIndexContext());
        }
    }

    public abstract void backupLibrary(Collection<MinetraLibraryIf> libraries,
                                       WritableByteChannel writableByteChannel);


    public abstract void lockFinalMergesOnCommit();

    public abstract void unlockFinalMergesOnCommit();

    public abstract ClosableIterator externalIndexExecute(SegmentBase segment, boolean excludePersistentDeletes,
                                                          boolean includeDeletesInMemory,
                                                          List<ExternallyOptimizableConditionIf> conditions, List<OrderByClauseIf> orderBy,
                                                          List<List<PathStep>> correctorPathSteps, int indexVersion, ExternalOptimizerDebugIf debug,
                                                          boolean fullScan, ExternalIndexDescriptor extIndexName, ComparableRange<Date> dateFilter);

    public abstract void externalIndexAddIndex(SegmentBase targetSegment, SegmentBase destinationSegment,
                                               ExternalIndexDescriptor targetExternIndexCtx, ExternalIndexDescriptor destinationExternIndexCtx);

    /*
     * one consistency checker per database is cached in this session
     */
    public KernelConsistencyChecker getConsistencyChecker(DatabaseImpl db)
    {
        KernelConsistencyChecker checker = databaseChekers.get(db);
        if (checker == null)
        {
            checker = getConsistencyCheckerInternal(db);
            databaseChekers.put(db, checker);
        }
        return checker;
    }

    public void clearCachedConsistencyCheckers()
    {
        databaseChekers.clear();
    }
    
    abstract KernelConsistencyChecker getConsistencyCheckerInternal(DatabaseImpl db);    

    public void setCheckBinding(boolean value)
    {
        //do nothing
    }

    public boolean getCheckBinding()
    {
        //do the check by default
        return true;
    }

    void incrementPagesRead()
    {
        pagesRead++;
    }

    public long getPagesRead()
    {
        return pagesRead;
    }

    public boolean isRemoteSession()
    {
        return isRemoteSession;
    }

    public SegmentListMap getPrivateSegmentIdsMap()
    {
        return privateSegmentIdsMap;
    }

    public SegmentListMap getPrivateDescendantSegmentIdsMap()
    {
        return privateDescendantSegmentIdsMap;
    }

    public Set<String> getReleasedSegments()
    {
        return releasedSegments;
    }

    public BitSet getUnusableSegments()
    {
        return unusableSegmentFiles;
    }

    /**
     * Every page is checked even after a failure, so all mismatches get printed; the result turns
     * false once any page fails.
     */
    public boolean checkPagesOwner(long ownerId, List<Long> pages, ReportPrinter pw, String ownerName)
    {
        boolean result = true;
        for (Long pageid : pages)
        {
            byte[] data = this.getPage(pageid).getDataReadOnly();
            result = this.checkPageOwner(ownerId, data, pageid, pw, true, ownerName) ? result : false;
        }
        return result;
    }

    /**
     * Any Throwable raised while reading the owner id is printed and reported as false instead of
     * propagating.
     */
    public boolean checkPageOwner(long ownerId, byte[] data, long pageid, ReportPrinter pw, boolean latch,
                                  String ownerName)
    {
        boolean result = true;
        try
        {
            long pageOwnerId = Page.getOwnerId(data);
            if (ownerId != pageOwnerId)
            {
                pw.println("Owner object with name=" + ownerName + " is corrupted, ownerid=" + Long.toHexString
                    (pageOwnerId) + " of page=" + Long.toHexString(pageid) + " is not correct, must be id=" +
                           Long.toHexString(ownerId));
                result = false;
            }
            return result;
        }
        catch (Throwable t)
        {
            pw.println(t.getMessage());
            return false;
        }
    }

    abstract long getDatabasePageByDbName(String databaseName);

    public abstract void setSkipWritableCheck(boolean skipCheck, long ownerId);

    /**
     * Does nothing by default.
     * @param skipDistributedDeadlockCheck
     */
    @Override
    public void setSkipDistributedDeadlockDetection(boolean skipDistributedDeadlockCheck)
    {
    }

    /*
     * method returns collection of all library segments which are included into current root segment (which must be detachable opened),
     * if the segment does not belong to any library yet, only the segment itself is returned
     */
    @SuppressWarnings(value="unchecked")
    public Collection<String> getAllSegmentIdsForOwnerLibrary(String segment, boolean doNotUseDataStructures)
    {
        // With doNotUseDataStructures the ids come only from the session's segment id maps, walked
        // recursively; otherwise the segment is read from the database, made usable if it was not,
        // and its library supplies the ids.
        if (doNotUseDataStructures)
        {
            Collection<String> allSegments = Sets.newLinkedHashSet();
            addToAllSegments(allSegments, segment);
            return allSegments;
        }

        SegmentBase seg = this.getDatabase().getExistingSegment(segment);
        assert (seg.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT);

        if (!seg.isUsable())
        {
            seg.setUsable(true);
        }

        long pageid = seg.getLibraryPageId();

        // check case when segment does not belong to any library
        if (pageid != 0)
        {
            DomLibrary lib = DomLibrary.newDomLibrary(this.getPage(pageid), 0);
            return lib.getAllSegmentIdsInternal(true);
        }
        else
        {
            String segmId = seg.getId();
            DomLibrary.checkLuceneSegment(segmId);

            // A root segment with library page 0 belongs to no library, so only its own id is
            // returned.
            return Lists.newArrayList(segmId);
        }
    }

    /*
     * method for above
     */
    @SuppressWarnings(value = "unchecked")
    private void addToAllSegments(Collection<String> allSegments, String segment)
    {
        if (this.keyExistsInSegmentIdsMap(segment))
        {
            Collection<String> segs = this.getSegmentIds(segment);
            assert (segs != null);
            allSegments.addAll(segs);
            Collection<String> descendantSegments = this.getDescendantSegmentIds(segment);
            assert (descendantSegments != null);
            allSegments.addAll(descendantSegments);

            for (String seg : descendantSegments)
            {
                addToAllSegments(allSegments, seg);
            }
        }
    }

    /*
     * resets library paths of all segments included into root segments released during this transaction,
     * called during commit and checkpoint
     */
    @SuppressWarnings(value="unchecked")
    private void resetLibraryPathForDetachableRoots()
    {
        for (String seg : this.getReleasedSegments())
        {
            SegmentBase rootSegmentRef = this.getDatabase().getExistingSegment(seg);

            long pageid = rootSegmentRef.getLibraryPageId();
            if (pageid != 0)
            {
                assert (rootSegmentRef.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT);
                for (String s : this.getSegmentIds(seg))
                {
                    SegmentBase segmentRef = this.getDatabase().getExistingSegment(s);
                    segmentRef.setLibraryPath(null);
                    segmentRef.setLibraryId(-1);
                }
            }
            else
            {
                DomLibrary.checkLuceneSegment(rootSegmentRef.getId());
            }
        }

        // remove all references to segments of the released libraries
        for (String seg : this.getReleasedSegments())
        {
            removeAllFromSegmentIds(seg);
            removeAllFromDescendantSegmentIds(seg);
        }
        this.getReleasedSegments().clear();
    }

    public abstract long getSegmentLIListId(SegmentBase segment);

    abstract boolean externalIndexIsUsable(SegmentBase segment, ExternalIndexDescriptor extIndexCtx);

    /**
     * Returns all unusable libraries of the database
     *
     * @param db
     */
    abstract Collection<String> getAllUnusableLibraries(DatabaseImpl db);

    /**
     * Get the Iterator of reserved segments
     *
     * @param db
     * @return
     */
    abstract IterableIterator<? extends SegmentBase> getReservedSegments(DatabaseImpl db);

    /**
     * Remove reserved segments of one library
     *
     * @param db
     * @param libraryPath
     * @return the set of removed segments
     */
    abstract Collection<String> removeReservedSegments(DatabaseImpl db, String libraryPath);

    /*
     * Collects unusable ExternalIndexes and tries to retrieve its object's path from DOM model
     */
    public Collection<MinetraExternalIndexInfoIf> getAllUnusableExternalIndexesWithFullInfo()
    {
        Collection<MinetraExternalIndexInfoIf> infos = this.getAllUnusableExternalIndexesInternal();
        for (MinetraExternalIndexInfoIf info : infos)
        {
            try
            {
                long objectId = info.getObjectId();
                long pageid = StoredObject.getPageidFromPS(objectId);
                String objectPath = DomLibraryChild.newDomLibraryChild(new Page(this, pageid), 0).getFullPath();
                ((MinetraExternalIndexInfoImpl) info).setObjectPath(objectPath);
            }
            catch (MinetraDataCorruptionException x)
            {
                continue;
            }
        }
        return infos;
    }

    abstract Collection<MinetraExternalIndexInfoIf> getAllUnusableExternalIndexesInternal();

    /**
     * Set the states of the segment files of an external index
     *
     * @param segmentIds
     * @param state
     * @param startState
     */
    public abstract void setExternalIndexState(Collection<String> segmentIds, MinetraSegmentIf.SegmentState state,
                                               Map<String, MinetraSegmentIf.SegmentState> startState);

    /**
     * Close the segments of external indexes
     *
     * @param segmentIds
     * @param indexName
     * @param libraryPath
     */
    public abstract void closeExternalIndexes(Collection<String> segmentIds, String indexName, String libraryPath);

    /**
     * Upgrade external indexes during attach
     *
     * @param libraryRoot
     * @param librarySegment
     * @param libraryIDs
     */
    public abstract Multimap<String, Pair<String, String>> upgradeExternalIndexesDuringAttach(String libraryRoot,
                                                                                              String librarySegment, Set<String> libraryIDs);

    public void addParallelResultToClose(ParallelExpr2 query)
    {
        this.parallelModeQueryResults.add(query);
    }

    /*
     * methods for parallel mode
     */
    public void closeAndRemoveAllParallelResults()
    {
        // Every registered parallel result is closed before the set is emptied.
        for (ParallelExpr2 query : this.parallelModeQueryResults)
        {
            query.close();
        }
        this.parallelModeQueryResults.clear();
    }

    public void removeParallelResult(ResultSequence query)
    {
        this.parallelModeQueryResults.remove(query);
    }

    public boolean checkParallelModeQueryResultsEmpty()
    {
        return this.parallelModeQueryResults.isEmpty();
    }

    void setErrorChannelId(int id)
    {
        errorChannelId = id;
    }

    int getErrorChannelId()
    {
        return errorChannelId;
    }
    
    /*
     * return allocation extent size for given segment
     */
    int getAllocationExtentSize(String segId)
    {
        Integer val = allocationExtentSizeMap.get(segId);
        return val == null ? 0 : val.intValue();
    }

    abstract void setAllocationExtentSize(String segId, int allocationExtentSize);

    /*
     * method returns 1 in case page is pre-allocated
     */
    int getPreAllocatedPagesNum(String segId)
    {
        return (segmentSecondPagesMap.get(segId) != null ? 1 : 0);
    }

    public abstract List<Pair<String, String>> getAllIndexNamesAndSegmIds();

    /*
     * APIs for live index creation
     */
    public abstract IndexChangeLog getIndexInConstruction(long indexId);

    public abstract void indexInConstructionUpdateToBackLog(long indexId, long nodeId,
                                                            MinetraIndexInConstruction.InConstructionChange indexNode, byte opType);

    public abstract long indexInConstructionGetBackLogCount(long indexId, boolean peek);

    public abstract long indexInConstructionGetNodesToIndexCount(long indexId);

    public abstract List<Pair<Long, Byte>> indexInConstructionGetNextBatch(long indexId, int maxNumOfNodeIds);

    public abstract void indexInConstructionRelease(long indexId);

    public abstract boolean keyExistsInSegmentIdsMap(String key);

    public abstract boolean keyExistsInDescendantSegmentIdsMap(String key);

    public abstract Collection<String> getSegmentIds(String libraryPath);

    public abstract Collection<String> getDescendantSegmentIds(String descendantsPath);

    public abstract void enableStatistics(StatisticsConstants.Permission permission, String sessionContext, String category, boolean enable);

    public abstract void addToSegmentIds(String path, String id);

    public abstract void addToDescendantSegmentIds(String path, String id);

    public abstract void addAllToSegmentIds(String path, Collection<String> ids);

    public abstract void addAllToDescendantSegmentIds(String path, Collection<String> ids);

    public abstract void removeAllFromSegmentIds(String path);

    public abstract void removeAllFromDescendantSegmentIds(String path);

    public abstract void removeFromSegmentIds(String path, String id);

    public abstract void removeFromDescendantSegmentIds(String path, String id);

    public abstract void replaceValuesInDescendantSegmentIds(String path, Collection<String> ids);

    public abstract String findKeyInSegmentIdsMap(String path);

    public abstract void libraryChangeSegmentsLibraryPath(DatabaseImpl db, Collection<Pair<String, String>> segmentsMap);

    /**
     * Sets the library ids of the given segments
     * <p>
     * @param db the db
     * @param segmentLibPairs pairs of segment ids and library IDs
     */
    public abstract void librarySetSegmentsLibraryId(DatabaseImpl db, Collection<Pair<String, Long>> segmentLibPairs);

    public abstract void detachSegments(DatabaseImpl db, Collection<Pair<String, Boolean>> segmentsMap);

    /**
     * All three helpers change the counter under sessionInterruptedMonitor so concurrent updates
     * are not lost.
     */
    protected void incrementSessionInterrupted()
    {
        synchronized (sessionInterruptedMonitor)
        {
            sessionInterrupted++;
        }
    }

    protected void decrementSessionInterrupted()
    {
        synchronized (sessionInterruptedMonitor)
        {
            sessionInterrupted--;
        }
    }

    protected void clearSessionInterrupted()
    {
        synchronized (sessionInterruptedMonitor)
        {
            sessionInterrupted = 0;
        }
    }

	/*
	 * external index consistency check methods
	 */
    public abstract void doRepairIndexAction(Object option, long indexId,
                                             Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> params,
                                             ReportPrinter pw, ExternalIndexDescriptor indexContext);

    public abstract void doStatisticsIndexAction(Object option, long indexId,
                                                 Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> params,
                                                 ReportPrinter pw, ExternalIndexDescriptor indexContext);

    public abstract void doLibraryIndexAction(DomLibraryChild lib, boolean recursive, boolean shdIncludeLuceneExtIndexs,
                                              List<MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions> statisticsOptionsWithParams,
                                              ReportPrinter printWriter);

    public void clearLuceneDeleteSegments()
    {
        this.luceneSegmentsToDelete.clear();
    }

    public Collection<String> getLuceneDeleteSegments()
    {
        return this.luceneSegmentsToDelete;
    }

    public void addLuceneSegmentDelete(String id)
    {
        this.luceneSegmentsToDelete.add(id);
    }

    /**
     * Delete lucene external index segments.
     *
     * @param ids                Lucene ext. lib segment ids
     * @param useRunningTreadTrx whether to begin and commit an own transaction
     */
    void deleteLuceneSegments(Collection<String> ids, boolean useRunningTreadTrx)
    {
        if (ids.isEmpty())
        {
            return;
        }
        if (useRunningTreadTrx)
        {
            begin();
        }
        try
        {
            for (String id : ids)
            {
                SegmentBase segmentRef = this.getDatabase().getExistingSegment(id);
                // Root segments must not appear; detachable segments are deleted but kept
                // reserved, all others are deleted outright.
                assert (segmentRef.getUsage() != MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT);
                // Detachable segments are force-deleted but reserved, and all others are
                // force-deleted.
                if (segmentRef.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE)
                {
                    segmentRef.forceDeleteButReserve(false);
                }
                else
                {
                    segmentRef.forceDelete(false);
                }
            }
            if (useRunningTreadTrx)
            {
                commit();
            }
        }
        finally
        {
            // in order not to leave transaction open in case unexpected situation happens
            if (useRunningTreadTrx)
            {
                if (isOpen())
                {
                    rollback();
                }
            }
        }
    }

    public abstract MinetraMultiPathIndexIf.TaskOpCode externalIndexControlTask(MinetraMultiPathIndexIf.TaskType taskType,
                                                                              SegmentBase segment, ExternalIndexDescriptor extIndexCtx, boolean pauseState, boolean isSynchronousCall);

    public abstract Collection<MinetraMultiPathIndexTaskStatsIf> externalIndexGetTaskStats(SegmentBase segment,
                                                                                         ExternalIndexDescriptor extIndexCtx, MinetraMultiPathIndexIf.TaskType taskType);

    @Override
    public abstract boolean isNodeAlive(String nodeId);

    abstract void syncBootstrap();

    abstract void syncBootstrapLogDirsUnusable(String exceptionMessage, Integer[] logDirIDs);


    /**
     * Switches off logging for given library.
     *
     * @param library to switch off logging, library must be detachable
     *
     * @throws MinetraException if Library is not detachable or no transaction is open
     */
    @Override
    public void switchOffLibraryLogging(MinetraLibraryIf library)
    {
        // The library must be detachable and a transaction open; pending pages are written out and
        // the library locked before the subclass switches logging off.
        Assert.paramNotNull(library, "library");
        checkInTransaction();
        if(!library.isDetachable())
        {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "library: " + library
                .getFullPath() + " is not detachable");
        }

        flushWritablePages();
        library.lock(1);
        switchOffLibraryLoggingInternal(library);
    }

    /**
     * Helper method for switchOffLibraryLogging
     *
     * @param library to switch off logging
     */
    abstract void switchOffLibraryLoggingInternal(MinetraLibraryIf library);

    protected void createContext()
    {
        // Example: a remote session named s1 in transaction 42 yields "Remote session s1
        // transaction ID 42"; outside a transaction the id part is 0.
        context = (isRemoteSession() ? "Remote " : "Local ") + "session " +
                  getSessionNameInternal() + " transaction ID " + getTransactionId();
    }

    public String getContext()
    {
        return this.context;
    }

    /**
     * Returns null when nothing is cached for the index name; entries last until the end of the
     * transaction.
     */
    public Boolean isMPIConcurrentFromCache(ExternalIndexDescriptor liCtx)
    {
        return multiPathIndexConcurrencyInfo.get(liCtx.getLIName());
    }

    public void setMPIConcurrentInCache(ExternalIndexDescriptor liCtx, boolean isConcurrent)
    {
        multiPathIndexConcurrencyInfo.put(liCtx.getLIName(), isConcurrent);
    }

    void clearMPIConcurrencyInfoCache()
    {
        multiPathIndexConcurrencyInfo.clear();
    }

    /**
     * The interrupt check is repeated inside the monitor that interrupt holds while propagating to
     * children, so an interrupt seen at that point throws instead of registering the sessions.
     */
    public void addChildSessions(Collection<Session> sessions)
    {
        this.checkInterrupt();
        this.checkJoined();
        synchronized(childSessions)
        {
        	this.checkInterrupt();
        	childSessions.addAll(sessions);
        }
    }

    /**
     * Identity of a secondary database login, stored per database name in secondaryDBMap until the
     * transaction ends.
     */
    static class SecondaryDbInfo
    {
        private final String userName;
        private final long databasePage;
        private final int userId;
        private final int[] groupIds;
        private final boolean systemSession;

        public SecondaryDbInfo(String userName, long databasePage, int userId, int[] groupIds, boolean systemSession)
        {
            this.userName = userName;
            this.databasePage = databasePage;
            this.userId = userId;
            this.groupIds = groupIds;
            this.systemSession = systemSession;
        }

        final String getUserName()
        {
            return userName;
        }

        final long getDatabasePage()
        {
            return databasePage;
        }

        final int getUserId()
        {
            return userId;
        }

        final int[] getGroupIds()
        {
            return groupIds;
        }

        final boolean isSystemSession()
        {
            return systemSession;
        }
    }

    protected final Map<String, SecondaryDbInfo> getSecondaryDBMap()
    {
        return secondaryDBMap;
    }


    /**
     * Creates a login session to another database than the current active database a user is logged in to.
     * <p>
     *
     * @param userName
     * @param password
     * @param databaseName
     *
     * @return {@code true} if the session for given {@code databaseName} already exists, otherwise {@code false}
     */
    public final boolean connectAnother(String userName, String password, String databaseName)
    {
        this.checkNotTerminated();
        this.checkJoined();
        this.checkConnected();

        if (secondaryDBMap.containsKey(databaseName))
        {
            return true;
        }

        Assert.paramNotNull(userName, "userName");
        Assert.paramNotNull(password, "password");
        this.doAuthenticate(userName, password, databaseName, false, true);

        return false;
    }

    /**
     * The assertions require a connected session, a real database page, a non-superuser name and
     * no earlier entry for the same database.
     */
    void setSecondaryDatabaseAndUser(String databaseName, String userName, long dbPage, int uid, int[] gid, boolean systemSession)
    {
        assert this.connected;
        assert databaseName != null;
        assert dbPage != 0L;
        assert !userName.equals("superuser");
        assert !secondaryDBMap.containsKey(databaseName);
        secondaryDBMap.put(databaseName, new SecondaryDbInfo(userName, dbPage, uid, gid, systemSession));
    }

    private void checkConnectedToSecondaryDatabase(String databaseName)
    {
        if (!secondaryDBMap.containsKey(databaseName))
        {
            throw new MinetraException(MinetraException.NOT_CONNECTED_TO_SECONDARY_DATABASE, databaseName);
        }
    }

    /**
     * Returns the database which name matches {@code databaseName} to which the user is connected using
     * {@link #connectAnother(String, String, String)}
     *
     * @param databaseName
     *
     * @return database instance
     *
     * @see #connectAnother(String, String, String)
     */
    public final DatabaseImpl getSecondaryDatabase(String databaseName)
    {
        // Requires an open transaction and an existing secondary login for the name; each call
        // builds a new DatabaseImpl view over its database page.
        SecondaryDbInfo db = this.getSecondaryConnectedDatabaseInfo(databaseName);
        assert db != null;
        long dbPage = db.getDatabasePage();
        assert db.getDatabasePage() != 0L;
        return this.getDatabaseRef(dbPage);
    }

    final SecondaryDbInfo getSecondaryConnectedDatabaseInfo(String databaseName)
    {
        this.checkNotTerminated();
        this.checkJoined();
        this.checkInTransaction();

        this.checkConnectedToSecondaryDatabase(databaseName);
        SecondaryDbInfo db = secondaryDBMap.get(databaseName);
        assert db != null;
        return db;
    }

    public StatisticsConstants.Permission getPermission()
    {
        // Any user id 0, the superuser or an administrator, gets the SUPERUSE permission.
        if (getCurrentUserId() == 0)
        {
            return StatisticsConstants.Permission.SUPERUSE;
        }
        else
        {
            return StatisticsConstants.Permission.USER;
        }
    }
}
