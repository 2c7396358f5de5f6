/*
 * Runs database work for one client session inside the server process. It hands out and takes back
 * pages through per-segment and per-object extents, and locks page owners through the server's
 * lock manager. When a writable page is flushed it writes before/after images to the transaction
 * log, and for read-only transactions it rebuilds older page versions from that log. doBegin
 * records the oldest undo LSN and registers the transaction with the transaction table;
 * endTransaction, reached from doCheckpoint or doCleanupTransaction, returns unused extents,
 * writes an end record when anything was logged and resets both LSNs, while rollback walks the
 * prevLSN chain back from mostRecentLSN. Alongside this the session keeps a per-transaction map of
 * opened Lucene external indexes, which is committed, rolled back or cleaned with the transaction.
 * It also keeps private overlays of the segment-id maps, laid over a linked shared generation that
 * updateSegmentsInfo later publishes.
 */
package com.minetra.kernel;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.minetra.core.Loggers;
import com.minetra.core.StoredObject;
import com.minetra.core.index.EmptyIterators;
import com.minetra.core.index.ExternalIndex;
import com.minetra.core.index.OidWithScoreIterator;
import com.minetra.core.index.MinetraIndex;
import com.minetra.core.index.external.ExternalOidIterator;
import com.minetra.core.index.external.SubPathXmlConfiguration;
import com.minetra.core.index.external.schema.MultiPathConfigurationDocument;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.core.util.ArrayListLong;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraDeadlockException;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.PathStep;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraExternalIndexInfoIf;
import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.kernel.authority.GroupList;
import com.minetra.kernel.authority.UserList;
import com.minetra.kernel.logrecords.LogRecord;
import com.minetra.kernel.logrecords.LogRecordWithPageid;
import com.minetra.kernel.logrecords.LrEnd;
import com.minetra.kernel.logrecords.LrIndex;
import com.minetra.kernel.logrecords.LrPrepare;
import com.minetra.kernel.logrecords.LrUpdate;
import com.minetra.kernel.logrecords.LrWrite;
import com.minetra.lucene.LIContext;
import com.minetra.lucene.LIList;
import com.minetra.lucene.LuceneExternalIndexManager;
import com.minetra.lucene.executor.ExternalIndexRepairTool;
import com.minetra.lucene.executor.LibraryExternalIndexStatisticsTool;
import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.executor.LuceneFileIndexEntry;
import com.minetra.lucene.executor.LuceneIndexEntry;
import com.minetra.lucene.executor.LuceneSegmentIndexEntry;
import com.minetra.lucene.executor.MinetraCorruptedIndexLuceneImpl;
import com.minetra.lucene.executor.MinetraExternalIndexTransactionalIf;
import com.minetra.lucene.executor.MinetraTransactionalExternalIndexBasicImpl;
import com.minetra.lucene.interfaces.ExternalIndexConsistencyResultIf;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.lucene.interfaces.OrderByClauseIf;
import com.minetra.lucene.interfaces.MinetraExternalIndexIf;
import com.minetra.lucene.interfaces.MinetraIndexQueryIf;
import com.minetra.lucene.interfaces.MinetraIndexQueryResultIf;
import com.minetra.lucene.store.ExternalIndexBlackLists;
import com.minetra.lucene.store.ExternalIndexInfoRecord;
import com.minetra.lucene.store.LICompressionMapping;
import com.minetra.lucene.store.LIDirectoryImpl;
import com.minetra.lucene.store.LIDirectoryObject;
import com.minetra.lucene.upgrade.LIUpgrade;
import com.minetra.security.MinetraDatabasePrincipal;
import com.minetra.security.MinetraNameHandlerIf;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.ReportPrinter;
import com.minetra.util.Pair;
import com.minetra.util.SegmentListMap;
import com.minetra.util.SimpleDelete;
import com.minetra.util.interfaces.IterableIterator;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.channels.WritableByteChannel;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Local database session to the federation via a paired server.
 * It implements the local locking, commit and rollback protocol, logging
 * page modifications to the transaction log and building private page
 * versions for read-only transactions.
 */
public final class LocalSession extends Session {

    // The server associated with this session
    private LocalServer server;

    // Version information of read only transaction
    private ReadOnlyTransactionInfo readOnlyTransactionInfo;

    // wait-time (time out) for locks. -1 no wait on lock.
    private int lockTimeout = -1;

    // private data for locking
    final LockManager.SessionLockInfo lockInfo;

    // Oldest and newest log record of this transaction
    // When no transaction is active either is 0.
    private long oldestUndoLSN;
    /**
     * Head of this transaction's undo chain. addLogRecord and redoOnRecovery set it, and each new
     * write or update record stores its current value as prevLSN, so rollbackAllUpdates can walk
     * back from here. A value of 0 marks a transaction that has logged nothing; endTransaction and
     * doXaPrepare then skip writing end or prepare records.
     */
    private volatile long mostRecentLSN;
    /**
     * LSN of the prepare record written by doXaPrepare; doCleanupTransaction sets it back to 0
     * once the transaction ends.
     */
    private volatile long preparedLSN;
    /**
     * Set through setXaOption. doCloneSessionFrom refuses to clone a source with this flag set,
     * and doCleanupTransaction uses it to decide whether scheduledTask must be cancelled.
     */
    private boolean isXaTransaction;
    /**
     * Global transaction id recorded by doXaPrepare or setXid and returned by getXid.
     */
    private Xid gtXid;
    /**
     * Only stored and returned by the prepared-state timeout accessors in this class.
     */
    private long preparedStateTimeout;

    /**
     * Cancelled without interrupting its thread in doCleanupTransaction, and only when the XA
     * option is set.
     */
    private ScheduledFuture<?> scheduledTask;

    // preallocated log record buffer for logging operations
    private final byte[] logRecordBuffer;

    final static byte LOGTYPE_CHECKPOINT = 1;
    final static byte LOGTYPE_BOOTSTRAP = 17;

    // For Thread.park and Thread.unpark
    private volatile boolean permitAvailable;

    /**
     * Number of interrupts not yet cleared. interruptInternal increments it,
     * clearServerSideInterruptStatus decrements it and reinitializeServerSideInterruptStatus
     * zeroes it. resetPermit throws while it is above zero, so an interrupt delivered before a
     * wait begins is still seen.
     */
    private final AtomicInteger permitInterrupts = new AtomicInteger();

    // The keys in the maps are segment objects.
    private final Map<Segment, Segment.Extent> allocatedPages = Maps.newHashMap();
    // the first is the extent, the second is the current size of the extent
    private final Map<Long, Pair<Segment.Extent, Integer>> allocatedPagesForObjects = Maps.newHashMap();
    /**
     * Per segment, the extent that collects pages freed by this transaction; releasePageToExtent
     * grows it until it is full. releaseFreePages hands this map and the two allocation maps back
     * to the segments at transaction end or XA prepare, while rollbackAllUpdates discards all
     * three without releasing them.
     */
    private final Map<Segment, Segment.Extent> releasedPages = Maps.newHashMap();

    // current database of the session.
    private Database currentDatabase;
    /**
     * Copied by doCloneSessionFrom; getPageVersion's assertions accept a zero LSN in the log chain
     * only for a session with the name "debug".
     */
    private String sessionName;

    // detached or detachable segments modified by this session
    // 2nd = detach point or detached
    private Set<Pair<Segment, Boolean>> attachedSegments;
    // map segmentid -> old state
    private Map<String, MinetraSegmentIf.SegmentState> modifiedSegmentStates;

    // Check if this client is bound to our node for all operations.
    private boolean doCheckBinding = true;
    /**
     * Passed on to Segment.checkReadable. getAllUnusableExternalIndexesInternal switches it off
     * while it reads the index lists of unusable segments.
     */
    private boolean doCheckUsable = true;
    /**
     * While set, checkSegmentWritable returns without checking, which also drops the segment check
     * that lock() performs for lock types 1 and 2.
     */
    private boolean skipWritableCheck;

    // segmIds from libraries that are being detached in this transaction mapped
    // by the transaction id
    private final Multimap<Long, String> detachingSegments = LinkedHashMultimap.create();

    // List of external indexes of which the repair tool is used
    private final Map<String, ExternalIndexRepairTool> repairToolsMap = new HashMap<String, ExternalIndexRepairTool>();

    /**
     * -1 means no shared segment-info generation is linked. setSegmentInfoGeneration links one,
     * updateSegmentsInfo publishes the private overlays over it and unlinks it, and doBegin resets
     * the value to -1.
     */
    protected int segmentInfoGeneration = -1;

    /**
     * Maps each index name to the transactional wrapper opened in the current transaction.
     * getLuceneIndex and externalIndexCreate fill it, commitLuceneIndexes and
     * rollbackLuceneIndexes work on it, and cleanupLuceneIndexes empties it at every transaction
     * end, checkpoint included.
     */
    private final Map<String, MinetraExternalIndexTransactionalIf> allOpenLuceneIndexesMap = Maps.newHashMap();

    /**
     * Indexes that have had postEndProcessing but still wait for
     * postEndProcessingAfterCommitRollback. A checkpoint only adds to this map; the next commit or
     * rollback runs the final step and clears it.
     */
    private final Map<String, MinetraExternalIndexTransactionalIf> allLuceneIndexesToEnd = Maps.newHashMap();

    /*
     * keep track of lucene local files to delete after commit
     */
    protected Collection<String> localFilesToDelete = Lists.newArrayList();

    // Holds all the segments that have updates done with logging activated off
    private final Set<String> segmentIdsOffLogging = Sets.newHashSet();
    /**
     * LSN stamped on pages of off-logging segments when they are flushed. It is 0 when nothing is
     * registered, which getPageLSNWithoutLogging asserts against. All registered segments share
     * the LSN of the most recent registration.
     */
    private long lsnOnPageWithoutLogging;

    /**
     * Set and queried through the superblock latch accessors at the end of the class;
     * doReinitialize and doCleanupTransaction clear it.
     */
    private boolean superblockWriteLatched;

    /**
     * Per-session holder for the Lucene directory thread locals, filled by addLIThreadLocal and
     * cleaned at transaction cleanup.
     */
    private final LIDirectoryImpl.LISessionLocals luceneLocals = new LIDirectoryImpl.LISessionLocals();

    /**
     * Create new local session.
     * 
     * @param server
     *            The associated server.
     */
    private LocalSession(final LocalServer server, final boolean readonly) {
        this.server = server;
        isRemoteSession = false;

        // Null when the server has no lock manager, see createSessionLockInfo.
        lockInfo = createSessionLockInfo();
        // Sized by LogRecord.maxLogRecordSize for the server page size. createLogRecordWrite and
        // createLogRecordUpdate overwrite this one buffer for each record, so only one record is
        // built at a time per session.
        logRecordBuffer = new byte[LogRecord.maxLogRecordSize(server.getPageSize())];

        // The read-only flag is set directly, without the doSetReadOnlyMode check.
        setReadOnlyModeInternal(readonly);
    }

    /**
     * Create new local session.
     * 
     * @param server
     *            The associated server.
     */
    LocalSession(final LocalServer server) {
        // A session on a replication slave starts in read-only mode.
        this(server, server.isReplicationSlave());
    }

    /**
     * Create a local session dedicated to the redo task.
     */
    LocalSession(final LocalServer server, final long id, final long oldest, final long recent) {
        // Redo sessions take over an existing transaction id and LSN range instead of calling
        // begin. They register in the transaction table directly, so no read-only info,
        // detaching-segment snapshot or next-LSN lookup is done for them.
        this(server, false);
        isRemoteSession = false;

        setSessionName("redo session (recovery/replication)");
        setTransactionId(id);
        oldestUndoLSN = oldest;
        mostRecentLSN = recent;

        getTransactionTable().addTransaction(this, false, -1);
    }

    @Override
    void doReinitialize() {
        // Resets state the base class does not hold: the deadlock history in the lock manager, the
        // off-logging segment set and the superblock latch flag.
        getLockManager().clearDeadlockHistory(this);
        clearSegmentsOffLogging();
        clearSuperblockWriteLatched();
    }

    /**
     * Create lock info private to this session.
     */
    private LockManager.SessionLockInfo createSessionLockInfo() {
        // The constructor calls this, so it must cope with a server that has no lock manager and
        // then yields a null lock info.
        final LockManager lockManager = getLockManager();
        if (lockManager == null) {
            return null;
        } else {
            return lockManager.createSessionLockInfo();
        }
    }

    @Override
    void clearServerSideInterruptStatus() {
        // Undoes exactly one interrupt: it clears the lock manager's flag and decrements both
        // counters that interruptInternal incremented.
        getLockManager().clearInterruptStatus(this);
        permitInterrupts.decrementAndGet();
        decrementSessionInterrupted();
    }

    @Override
    void reinitializeInterruptStatus() {
        // Both interrupt-clearing paths mark the transaction rollback-only first. This variant
        // then zeroes the counters, whereas clearInterruptStatus decrements them by one.
        setSessionRollbackOnly();
        reinitializeServerSideInterruptStatus();
    }

    @Override
    void clearInterruptStatus() {
        setSessionRollbackOnly();
        clearServerSideInterruptStatus();
    }

    @Override
    void reinitializeServerSideInterruptStatus() {
        // Zeroes both counters no matter how many interrupts were recorded, unlike
        // clearServerSideInterruptStatus, which removes only one.
        getLockManager().reinitializeInterruptStatus(this);
        permitInterrupts.getAndSet(0);
        sessionInterrupted = 0;
    }

    @Override
    public LocalServer getServer() {
        // Fails after terminate, which sets server to null; getServerInternal returns the field
        // without that check.
        checkNotTerminated();
        return server;
    }

    @Override
    Server getServerInternal() {
        return server;
    }

    private TransactionTable getTransactionTable() {
        return server.getTransactionTable();
    }

    private LockManager getLockManager() {
        return server.getLockManager();
    }

    LogManager getLogManager() {
        return getServer().getLogManager();
    }

    public void forceLog(final long lsn) {
        getLogManager().force(lsn);
    }

    public void registerSegmentOffLogging(final String id, final long useLSN) {
        // A later registration overwrites the LSN, so every segment in the set is stamped with the
        // LSN of the latest call.
        segmentIdsOffLogging.add(id);
        lsnOnPageWithoutLogging = useLSN;
    }

    public void clearSegmentsOffLogging() {
        segmentIdsOffLogging.clear();
        lsnOnPageWithoutLogging = 0;
    }

    public boolean isOffLogging(final String id) {
        return segmentIdsOffLogging.contains(id);
    }

    public long getPageLSNWithoutLogging() {
        // Callers must first register a segment; flushWritablePage only calls this for segments
        // found in the off-logging set.
        assert lsnOnPageWithoutLogging != 0;
        return lsnOnPageWithoutLogging;
    }

    /*================================================================================
     /* Page allocation methods. The session keeps extents of allocated and
     /* released pages per segment (or per object) and hands them back to the
     /* segments at the end of the transaction.
     /*================================================================================*/

    private long allocateFreePageBySegment(final Segment segment) {
        // Hands out page ids from a per-segment extent kept in allocatedPages, so most calls do
        // not go to the segment. When no extent is left, a new one is allocated with the session's
        // configured size for the segment, or 8 pages when that size is 0. For example, with size
        // 8 the next eight calls return the extent's pages from the first onward, and the eighth
        // call removes the map entry.
        server.checkWritableFederation();

        Segment.Extent oldExtent = allocatedPages.get(segment);
        if (oldExtent == null) {
            // no extent left for this segment, allocate a new one
            int size = getAllocationExtentSize(segment.getId());
            if (size == 0) {
                size = 8;
            }
            oldExtent = segment.allocateExtent(this, size, Integer.MAX_VALUE);
            // For a temporary segment the new extent is given back to the segment at once, yet its
            // pages are still handed out from the local copy; releasePages and releaseObjectsPages
            // skip temporary segments for that reason.
            if (segment.isTemporary()) {
                // temporary pages are released to the segment right away
                segment.releaseExtent(this, oldExtent);
            }
        } else {
            // A stored extent is never empty, because an extent that becomes empty is removed
            // below.
            assert !oldExtent.isEmpty();
        }

        final long id = oldExtent.getFirstPage();
        final Segment.Extent newExtent = oldExtent.removeFirstPage();

        if (newExtent.isEmpty()) {
            // last page has been removed from the extent
            allocatedPages.remove(segment);
        } else {
            // put back newextent into table
            allocatedPages.put(segment, newExtent);
        }
        return id;
    }

    /**
     * Works like the segment variant but is keyed by object id, taking extents from the segment
     * that holds the object's page. The pair's second value is the size of the next extent; it
     * starts at 8 and doubles each time an extent runs out, so one object receives extents of 8,
     * 16, 32 and so on. For example, after its first 8 pages the entry becomes (null, 16).
     */
    private long allocateFreePageByObject(final long objectId) {
        server.checkWritableFederation();

        final Pair<Segment.Extent, Integer> pair = allocatedPagesForObjects.get(objectId);
        Segment.Extent oldExtent = pair != null ? pair.first : null;
        final int initialExtentSize = pair == null ? 8 : pair.second;

        // A stored pair with a null extent means the last extent ran out, and the doubled size
        // saved in the pair is used for the new one.
        if (pair == null || pair.first == null) {
            // no extent left for this object, allocate a new one
            final long pageid = StoredObject.getPageidFromPS(objectId);
            final Segment segment = getSegmentRef(pageid).getSegment();
            oldExtent = segment.allocateExtent(this, initialExtentSize, Integer.MAX_VALUE);
            if (segment.isTemporary()) {
                // temporary pages are released to the segment right away
                segment.releaseExtent(this, oldExtent);
            }
        } else {
            assert !oldExtent.isEmpty();
        }

        final long id = oldExtent.getFirstPage();
        final Segment.Extent newExtent = oldExtent.removeFirstPage();

        if (newExtent.isEmpty()) {
            // The entry is kept with a null extent instead of being removed, so the doubled size
            // survives for the next allocation; releaseObjectsPages skips these null extents.
            allocatedPagesForObjects.put(objectId, new Pair<>(null, pair.second * 2));
        } else {
            allocatedPagesForObjects.put(objectId, new Pair<>(newExtent, initialExtentSize));
        }
        return id;
    }

    /**
     * Allocate a new unused page id, taken from the extent of the owner's
     * segment or of the given object.
     */
    @Override
    long allocateFreePage(final long ownerId, final Long objectId, final boolean temporaryPage) {
        // ownerId must be non-zero. Without an object id the page comes from the extent of the
        // segment that holds the owner's data file; with one, it comes from that object's growing
        // extents.
        assert ownerId != 0;
        long pageid;
        if (objectId == null) {
            final Segment segment = server.getDataFile(ownerId).getSegment();
            pageid = allocateFreePageBySegment(segment);
        } else {
            pageid = allocateFreePageByObject(objectId);
        }
        // Durable pages are mapped to their owner in the owner cache. flushWritablePage removes
        // the mapping for a new page, and doReleasePage removes it for a freed one.
        if (!temporaryPage) {
            server.getOwnerCache().put(pageid, ownerId);
        }
        return pageid;
    }

    @Override
    long allocateFreePage(final SegmentBase segmentRef, final boolean temporaryPage) {
        // Allocates a page that is its own owner. Writability is checked first. Temporary segments
        // accept only temporary pages, and a replication slave refuses allocation in non-temporary
        // segments; both errors are raised before any extent is used.
        final Segment segment = segmentRef.getSegment();
        segment.checkWritable(true);
        if (segment.isTemporary()) {
            if (!temporaryPage) {
                // Temporary segment cannot be used for durable data.
                throw new MinetraException(7009, segment.getId());
            } // else OK
        } else if (server.isReplicationSlave()) {
            // System is read only.
            throw new MinetraException(8005);
        }
        long pageid = allocateFreePageBySegment(segment);

        if (!temporaryPage) {
            // A normal (not a temporary) page.
            // Has itself as own owner and is locked.
            server.getOwnerCache().put(pageid, pageid);
            // The page is locked with lock type 1 under its own id, which also runs lock()'s
            // writable-federation and segment checks.
            lock(pageid, 1);
        }
        return pageid;
    }

    @Override
    void doReleasePage(final long id) {
        // Temporary pages were never entered in the owner cache, and their extents went back to
        // the segment when they were allocated, so nothing is done for them.
        final Segment segment = server.getDataFile(id).getSegment();
        if (segment.isTemporary()) {
            // Noop, see allocation of temporary pages. Those pages don't
            // have an owner.
        } else {
            // A normal page. Release page to changing extent and remove owner cache.
            releasePageToExtent(segment, id);
            server.getOwnerCache().remove(id);
        }
    }

    /**
     * Add a page to the extent reserved for this segment/transaction. If the extent is
     * full, release the extent to the segment and create a new one containing
     * the current page.
     */
    private void releasePageToExtent(final Segment segment, final long id) {
        // See if we can put the page in the current changing extent.
        // If the extent is full, we must release the extent.
        Segment.Extent oldExtent = releasedPages.get(segment);
        // Extent.addPage returns null when the page cannot be added to the current extent. The
        // full extent then goes back to the segment, and a one-page extent starting at this page
        // takes its place.
        if (oldExtent != null) {
            final Segment.Extent modExtent = oldExtent.addPage(id);
            if (modExtent != null) {
                releasedPages.put(segment, modExtent);
                return;
            } else { // Extent is full.
                segment.releaseExtent(this, oldExtent);
            }
        }
        // No current extent or the current extent is full. Create new extent with new page.
        final Segment.Extent newExtent = new Segment.Extent(id, 1);
        releasedPages.put(segment, newExtent);
    }

    /**
     * Return a page version of an Index tree page. The page version is private
     * to the calling Session or a read only page from the BufferPool if the
     * page has not been modified since the oldest undo LSN.
     */
    CachedPage getIndexPageVersion(final long pageid) {
        // Returns the shared buffer-pool page when the server is read-only or when the page's
        // latest modification LSN is below oldestUndoLSN.
        CachedPage pageImpl = getBufferPool().findReadOnlyPage(
                server, pageid);
        if (getServer().isReadOnly()) {
            return pageImpl;
        }
        byte[] data = pageImpl.acquireData();

        // Optimise case that page is latest version.
        // If page is older than oldestUndoLSN then page is up to date.
        LocalConcurrentIndexRef.checkSpaceReclamation(this, data, pageid);
        long lsn = LocalConcurrentIndexRef.getModificationLSN(data);
        if (lsn < oldestUndoLSN) {
            return pageImpl;
        }

        // From here on a private copy is made, and the page's log chain is walked from newest to
        // oldest. Records that mustUndoPageModification selects are undone on the copy, and the
        // walk stops at the first LSN below oldestUndoLSN. Example: oldestUndoLSN 100 and a chain
        // 180 → 140 → 90; records 180 and 140 are examined, and 90 ends the loop.
        pageImpl = getBufferPool().createSessionPrivatePage(pageid, pageImpl, null);
        pageImpl.setCleanPageLSN(0);
        data = pageImpl.acquireData();

        for (;;) {
            final byte[] log = getLogManager().getRecord(lsn);
            if (mustUndoPageModification(lsn, log)) {
                LogRecord.modifyIndexPageVersionRecord(lsn, log, data);
            }
            // The next step follows the previous-page LSN stored in the index log record, not the
            // transaction's prevLSN.
            lsn = LrIndex.getPrevPageLSN(log);
            // no older modifications to undo on this page
            if (lsn < oldestUndoLSN) {
                return pageImpl;
            }
        }
    }

    /**
     * Return a page version of a client page.
     */
    private CachedPage getPageVersion(final long pageid) {
        // Only for read-only mode sessions. The first loop runs under the page's read latch and
        // only follows the log chain to decide whether anything must be undone, so an unchanged
        // page is returned shared, without a copy.
        assert getReadOnlyMode();
        CachedPage pageImpl;
        byte[] log;
        final LatchTable.Latch latch = server.getLatchTable().acquireRead(pageid);
        try {
            pageImpl = getBufferPool().findReadOnlyPage(
                    server, pageid);
            if (getServer().isReadOnly()) {
                return pageImpl;
            }
            long pageLSN = pageImpl.getLsn();
            do {
                if (pageLSN < oldestUndoLSN) {
                    return pageImpl;
                }
                log = getLogManager().getRecord(pageLSN);
                if (!mustUndoPageModification(pageLSN, log)) {
                    return pageImpl;
                }
                // With null data, modifyPageVersionRecord only yields the next LSN. -1 ends the
                // loop and leads to the private copy below, 0 is accepted only for a session named
                // "debug", and any other value is checked as the next record.
                pageLSN = LogRecord.modifyPageVersionRecord(log, null);
                if (pageLSN == 0) {
                    assert "debug".equals(getSessionName()) : "pageid: " + pageid + "oldestUndoLSN: "
                            + oldestUndoLSN;
                    return pageImpl;
                }
            } while (pageLSN != -1);
            // real modification was found, create private copy.
            pageImpl = getBufferPool().createSessionPrivatePage(pageid, pageImpl, null);
        } finally {
            latch.release();
        }

        // Second phase, outside the latch: the record held in log is undone on the private copy,
        // and the page LSN is restored to the returned value. The walk continues while the earlier
        // record is at or above oldestUndoLSN and must be undone.
        for (;;) {
            long modLSN = LogRecord.modifyPageVersionRecord(log, pageImpl.acquireData());

            if (modLSN == 0) {
                assert "debug".equals(getSessionName());
                return pageImpl;
            }
            pageImpl.restoreLsn(modLSN);
            if (modLSN < oldestUndoLSN) {
                return pageImpl;
            }
            log = getLogManager().getRecord(modLSN);

            if (!mustUndoPageModification(modLSN, log)) {
                return pageImpl;
            }
        }
    }

    private boolean mustUndoPageModification(final long pageLSN, final byte[] log) {
        // A record must be undone for this snapshot when it was logged at or after the snapshot
        // LSN, or when the read-only info lists its transaction id. Example: with snapshot LSN
        // 500, a record at LSN 480 from a listed transaction is undone, and one at 480 from an
        // unlisted transaction is kept.
        return (pageLSN >= readOnlyTransactionInfo.getSnapshotLSN())
                || readOnlyTransactionInfo.containsTransId(LogRecord.getTransId(log));
    }

    /**
     * Return a read only page. In read only mode a page version private to
     * this session is returned, otherwise the page from the buffer pool after
     * locking its owner.
     */
    @Override
    CachedPage findReadOnlyPageImpl(final long pageid, final int lockType) {
        // The readability check runs before any branch, so the detaching and usability rules also
        // hold for read-only page versions.
        checkSegmentReadable(pageid);

        CachedPage p;
        // Three cases. A read-only server, or a read-only session reading a READ_ONLY segment,
        // gets the shared page. Any other read-only session gets a snapshot version. An update
        // session locks the owner recorded in the page data.
        if (server.isReadOnly() || getReadOnlyMode() && isOnReadOnlySegment(pageid)) {
            // No versioning or locking needed.
            p = getBufferPool().findReadOnlyPage(server, pageid);
        } else if (getReadOnlyMode()) {
            // Capture the page version in a private page.
            p = getPageVersion(pageid);
        } else {
            // default case, full locking
            p = getBufferPool().findReadOnlyPage(server, pageid);
            final long ownerId = Page.getOwnerId(p.acquireData());
            // The first fetch only serves to read the owner id. When lock reports true, the page
            // is fetched again because the copy read before waiting may no longer be current.
            if (lock(ownerId, lockType)) {
                // page possibly replaced, refresh.
                p = getBufferPool().findReadOnlyPage(server, pageid);
            }
        }
        return p;
    }

    private void checkSegmentReadable(final long pageid) {
        // RAM segment pages skip every check. A read-only session compares segment ids against the
        // detaching-segment snapshot taken in doBegin. Temporary segments never check the node
        // binding.
        if (!isRamSegmentPage(pageid)) {
            Segment segment = server.getDataFile(pageid).getSegment();
            if (getReadOnlyMode() && getDetachingSegments().containsValue(segment.getId())) {
                //Cannot access segment. It is currently being detached in a transaction by some other session.
                throw new MinetraException(
                    9121,
                    "Cannot access a segment which is currently being detached by another transaction");
            }
            if (segment.isTemporary()) {
                segment.checkReadable(false, doCheckUsable);
            } else {
                segment.checkReadable(doCheckBinding, doCheckUsable);
            }
        }
    }

    private boolean isOnReadOnlySegment(final long pageid) {
        // RAM segment pages count as not read-only, so a read-only session still versions them
        // through getPageVersion.
        boolean result = false;
        if (!isRamSegmentPage(pageid)) {
            final Segment segment = server.getDataFile(pageid).getSegment();
            if (segment.getState() == MinetraSegmentIf.SegmentState.READ_ONLY) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Flush a writable page: log its modifications (unless it is temporary or
     * logging is off) and hand it to the buffer pool.
     */
    @Override
    void flushWritablePage(final CachedPage pageImpl, final boolean updated) {
        // updated true means the page existed before and gets an update record holding before and
        // after images. false means a new page, which is logged with its full content when full
        // logging is set.
        long lsn;
        long pageid = pageImpl.getPageId();
        byte[] data = pageImpl.getData();

        boolean hasUndoRecord;
        if (updated) {
            hasUndoRecord = true;
        } else {
            hasUndoRecord = false;
        }

        // Temporary pages are not logged.
        int type = Page.readPageType(data);
        // Page type 1 is treated as temporary: no log record is written, the page is not put on
        // the dirty queue and the owner cache is not touched.
        boolean temporaryPage = (type == 1);

        if (temporaryPage) {
            // No logging, not a WAL-log dependent page.
            hasUndoRecord = false;
        } else {
            getBufferPool().addSessionPrivatePageToDirtyQueue(this, pageImpl, 0);
            LoggingOptions options = pageImpl.getLoggingOption();
            // No undo record is written in this case. Pages of segments registered as off-logging
            // in this transaction are stamped with the registered LSN; other no-logging pages keep
            // their LSN.
            if (options == LoggingOptions.NO_LOGGING) {
                hasUndoRecord = false;
                final String segId = getSegmentRef(pageid).getId();
                if (isOffLogging(segId)) {
                    pageImpl.updateLsn(getPageLSNWithoutLogging());
                }
            } else if (updated) {
                // Modified page. Include modifications as before/after image.
                CachedPage oldpage = getBufferPool().findReadOnlyPage(server, pageid);
                // The before image is read from the buffer pool's shared page. This happens before
                // useFlushedPage below takes over the private page.
                lsn = createLogRecordUpdate(pageid, data, oldpage.getData());
                pageImpl.updateLsn(lsn);
            } else if (options == LoggingOptions.FULL_LOGGING) {
                // New page, log its full content.
                lsn = createLogRecordWrite(pageid, data);
                pageImpl.updateLsn(lsn);
            } else {
                // undefined option.
                throw new MinetraException(2, "options: " + options);
            }
        }

        // hasUndoRecord tells the buffer pool whether this flush produced a log record in the
        // transaction; it is false for temporary pages and no-logging pages.
        getBufferPool().useFlushedPage(this, pageid, pageImpl, hasUndoRecord);

        if (!updated && !temporaryPage) {
            // New page in non-temporary segment. Clear mapping page -> owner.
            final OwnerCache ownerCache = server.getOwnerCache();
            // New durable pages got an owner-cache entry when they were allocated, and the
            // assertion checks that the entry was still there when it was removed.
            final boolean removed = ownerCache.remove(pageid);
            assert removed : "pageid = " + pageid + " ownerCache = " + ownerCache;
        }
    }

    /**
     * Return the segment reference of a pageid.
     */
    @Override
    public LocalSegment getSegmentRef(final long pageid) {
        // Every call builds a new LocalSegment wrapper around the segment of the page's data file,
        // bound to this session.
        Segment segment = server.getDataFile(pageid).getSegment();
        return new LocalSegment(segment, this);
    }

    private Database getDatabaseFromDatabaseRef(final DatabaseImpl dbRef) {
        // Resolves a database reference through the data file of its database page: the result is
        // the database that owns that page's segment. A null reference yields null.
        if (dbRef == null) {
            return null;
        }
        final long dbPage = dbRef.getPageid();
        final DataFile datafile = server.getDataFile(dbPage);
        final Segment segment = datafile.getSegment();
        Database db = segment.getDatabase();
        return db;
    }

    /**
     * Get the segment of a database for a given segment id. If the segment id
     * does not exist in this database and the default is accepted the default
     * segment is returned, otherwise an exception is thrown.
     * 
     * @param database
     *            the database reference were the searching is initiated from
     * @param id
     *            the segment id to search for.
     * @param useDefault
     *            if to accept default or not
     */
    @Override
    public LocalSegment getSegmentRef(final DatabaseImpl database, final String id, final boolean useDefault) {
        final Database db = getDatabaseFromDatabaseRef(database);

        // When the id is missing, useDefault substitutes the database's default segment; otherwise
        // the lookup fails with error 7007 carrying the id.
        Segment segment = db.getSegment(id);
        if (segment == null) {
            if (useDefault) {
                segment = db.getDefaultSegment();
            } else {
                throw new MinetraException(7007, id);
            }
        }

        return new LocalSegment(segment, this);
    }

    /**
     * Gets a datafile reference from the server given a pageid.
     * 
     * @param pageid
     *            the pageid for which to get the datafile.
     * @return a datafile reference.
     */
    @Override
    AbstractDataFile getDatafileRef(final long pageid) {
        final DataFile file = server.getDataFile(pageid);
        return new LocalDatafileRef(file, this);
    }

    /**
     * Get all segment references to segments owned by a database.
     * 
     * @param database
     *            The database of which to get the segment references.
     * @return an Iterator of segment references owned by the given database.
     */
    @Override
    IterableIterator<LocalSegment> getSegments(final DatabaseImpl database) {
        // Obtain the database object given the database ref.
        final Database db = getDatabaseFromDatabaseRef(database);
        Collection<Segment> segments;
        // Only the lookup of the collection happens under the config lock; the iterator returned
        // below is walked later by the caller, outside that lock.
        synchronized (server.getConfigLock()) {
            segments = db.getSegments();
        }
        // Each Segment is wrapped in a LocalSegment only when next is called, so iterating does
        // not build every wrapper up front.
        final Iterator<Segment> iterator = segments.iterator();
        // Return a segmentref iterator: in the iterator.next() method the
        // segmentref are created.
        return new AbstractIterableIterator<LocalSegment>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public LocalSegment next() {
                return new LocalSegment(iterator.next(), LocalSession.this);
            }
        };
    }

    /**
     * Get the segment object structure for the segment.
     */
    public SegmentObjectRef getSegmentObjectRef(final SegmentBase segment) {
        // A page id of 0 means the segment has no segment object and null is returned. Otherwise
        // the object is read from slot 0 of that page.
        final long pageid = segment.getSegment().getSegmentObjectRefPageid(this);
        if (pageid == 0) {
            return null;
        } else {
            Page page = getPage(pageid);
            return new SegmentObjectRef(page, 0);
        }
    }

    @Override
    public long getSegmentLIListId(SegmentBase segment) {
        // The Lucene index list id is read from the segment object; getLIList builds the list from
        // this id.
        SegmentObjectRef segmentObjectRef = getSegmentObjectRef(segment);
        return segmentObjectRef.getLuceneIndexesList();
    }

    Collection<LocalSegment> getNotTemporarySegment(final DatabaseImpl database) {
        // Collects the database's non-temporary segments into a new list; the index-listing
        // methods below iterate only over these.
        Collection<LocalSegment> segments = Lists.newArrayList();
        for (LocalSegment segmRef : getSegments(database)) {
            if (!segmRef.isTemporary()) {
                segments.add(segmRef);
            }
        }
        return segments;
    }

    /**
     * Get the library paths of the detachable root segments of the database
     * that are bound to the given node.
     * 
     * @param database
     *            reference to the database
     * @param nodeName
     *            the node to look for.
     */
    @Override
    Collection<String> getAllLibraries(final DatabaseImpl database, final String nodeName) {
        // Obtain the database object given the database ref.
        final Database db = getDatabaseFromDatabaseRef(database);
        final String dbName = db.getName();
        final Collection<Segment> segments;
        synchronized (server.getConfigLock()) {
            segments = db.getSegments();
        }
        // A set is used, so a library path shared by several matching segments appears only once.
        final Collection<String> libPaths = Sets.newHashSet();
        for (Segment segment : segments) {
            // Take only the segment belonging to the given database, the
            // detachable root segments that are bound to the given node and the
            // non empty library paths
            if (segment.getDatabase().getName().equals(dbName)
                    && segment.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT
                    && segment.getAllBindings().contains(nodeName) && segment.getLibraryPath() != null
                    && !segment.getLibraryPath().isEmpty()) {
                libPaths.add(segment.getLibraryPath());
            }
        }
        return libPaths;
    }

    /**
     * Get the database name of the database reference.
     * 
     * @param database
     *            reference to the database.
     * @return the database name.
     */
    @Override
    String getDatabaseName(final DatabaseImpl database) {
        final Database db = getDatabaseFromDatabaseRef(database);
        return db.getName();
    }

    /**
     * Renames a database
     * 
     * @param database
     *            the database to be changed
     * @param newDatabaseName
     *            the new name of the database
     */
    @Override
    void renameDatabase(final DatabaseImpl database, final String newDatabaseName) {
        final Database db = getDatabaseFromDatabaseRef(database);
        db.renameDatabase(newDatabaseName, false);
    }

    /**
     * Get the address for a logical node.
     * 
     * @param nodeName
     *            The name of the node.
     * @param ssl
     *            to indicate that the ssl address is requested
     * @return the address of the node.
     */
    @Override
    String getAddressForNode(final String nodeName, final boolean ssl) {
        return getServer().getAddressForNode(nodeName, ssl);
    }

    /*================================================================================
     /* Maintain transaction state. A transaction has an oldest and most recent LSN.
     /*================================================================================*/

    public long getOldestUndoLSN() {
        return oldestUndoLSN;
    }

    /**
     * Get the next log sequence number (lsn) for a node.
     * 
     * @param nodeName
     *            The logical nodeid of the node.
     * @return the next lsn on that node.
     */
    @Override
    public long getNextLSN(final String nodeName) {
        return server.getNextLSN(nodeName);
    }

    /**
     * Get next lsn local
     */
    public long getNextLSN() {
        return getLogManager().getNextLSN();
    }

    /**
     * Get the lsn of the most recent log record. Without log records it
     * returns 0.
     */
    public long getMostRecentLSN() {
        return mostRecentLSN;
    }

    /**
     * Set the most recent LSN of this transaction.
     */
    private void setMostRecentLSN(final long lsn) {
        mostRecentLSN = lsn;
    }

    /**
     * Set the current database of the session.
     */
    void setDatabase(Database db) {
        currentDatabase = db;
    }

    /**
     * Begins a new database transaction on behalf of this database session.
     */
    @Override
    void doBegin() {
        // Clears leftovers from the previous transaction first: pending local file deletions, and
        // the link to a segment-info generation (reset to -1).
        localFilesToDelete.clear();
        segmentInfoGeneration = -1;

        if (currentDatabase != null) {
            currentDatabase.beginTransaction();
        }

        // 0 marks an empty transaction until addLogRecord stores the first LSN.
        mostRecentLSN = 0;
        final boolean readOnlyFederation = server.isReadOnly();
        // A read-only federation does not register in the transaction table and takes no snapshot
        // and no unusable-file marks.
        if (readOnlyFederation) {
            // dummy id for showSessionInfo
            setTransactionId(1);
        } else {
            // Read-only mode takes its oldest undo LSN from the shared read-only info. An update
            // transaction uses the log's next LSN at begin, so every record it writes has an LSN
            // at or above that value.
            if (getReadOnlyMode()) {
                // The detaching-segment snapshot and the read-only info are both taken while the
                // server's detach lock is held. waitReadOnlySuspensionIfNecessary may block here
                // while new read-only transactions are suspended.
                server.getDetachLock().lock();
                try {
                    server.waitReadOnlySuspensionIfNecessary();
                    // get the detachingSegments
                    detachingSegments.clear();
                    for (long l : server.getDetachingSegments().keySet()) {
                        final long transId = l;
                        detachingSegments.putAll(transId, server.getDetachingSegments().get(transId));
                    }
                    // Fetching the read-only info and adding this transaction happen in one block
                    // synchronized on the transaction table.
                    synchronized (getTransactionTable()) {
                        readOnlyTransactionInfo = getTransactionTable().getReadOnlyTransactionInfo();
                        oldestUndoLSN = readOnlyTransactionInfo.getOldestUndoLSN();
                        getTransactionTable().addTransaction(this, true, -1);
                    }
                } finally {
                    server.getDetachLock().unlock();
                }
            } else {
                // Update transactions.
                oldestUndoLSN = getLogManager().getNextLSN();
                getTransactionTable().addTransaction(this, true, -1);
            }
            // Marks the file ids of every unusable segment of the current database in
            // unusableSegmentFiles for the new transaction.
            if (currentDatabase != null) {
                // register the files of unusable segments
                for (Segment segment : currentDatabase.getSegments()) {
                    if (!segment.isUsable()) {
                        for (DataFile datafile : segment.getFiles()) {
                            unusableSegmentFiles.set(datafile.getFileid());
                        }
                    }
                }
            }
        }
    }

    private void endTransaction(final boolean committed, final int commitOption) {
        // The shared end step of commit, rollback and checkpoint. Parallel results and repair
        // tools are dropped, and extents go back to their segments before the end record is
        // written.
        closeAndRemoveAllParallelResults();
        repairToolsMap.clear();
        releaseFreePages();

        long nextLSN;
        boolean weaklyCommitted;
        if (mostRecentLSN == 0) {
            // No updates done. There is nothing to log.
            weaklyCommitted = false;
        } else {
            // Add end log record to transaction log.
            nextLSN = LrEnd.createLogRecordEnd(this, committed);
            // commitOption 2 forces the end record to disk and advances the update time stamp, so
            // the transaction is removed normally. Option 1 forces the record only to the
            // operating system, and other values do not force it; both of those remove the
            // transaction weakly.
            if (commitOption == 2) {
                getLogManager().force(nextLSN);
                // Update the last log lsn for replication state
                getLogManager().setNewUpdateTimeStamp(nextLSN);
                weaklyCommitted = false;
            } else {
                if (commitOption == 1) {
                    getLogManager().forceToOS(nextLSN);
                }
                weaklyCommitted = true;
            }
        }
        // A read-only federation never added the transaction in doBegin, so there is nothing to
        // remove.
        if (!server.isReadOnly()) {
            // remove transaction from table using the appropriate handshake
            // option.
            removeTransaction(weaklyCommitted);
        }
        // With both LSNs and the transaction id at 0, the session has no active transaction until
        // the next begin.
        setMostRecentLSN(0);
        oldestUndoLSN = 0;
        setTransactionId(0);
        if (currentDatabase != null) {
            currentDatabase.endTransaction();
        }
    }

    public void removeTransaction(final boolean weakly) {
        getTransactionTable().removeTransaction(this, weakly);
    }

    /**
     * Checkpoints the current transaction and begins a new one.
     */
    @Override
    void doCheckpoint(final boolean downgradeLocks, final int commitOption) {
        // Ends the current transaction as committed without releasing its locks, which are
        // downgraded when requested, and starts a new one with begin. attachedSegments is cleared,
        // so a later rollback does not detach segments attached before the checkpoint. Lucene
        // indexes get only the checkpoint post-processing here; their final end step waits in
        // allLuceneIndexesToEnd.
        endTransaction(true, commitOption);

        attachedSegments = null;
        if (downgradeLocks && !server.isReadOnly()) {
            getLockManager().downgradeAllLocks(this);
        }
        cleanupLuceneIndexes(MinetraExternalIndexTransactionalIf.EndOperationType.CHECKPOINT);
        server.increaseStatTransactionCheckpoint();
        begin();
    }

    /**
     * Do the cleanup of transaction
     * 
     * @param commit
     *            true if the transaction is commited, false if rolled back
     */
    @Override
    void doCleanupTransaction(final boolean commit, final int commitOption) {
        // Steps run in this order: read locks are released first, then the end record is written
        // and the transaction removed, then segment attachments are reverted on rollback, and only
        // after that are all remaining locks released.
        if (!server.isReadOnly()) {
            getLockManager().releaseReadLocks(this);
        }

        if (getXaOption() && scheduledTask != null) {
            scheduledTask.cancel(false);
        }

        // The id is saved because endTransaction resets it to 0, while releaseAllLocks below still
        // needs it.
        final long id = getTransactionId();
        endTransaction(commit, commitOption);

        readOnlyTransactionInfo = null;
        setLrPrepareLSN(0);
        setXaOption(false);

        // On rollback, segments attached in this transaction are detached again with their saved
        // detach-point flag, after all dirty pages have been flushed. Segments whose state change
        // shouldRevertSegment treats as equivalent are left as they are.
        if (!commit && attachedSegments != null) {
            // Flush all dirty pages to disk first.
            server.flushAllDirtyPages(false);

            // On rollback the attachment of segments is reverted.
            for (Pair<Segment, Boolean> segmentPair : attachedSegments) {
                if (shouldRevertSegment(segmentPair.first)) {
                    segmentPair.first.detach(segmentPair.second.booleanValue(), false);
                }
            }
        }
        attachedSegments = null;
        modifiedSegmentStates = null;

        if (!server.isReadOnly()) {
            getLockManager().releaseAllLocks(this, id);
        }

        // Stop all Lucene operations
        final MinetraExternalIndexTransactionalIf.EndOperationType type = commit ? 
            MinetraExternalIndexTransactionalIf.EndOperationType.COMMIT :
            MinetraExternalIndexTransactionalIf.EndOperationType.ROLLBACK;
        // Open indexes are ended with the commit or rollback type. Lucene segments queued for
        // deletion are always dequeued, but they are deleted only on commit.
        cleanupLuceneIndexes(type);
        deleteLuceneSegmentsAndClear(commit, true);
        if (commit) {
            server.increaseStatTransactionCommit();
        } else {
            server.increaseStatTransactionRollback();
        }
        // After this, cached consistency checkers, local files queued for deletion, off-logging
        // marks, Lucene thread locals and the superblock flag are all reset for the next
        // transaction.
        clearCachedConsistencyCheckers();

        // delete all files on disk
        doCleanupLocalFiles(commit);
        clearSegmentsOffLogging();
        cleanLuceneLocalsAndValues();
        this.clearSuperblockWriteLatched();
    }

    /**
     * See if it is a change to a segment that we should revert. Switches between
     * READ_WRITE and READ_ONLY, and between DETACH_POINT and DETACHED, are not reverted.
     * 
     * @param segment
     *            to check if revert or not
     * @return true if it should revert else false.
     */
    private boolean shouldRevertSegment(Segment segment) {
        // Without any recorded state, or without a recorded state for this segment, the segment is
        // reverted. Example: recorded READ_WRITE and current READ_ONLY returns false; recorded
        // DETACHED and current DETACH_POINT returns false; recorded DETACHED and current
        // READ_WRITE returns true.
        if (modifiedSegmentStates != null) {
            final MinetraSegmentIf.SegmentState currentSegmentState = segment.getState();
            final MinetraSegmentIf.SegmentState previousSegmentState = modifiedSegmentStates.get(segment.getId());
            if (previousSegmentState != null) {
                if (currentSegmentState == previousSegmentState) {
                    return false;
                }
                // cases of READ_ONLY and READ_WRITE switching
                if ((currentSegmentState == MinetraSegmentIf.SegmentState.READ_ONLY
                        || currentSegmentState == MinetraSegmentIf.SegmentState.READ_WRITE)
                        && (previousSegmentState == MinetraSegmentIf.SegmentState.READ_ONLY
                        || previousSegmentState == MinetraSegmentIf.SegmentState.READ_WRITE)) {
                    return false;
                }
                // cases of detach_point and detached are considered equal
                if ((currentSegmentState == MinetraSegmentIf.SegmentState.DETACH_POINT
                        || currentSegmentState == MinetraSegmentIf.SegmentState.DETACHED)
                        && (previousSegmentState == MinetraSegmentIf.SegmentState.DETACH_POINT
                        || previousSegmentState == MinetraSegmentIf.SegmentState.DETACHED)) {
                    return false;
                }
            }
        }
        return true;
    }

    private void deleteLuceneSegmentsAndClear(final boolean commit, final boolean inTransaction) {
        // The pending ids are copied and the queue is cleared before deleting, so a rollback drops
        // them as well.
        Collection<String> ids = Lists.newArrayList(getLuceneDeleteSegments());
        clearLuceneDeleteSegments();
        if (commit && !ids.isEmpty()) {
            deleteLuceneSegments(ids, inTransaction);
        }
    }

    void removeSegmentsFromCleaner(final Collection<String> ids) {
        // Each id must name an existing segment, as the assertion checks.
        for (String id : ids) {
            final Segment segment = getServer().getSegment(id);
            assert segment != null;
            segment.removeFromCleaner();
        }
    }

    private void releaseFreePages() {
        // Returns all three extent maps to their segments and empties them; called at transaction
        // end and at XA prepare.
        releasePages(allocatedPages);
        releaseObjectsPages(allocatedPagesForObjects);
        releasePages(releasedPages);
    }

    private void releasePages(final Map<Segment, Segment.Extent> freePages) {
        for (Map.Entry<Segment, Segment.Extent> entry : freePages.entrySet()) {
            final Segment segment = entry.getKey();
            if (!segment.isTemporary()) { // temporary pages have been released
                // already
                final Segment.Extent extent = entry.getValue();
                segment.releaseExtent(this, extent);
            }
        }
        freePages.clear(); // release map entries to GC.
    }

    private void releaseObjectsPages(final Map<Long, Pair<Segment.Extent, Integer>> freePages) {
        for (Map.Entry<Long, Pair<Segment.Extent, Integer>> entry : freePages.entrySet()) {
            // Object entries are keyed by object id, so the segment is found through the page part
            // of that id.
            final long pageid = StoredObject.getPageidFromPS(entry.getKey());
            final Segment segment = getSegmentRef(pageid).getSegment();
            if (!segment.isTemporary()) { // temporary pages have been
                // released already
                final Segment.Extent extent = entry.getValue().first;
                // A null extent marks an object whose last extent was used up and only its next
                // size is remembered.
                if (extent != null) {
                    segment.releaseExtent(this, extent);
                }
            }
        }
        freePages.clear(); // release map entries to GC.
    }

    // beginning of Thread.park and Thread.unpark

    void park() {
        // Blocks the joined thread until unpark sets permitAvailable. The loop parks again after
        // spurious wakeups. The permit is not consumed here; resetPermit clears it.
        checkJoined();
        while (!permitAvailable) {
            LockSupport.park();
        }
    }

    /**
     * Returns the milliseconds left before the deadline: a positive value when the permit arrived
     * early, 0 or less on timeout. Example: a 100 ms wait whose permit arrives after 30 ms returns
     * about 70.
     */
    long parkMillis(final long millis) {
        checkJoined();
        long m = millis;
        final long deadline = System.currentTimeMillis() + m;
        while (!permitAvailable && m > 0) {
            LockSupport.parkUntil(deadline);
            m = deadline - System.currentTimeMillis();
        }
        return m;
    }

    void unpark() {
        // The flag is set before unparking, so the joined thread sees it as soon as it wakes from
        // LockSupport.park.
        permitAvailable = true;
        LockSupport.unpark(getJoinedThread());
    }

    void resetPermit() {
        // Clears the permit before the next wait and throws at once if an interrupt is still
        // outstanding.
        checkJoined();
        permitAvailable = false;
        if (permitInterrupts.get() > 0) {
            throwInterrupt();
        }
    }

    // end of Thread.park and Thread.unpark

    /**
     * Executes authentication
     */
    @Override
    void doAuthenticate(final String userName, final String password, final String databaseName,
            final boolean prechecked) {
        server.authenticateLocal(userName, password, databaseName, this, prechecked);
    }

    /**
     * Connects to a database using JAAS.
     */
    @Override
    String doJaasConnect(final String databaseName, final CallbackHandler callbackHandler) {
        // Logs in through JAAS with the database as principal and this session as public
        // credential. The subject is mapped to a user and groups, these are mirrored into the
        // database in a separate session, and this session is then authenticated with an empty
        // password and prechecked set to true.
        final Configuration configuration = server.getJaasConfiguration();
        final String entry = server.getJaasConfigurationEntry();
        final Subject subject = new Subject();
        final MinetraDatabasePrincipal principal = new MinetraDatabasePrincipal(databaseName);
        subject.getPrincipals().add(principal);

        subject.getPublicCredentials().add(this);

        try {
            final LoginContext context = new LoginContext(entry, subject, callbackHandler, configuration);
            context.login();
        } catch (LoginException le) {
            throw new MinetraException(304, le);
        }

        final MinetraNameHandlerIf handler = server.getJaasNameHandler();
        // The name handler is checked only after the JAAS login has succeeded.
        if (handler == null) {
            throw new MinetraException(100, "JAAS not enabled on this server");
        }

        final String userName = handler.getUserName(subject);
        final Set<String> groupNames = handler.getGroupNames(subject);

        final Database db = server.getDatabaseOrFail(databaseName);
        final long databasePage = db.getDatabasePage();
        // User and group changes run in their own session and are committed apart from this
        // session's work.
        final LocalSession session = server.createSession();
        session.setSessionName("JAAS login");
        session.setCurrentDatabaseAndUser(databasePage, 0, null);

        // The update is repeated from begin until it runs without a deadlock exception. Other
        // exceptions leave the loop after the rollback in finally.
        boolean deadlock;
        do {
            deadlock = false;

            session.begin();
            try {
                // Make sure the user and its groups exist in the database.
                final DatabaseImpl dbRef = session.getDatabaseInternal();
                final UserList userlist = dbRef.createUserList();
                MinetraUserIf user = userlist.getUser(userName);
                if (user == null) {
                    user = userlist.addUser(userName, "JAASuser");
                }
                if (groupNames != null) {
                    // Groups the user belongs to but the subject no longer lists are removed. The
                    // names still left afterwards are added, each group being created first if it
                    // does not exist. Example: user in {a, b}, subject lists {b, c}: a is removed
                    // and c is added.
                    final LinkedHashSet<String> desired = new LinkedHashSet<String>(groupNames);
                    Iterator<? extends MinetraGroupIf> groups = user.groups();
                    while (groups.hasNext()) {
                        MinetraGroupIf group = groups.next();
                        if (!desired.remove(group.getName())) {
                            // user is member of group which is no longer in list
                            groups.remove();
                        }
                    }
                    // All groups remaining in desired must be added to the user
                    if (!desired.isEmpty()) {
                        GroupList grouplist = dbRef.createGroupList();
                        for (String groupName : desired) {
                            MinetraGroupIf group = grouplist.getGroup(groupName);
                            if (group == null) {
                                group = grouplist.addGroup(groupName);
                            }
                            user.addGroup(group);
                        }
                    }
                }
                session.commit();
            } catch (MinetraDeadlockException e) {
                deadlock = true;
            } finally {
                if (session.isOpen()) {
                    session.rollback();
                }
            }
        } while (deadlock);

        // The password is empty with prechecked true, since the identity was already established
        // by the JAAS login.
        server.authenticateLocal(userName, "", databaseName, this, true);
        return userName;
    }

    /**
     * Locks an object.
     * 
     * @param id
     *            the longid of the object to lock.
     * @param lockType
     *            the mode to lock the object in
     */
    @Override
    public boolean lock(final long id, final int lockType) {
        // Lock type 0 needs no writability check; on a read-only federation it returns false
        // without asking the lock manager. Types 1 and 2 require a writable federation and a
        // writable segment for the object, and any other type fails with error 100. The lock
        // manager waits according to lockTimeout and returns its result.
        switch (lockType) {
        case 0:
            if (server.isReadOnly()) {
                return false;
            }
            break;
        case 1:
        case 2:
            server.checkWritableFederation();
            checkSegmentWritable(id, doCheckBinding);
            break;
        default:
            throw new MinetraException(100, "Lock mode = " + lockType);
        }

        return getLockManager().lock(this, id, lockType, lockTimeout);
    }

    private void checkSegmentWritable(final long pageid, final boolean checkBinding) {
        // Skipped for RAM segment pages and while skipWritableCheck is set.
        if (!skipWritableCheck && !isRamSegmentPage(pageid)) {
            final Segment segment = server.getDataFile(pageid).getSegment();
            segment.checkWritable(checkBinding);
        }
    }

    /**
     * Release all current locks.
     */
    public void releaseAllLocks() {
        getLockManager().releaseAllLocks(this, getTransactionId());
    }

    /**
     * Add a logrecord and return the LSN. The transaction id must be set.
     *
     * @param record
     *            the buffer to add.
     * @param length
     *            number of bytes to add.
     * @return the lsn of the written log-record
     */
    public long addLogRecord(final byte[] record, final int length) {
        // Stamps the transaction id into the record, appends it to the log and makes it the new
        // head of the undo chain. It requires an active transaction, that is a non-zero id.
        final long transId = getTransactionId();
        assert transId != 0;
        LogRecord.setTransId(record, transId);
        final long lsn = getLogManager().addRecord(record, length);
        setMostRecentLSN(lsn);
        return lsn;
    }

    private long createLogRecordWrite(final long pageid, final byte[] newdata) {
        // Each record links to the transaction's previous record through mostRecentLSN; the shared
        // logRecordBuffer is overwritten on every call.
        byte[] record = logRecordBuffer;
        LogRecord.setPrevLSN(record, mostRecentLSN);
        LogRecordWithPageid.setPageId(record, pageid);
        int length = LrWrite.createLogRecordWrite(record, newdata);
        return LogRecordWithPageid.addLogRecord(record, length, this, pageid);
    }

    private long createLogRecordUpdate(final long pageid, final byte[] newdata, final byte[] olddata) {
        byte[] record = logRecordBuffer;
        LogRecord.setPrevLSN(record, mostRecentLSN);
        LogRecordWithPageid.setPageId(record, pageid);
        int length = LrUpdate.createLogRecordUpdate(record, newdata, olddata);
        return LogRecordWithPageid.addLogRecord(record, length, this, pageid);
    }

    /**
     * Return a logging buffer of at least the given size. The session logging buffer
     * is returned if possible avoiding an extra allocation.
     *
     * @param size
     * @return The session or a larger local log buffer.
     */
    public byte[] getLogRecordBuffer(final int size) {
        // Example: with a buffer of 9000 bytes, a request for 4000 returns the session buffer,
        // while one for 12000 gets a new array that the caller owns alone.
        return ((size <= logRecordBuffer.length) ? logRecordBuffer : new byte[size]);
    }

    /**
     * Rollback each update performed since the last checkpoint or commit by
     * undoing the log records of this transaction.
     */
    @Override
    void rollbackAllUpdates(final boolean forceRecovery) {
        // Pending extents are discarded without being released to their segments.
        allocatedPages.clear();
        allocatedPagesForObjects.clear();
        releasedPages.clear();

        long undoLSN = mostRecentLSN;
        // Walks the undo chain from mostRecentLSN through each record's prevLSN until it reaches 0
        // or a record of type 5. A record with a different transaction id stops the walk with
        // error 2 naming the LSN in hex. Any exception during an undo is wrapped with the LSN in
        // hex.
        while (undoLSN != 0) {
            final byte[] record = getLogManager().getRecord(undoLSN);
            final long id = LogRecord.getTransId(record);

            if (id != getTransactionId()) {
                throw new MinetraException(2, "Log record " + Long.toHexString(undoLSN) + " has transaction id " + id + " expected " + getTransactionId());
            }
            if (LogRecord.getType(record) == 5) {
                break;
            }
            final long prevLSN = LogRecord.getPrevLSN(record);
            try {
                LogRecord.undoRecord(this, record, undoLSN, prevLSN, forceRecovery);
                undoLSN = prevLSN;
            } catch (Exception e) {
                throw new MinetraException(2, e, "Corrupt log record at lsn " + Long.toHexString(undoLSN));
            }
        }
    }

    /**
     * Prepare this session and write a prepare log record. An empty transaction
     * signals a prepare XA_RDONLY status.
     *
     * @param xid
     *            the xid that is used for preparing.
     * @return XA_RDONLY for an empty transaction, otherwise XA_OK.
     */
    @Override
    int doXaPrepare(final Xid xid) {
        // Extents are returned to their segments before preparing, so no allocation state remains
        // pending in the session.
        gtXid = xid;
        releaseFreePages();

        if (mostRecentLSN == 0) {
            // empty transaction
            return XAResource.XA_RDONLY;
        } else {
            // The prepare record is forced to disk before XA_OK is returned, and its LSN is kept
            // for later.
            long lsn = LrPrepare.createLogRecordPrepare(this, xid);
            setLrPrepareLSN(lsn);
            getLogManager().force(lsn);
        }

        return XAResource.XA_OK;
    }

    @Override
    public void setXaOption(final boolean option) {
        checkJoined();
        isXaTransaction = option;
    }

    @Override
    public boolean getXaOption() {
        return isXaTransaction;
    }

    public void setLrPrepareLSN(final long lsn) {
        preparedLSN = lsn;
    }

    long getLrPrepareLSN() {
        return preparedLSN;
    }

    Xid getXid() {
        return gtXid;
    }

    public void setXid(final Xid xid) {
        gtXid = xid;
    }

    @Override
    public void setWaitInPreparedStateTimeout(final long timeout) {
        preparedStateTimeout = timeout;
    }

    @Override
    public long getWaitInPreparedStateTimeout() {
        return preparedStateTimeout;
    }

    void setScheduledTask(final ScheduledFuture<?> task) {
        scheduledTask = task;
    }

    /**
     * Redo the logrecord at the LSN.
     *
     * @param lsn
     *            the lsn of the record.
     * @param record
     *            the log record to redo.
     * @param forceRecovery
     *            whether recovery is forced.
     * @param mapper
     *            Optional map of source to target path.
     * @return the result of redoing the record
     */
    boolean redoOnRecovery(final long lsn, final byte[] record, final boolean forceRecovery,
                           final MinetraFederationFactoryIf.PathMapper mapper) {
        // The redo LSN becomes mostRecentLSN before the record is redone. LogRecord.redoRecord's
        // flag is passed through, and any exception is wrapped with the LSN in hex.
        setMostRecentLSN(lsn);
        try {
            final boolean flush = LogRecord.redoRecord(this, record, lsn, forceRecovery, mapper);
            return flush;
        } catch (Exception e) {
            throw new MinetraException(2, e,
                "Recovery redo error at lsn " + Long.toHexString(lsn));
        }
    }

    /*================================================================================
     /* Methods handling segments and databases.
     /*================================================================================*/

    private SegmentBase createSegmentInternal(final String nodeName, final DatabaseImpl database,
        final String segmentId, final String path, final long maxSize, final boolean temporary,
        final int segmType, final boolean forceCreateOnPrimary) {
        // A segment can only be created in a writable federation, on a node that is not a replica,
        // and inside a transaction. temporary is false for createSegment and true for temporary
        // data segments.
        server.checkWritableFederation();
        server.checkNotReplica();
        checkInTransaction();
        final Database db = getDatabaseFromDatabaseRef(database);
        final Segment segment = db.createSegment(nodeName, this, segmentId, path, maxSize, temporary, false, segmType,
                forceCreateOnPrimary);

        final SegmentBase segmentRef = new LocalSegment(segment, this);

        return segmentRef;
    }

    @Override
    SegmentBase createSegment(final String nodeName, final DatabaseImpl database,
        final String segmentId, final String path, final long maxSize, final int segmType,
                             final boolean forceCreateOnPrimary) {
        return createSegmentInternal(nodeName, database, segmentId, path, maxSize, false, segmType, forceCreateOnPrimary);
    }

    @Override
    void createSegmentInternalStructures(final SegmentBase segment, final boolean liSegm) {
        // The new session uses an extent size of 1 for this segment while its segment object is
        // created, then 8. Dirty pages are flushed only after that session commits. If anything
        // fails, finally rolls it back.
        final LocalSession newSession = server.createSession();
        newSession.setSessionName("segment");
        newSession.setCurrentDatabaseAndUser(getDatabasePage(), 0, null);

        newSession.begin();
        try {
            final String segId = segment.getId();
            // create the segment object in a separate session, so that we
            // don't mess with the caller's allocation map
            newSession.setAllocationExtentSize(segId, 1);
            final SegmentBase superblockSegment = newSession.getSegmentRef(segment.getSegment().getSuperblockPageid());
            SegmentObjectRef.createSegmentObjectRefAndInit(superblockSegment, liSegm);
            newSession.setAllocationExtentSize(segId, 8);
            newSession.commit();

            getServer().flushAllDirtyPages(false);
        } finally {
            if (newSession.isOpen()) {
                newSession.rollback();
            }
        }
    }

    /**
     * Create a temporary data segment.
     *
     * @param database
     *            database reference.
     * @param segmentId
     *            segment name.
     * @param path
     *            optional path name.
     * @param maxSize
     *            max size.
     * @return the segment for the database.
     */
    @Override
    SegmentBase createTemporaryDataSegment(final DatabaseImpl database, final String segmentId,  final String path, final long maxSize) {
        // Temporary data segments are created on the node named primary with segment type 1 and no
        // forced creation on the primary.
        return createSegmentInternal("primary", database, segmentId, path, maxSize, true, 1, false);
    }

    /**
     * Internal: print information about a session.
     */
    void printSessionInformation(final PrintWriter pw, final Session printSession) {
        pw.println("Session " + getSessionName());
        final Receiver receiver = getReceiver();
        if (receiver != null) {
            receiver.printSessionInformation(pw);
        }
        pw.println("Connected as " + getCurrentUserName() + " to " + getCurrentDatabaseName());
        final Thread joinedThread = getJoinedThread();
        pw.println((joinedThread == null) ? "Not joined by a thread" : ("Joined by thread " + joinedThread));
        pw.println("Transaction id = " + getTransactionId());
        // Read-only mode sessions hold no locks, so only update sessions print lock details.
        boolean romode = getReadOnlyMode();
        if (romode) {
            pw.println("read only mode (no locks)");
        } else {
            LockManager.printLockInformation(this, pw, printSession, getBufferPool());
        }
    }

    /**
     * Copies the state of the source session into this session. If the source
     * session has an open transaction, this session joins it.
     * 
     * @param sourceSession
     */
    @Override
    void doCloneSessionFrom(final Session sourceSession) {
        // XA transactions cannot be cloned. The session copies mode, lock timeout, database and
        // name. If the source has an open transaction, this session starts the database
        // transaction and, on a writable federation, shares the source's read-only info and oldest
        // undo LSN. It registers with the source's segment-info generation only in read-only mode.
        final LocalSession source = (LocalSession) sourceSession;
        if (source.isXaTransaction) {
            throw new MinetraException(2, "The clone operation is not allowed for XA transactions");
        }
        setReadOnlyModeInternal(source.getReadOnlyMode());
        lockTimeout = source.lockTimeout;
        currentDatabase = source.currentDatabase;
        sessionName = source.sessionName;

        if (source.isOpen()) {
            // Begin

            if (currentDatabase != null) {
                currentDatabase.beginTransaction();
            }

            if (!server.isReadOnly()) {
                readOnlyTransactionInfo = source.readOnlyTransactionInfo;
                oldestUndoLSN = source.oldestUndoLSN;

                getTransactionTable().addTransaction(this, true,
                    getReadOnlyMode() ? source.segmentInfoGeneration : -1);
            }
        }
    }

    /*================================================================================
     /* Setters and getters related to the client local federation.
     /*================================================================================*/

    /** {@inheritDoc} */
    @Override
    public Federation getFederation() {
        // Only a superuser gets a federation handle, and each call builds a new LocalFederation.
        checkSuperUser();
        return new LocalFederation(this);
    }

    /** {@inheritDoc} */
    @Override
    public int getWaitOption() {
        return lockTimeout;
    }

    @Override
    public void setWaitOption(final int option) {
        checkJoined();
        lockTimeout = option;
    }

    @Override
    boolean doSetReadOnlyMode(final boolean mode) {
        // Returns false only when asked to turn read-only mode off on a server that is not a
        // replication slave; any request on a slave, and any switch to read-only mode, returns
        // true.
        if (!mode && !server.isReplicationSlave()) {
            return false;
        }
        return true;
    }

    @Override
    public void terminate() {
        // Allowed only outside a transaction. Afterwards getServer fails, because the server field
        // is null.
        checkNotInTransaction();
        server = null;
    }

    @Override
    public void interruptInternal() {
        // Counters and the lock manager flag are set before unpark, so the woken thread's
        // resetPermit, or the lock manager, finds the interrupt recorded.
        incrementSessionInterrupted();
        getLockManager().setInterruptStatus(this);
        permitInterrupts.incrementAndGet();
        unpark();
    }

    /**
     * Returns the time stamp of the most recently committed data transaction.
     * 
     * @return a value representing the time stamp of the server.
     */
    @Override
    public MinetraSessionIf.TimeStamp getUpdateTimeStamp() {
        final long lsn = getLogManager().getUpdateTimeStamp();
        return new Session.TimeStampImpl(lsn);
    }

    /**
     * Returns the time stamp of the most recently committed data transaction on
     * given node, or null for any node but the primary.
     * 
     * @param nodeName
     *            the target node name.
     * @return a value representing the time stamp of the server.
     */
    @Override
    public MinetraSessionIf.TimeStamp getUpdateTimeStamp(final String nodeName) {
        // Only the name "primary" has a local time stamp; any other name yields null.
        if (nodeName.equals("primary")) {
            return getUpdateTimeStamp();
        } else {
            return null;
        }
    }

    /**
     * Wait for a given time stamp to be available (or for a timeout).
     * 
     * @param timeStamp
     *            a time stamp of the time to wait.
     * @param timeout
     *            the timeout period for the wait.
     * @return the boolean status of the wait operation (available or timeout).
     */
    @Override
    public boolean waitForTimeStamp(final MinetraSessionIf.TimeStamp timeStamp, final long timeout) {
        final Session.TimeStampImpl ts = (Session.TimeStampImpl) timeStamp;
        final long lsn = ts.longValue();
        final boolean result = server.waitForTimeStamp(lsn, timeout);
        return result;
    }

    /**
     * Wait for the given time stamp to be available on a node or for a
     * timeout. Only the primary node is waited for.
     * 
     * @param timeStamp
     *            a time stamp of the time to wait.
     * @param timeout
     *            the timeout period for the wait.
     * @return the boolean status of the wait operation (available or timeout).
     */
    @Override
    public boolean waitForTimeStamp(final String nodeName, final MinetraSessionIf.TimeStamp timeStamp, final long timeout) {
        // For any node name other than "primary", true is returned at once without waiting.
        if (nodeName.equals("primary")) {
            return waitForTimeStamp(timeStamp, timeout);
        }
        return true;
    }

    /*================================================================================
     /* Runtime creation of Lucene indexes
     /*================================================================================*/

    @Override
    public long createExternalIndexStructures(final SegmentBase segment, final ExternalIndex.ExternalStructureType type,
            final MinetraExternalIndexConfigurationIf config, final UUID uuid) {
        // Picks the structure by type. Any type not tested explicitly creates a compression
        // mapping with the given uuid. Each branch returns the id of the new structure; for the
        // configuration document that is its packed page and slot.
        checkWritable();
        if (type == ExternalIndex.ExternalStructureType.BLACK_LIST) {
            return ExternalIndexBlackLists.createExternalIndexBlackListsStructure(segment);
        } else if (type == ExternalIndex.ExternalStructureType.INFO_RECORD) {
            return ExternalIndexInfoRecord.createExternalIndexInfoRecord(segment);
        } else if (type == ExternalIndex.ExternalStructureType.LUCENE_INDEXES_LIST) {
            return LIList.createLuceneIndeesxList(segment);
        } else if (type == ExternalIndex.ExternalStructureType.CONFIG_DOC) {
            DomDocument doc = SubPathXmlConfiguration.createConfigurationDocument(segment, config);
            return doc.getPageAndSlot();
        } else {
            return LICompressionMapping.createLICompressionMapping(segment, uuid);
        }
    }

    @Override
    public List<Pair<String, String>> externalIndexCreateStorageLayout(final SegmentBase segment, final
    String liName, final String tempFilesPath, final List<String> paths, final int useFinalIndexesNum) {
        // The temp directory is created when it is missing; an existing path that is not a
        // directory fails with error 2006.
        if (tempFilesPath != null) {
            File file = new File(tempFilesPath);
            if (file.exists()) {
                if (!file.isDirectory()) {
                    throw new MinetraException(2006, "path: " +
                        tempFilesPath + " is not a directory");
                }
            } else {
                if (!file.mkdirs()) {
                    throw new MinetraException(2006, "could not create temp directory: "
                        + tempFilesPath);
                }
            }
        }
        // -1 takes the final-index count from the Lucene properties. One master plus 2 × n
        // sub-index segments are laid out. Example: n = 3 gives totalSegmentNum 7, that is
        // name-master plus name-luceneblobs-1 to -6. With paths [a, b], the master gets a,
        // luceneblobs-1 gets b and the rest fall back to a.
        int finalIndexNum = useFinalIndexesNum == -1 ? getFinalIndexesNum() : useFinalIndexesNum;
        int totalSegmentNum = 2 * finalIndexNum + 1;
        List<Pair<String, String>> result = Lists.newArrayList();
        Queue<String> pathsQueue = paths != null ? new LinkedList<String>(paths) : null;

        // master segment is used to store different technical structures for
        // the index
        String masterPath = pathsQueue != null ? pathsQueue.poll() : null;
        String additionalStructuresSegmId = createSegmentIdForIndex(liName, "master");
        result.add(new Pair<String, String>(additionalStructuresSegmId, masterPath));

        for (int i = 1; i < totalSegmentNum; i++) {
            // When paths is null, every entry, master included, gets a null path.
            String subIndexPath = paths != null ? pathsQueue.poll() : null;
            if (subIndexPath == null) {
                subIndexPath = masterPath;
            }
            final String id = createSegmentIdForIndex(liName,
                "luceneblobs-" + i);
            result.add(new Pair<String, String>(id, subIndexPath));
        }

        return result;
    }

    private int getFinalIndexesNum() {
        return getServer().getLuceneProperties().getNumOfFinalIndex();
    }

    private String createSegmentIdForIndex(final String liName, final String suffix) {
        return liName + "-" + suffix;
    }

    /*================================================================================
     /* Concurrent index manipulation.
     /*================================================================================*/

    /**
     * Creates a new concurrent index and returns its root pageid.
     *
     * @param segmentRef
     *            the segment to create the new index in.
     * @param valuesize
     *            the size of the values in the index.
     * @param options
     *            the index options.
     * @return the root page id of the new index.
     */
    @Override
    public long createConcurrentIndex(final SegmentBase segmentRef, final int valuesize, 
            final int options, final boolean lockData) {
        checkWritable();
        Segment segment = segmentRef.getSegment();
        return LocalConcurrentIndexRef.createConcurrentIndex(this, segment, valuesize, options, lockData);
    }

    /**
     * Obtain reference to a concurrent index.
     *
     * @param rootpage
     *            the root page of the index.
     * @param lockData
     *            whether the attached data is locked.
     * @return the index reference.
     */
    @Override
    public ConcurrentIndexRef getConcurrentIndex(final long rootpage, final boolean lockData) {
        return new LocalConcurrentIndexRef(this, rootpage, lockData);
    }

    /**
     * Creates a new concurrent namebase.
     *
     * @param segmentRef
     *            the segment to create the new namebase in.
     * @return the page ids of the new namebase.
     */
    @Override
    public long[] createConcurrentNamebase(final SegmentBase segmentRef) {
        checkWritable();
        Segment segment = segmentRef.getSegment();
        return LocalConcurrentNamebaseRef.createConcurrentNamebase(this, segment);
    }

    /**
     * Obtain reference to a concurrent namebase.
     *
     * @param rootpage
     *            the root page of the namebase.
     * @return the namebase reference.
     */
    @Override
    public ConcurrentNamebaseRef getConcurrentNamebase(final long rootpage) {
        return new LocalConcurrentNamebaseRef(this, rootpage);
    }

    /*================================================================================
     /* Set/get and utils.
     /*================================================================================*/

    @Override
    public String getSessionName() {
        return sessionName;
    }

    @Override
    public void setSessionName(final String name) {
        sessionName = name;
    }

    /**
     * Quiesces background work first: it closes all Lucene indexes, drains the segment cleaner,
     * and suspends and purges the index cleaner. It then fails if any transaction is active. The
     * check runs in a transaction of this session that finally rolls back.
     */
    @Override
    public void checkCleanliness(final boolean objectLevel) {
        // close all Lucene indexes
        server.getAllLuceneIndexManager().closeAllLuceneIndexes(false);

        // flush segment cleaner queue and stop the index cleaner
        server.getSegmentCleaner().quiesce(server);
        server.getCleaner().suspend();
        server.getCleaner().purgeQueue();

        final StringBuilder transactionInfo = new StringBuilder();
        if (server.getTransactionTable().hasTransactions(transactionInfo)) {
            // The cleanliness checker requires that no transactions are active.
            throw new MinetraException(2, "Active transaction in cleanliness checker" + transactionInfo.toString());
        }
        final CleanlinessChecker checker = new CleanlinessChecker(this);
        begin();
        try {
            checker.check(objectLevel);
        } finally {
            rollback();
        }
    }

    public void quiesceSegmentCleaner() {
        server.getSegmentCleaner().quiesce(server);
    }

    /**
     * Wait till the segment cleaner is empty.
     */
    @Override
    public void waitForSegmentCleanerEmptyQueue() {
        server.getSegmentCleaner().quiesce(server);
    }

    /**
     * No update check is done for a local session.
     */
    @Override
    public void checkUpdate(final long pageid) {
    }

    /*================================================================================
     /* Lucene external index support
     /*================================================================================*/

    @Override
    public Collection<String> endLuceneIndexesInternal(final boolean commit) {
        // Commits or rolls back every open index; the collection returned is a new, empty list.
        Collection<String> result = Lists.newArrayList();
        if (commit) {
            commitLuceneIndexes();
        } else {
            rollbackLuceneIndexes();
        }
        return result;
    }

    private void doCleanupLocalFiles(final boolean commit) {
        // Queued paths, such as legacy index folders from externalIndexDelete, are deleted
        // recursively only on commit; the queue is cleared either way.
        if (commit) {
            for (String filePath : localFilesToDelete) {
                File file = new File(filePath);
                SimpleDelete.deleteDir(file, true);
            }
        }
        localFilesToDelete.clear();
    }

    void cleanupLuceneIndexes(final MinetraExternalIndexTransactionalIf.EndOperationType type) {
        // Each open index gets postEndProcessing and moves to allLuceneIndexesToEnd, where the
        // first entry per name is kept. Example: a checkpoint followed by a commit; the checkpoint
        // post-processes and parks the index, and the commit runs
        // postEndProcessingAfterCommitRollback on it once and clears both maps.
        for (MinetraExternalIndexTransactionalIf i : allOpenLuceneIndexesMap.values()) {
            i.postEndProcessing(type);
            String liName = i.getName();
            if (!allLuceneIndexesToEnd.containsKey(liName)) {
                allLuceneIndexesToEnd.put(liName, i);
            }
        }
        allOpenLuceneIndexesMap.clear();
        // on checkpoint the indexes are ended later
        if (type != MinetraExternalIndexTransactionalIf.EndOperationType.CHECKPOINT) {
            for (MinetraExternalIndexTransactionalIf i : allLuceneIndexesToEnd.values()) {
                i.postEndProcessingAfterCommitRollback(type);
            }
            allLuceneIndexesToEnd.clear();
        }
    }

    /**
     * An IOException from any index ends the loop with error 2006 naming that index.
     */
    private void commitLuceneIndexes() {
        for (MinetraExternalIndexTransactionalIf i : allOpenLuceneIndexesMap.values()) {
            try {
                i.commit();
            } catch (IOException e) {
                throw new MinetraException(2006, e, "failed to commit into index: "
                    + i.getName());
            }
        }
    }

    /**
     * Rollback Lucene indexes
     */
    private void rollbackLuceneIndexes() {
        // A RuntimeException from an index ends the loop with error 2 naming that index.
        for (MinetraExternalIndexTransactionalIf i : allOpenLuceneIndexesMap.values()) {
            try {
                i.rollback();
            } catch (RuntimeException e) {
                throw new MinetraException(2, e, "failed to rollback index "
                    + i.getName());
            }
        }
    }

    private MinetraExternalIndexIf getIndex(final SegmentBase segment, final LIContext liCtx) {
        // Fails with 1903 when the server lists the index as corrupt, and with 1902 when no index
        // is found. An index that could not be opened in this transaction is still returned, but
        // it is also reported to the server as corrupt.
        String liName = liCtx.getLIName();
        if (server.isCorruptIndex(liName)) {
            throw new MinetraException(1903, liName);
        }
        MinetraExternalIndexIf index = getLuceneIndex(liCtx);
        if (index == null) {
            throw new MinetraException(1902, liName);
        }
        if (index instanceof MinetraCorruptedIndexLuceneImpl) {
            markExternalIndexAsCorrupt(liName, ((MinetraCorruptedIndexLuceneImpl) index).getException());
        }
        return index;
    }

    private MinetraExternalIndexIf getLuceneIndex(final LIContext liCtx) {
        String liName = liCtx.getLIName();
        // Opens each index at most once per transaction and caches the transactional wrapper by
        // name. Error 8011 is rethrown. Any other failure to open is logged and replaced by a
        // corrupted-index placeholder, which is marked unusable in memory and in the index list
        // and is also cached.
        MinetraExternalIndexTransactionalIf transactionIndex = allOpenLuceneIndexesMap.get(liName);
        if (transactionIndex != null) {
            return transactionIndex;
        } else {
            try {
                final LuceneExternalIndex externalIndex = getAllLuceneIndexManager().
                    getIndex(liCtx, this);
                transactionIndex = MinetraTransactionalExternalIndexBasicImpl
                    .createMinetraTransactionalExternalIndex(externalIndex, false, this, liCtx);
                allOpenLuceneIndexesMap.put(liName, transactionIndex);
            } catch (RuntimeException e) {
                if (e instanceof MinetraException) {
                    MinetraException ex = (MinetraException) e;
                    if (ex.getErrorCode() == 8011) {
                        throw e;
                    }
                }
                // failed to open this index - mark it as corrupted and
                // unusable
                LuceneExternalIndex.LOGGER.error("Failed to open index " + liName, e);
                // keep the corrupted index in the open map so that it is not
                // opened again in this transaction
                transactionIndex = new MinetraCorruptedIndexLuceneImpl(
                    "Failed to open " + liName, e, liCtx);
                transactionIndex.setUnusable();
                markIndexAsUnusable(liCtx);
                allOpenLuceneIndexesMap.put(liName, transactionIndex);
            }
            return transactionIndex;
        }
    }

    /**
     * Runs in its own session, so the usable flag is committed whatever happens to the caller's
     * transaction. A READ_ONLY segment is switched to READ_WRITE only while the flag is cleared,
     * then set back.
     */
    private void markIndexAsUnusable(final LIContext liCtx) {
        // updated in a separate session which commits on its own
        final LocalSession newSession = getServer().createSession();
        newSession.setCurrentDatabaseAndUser(getDatabasePage(), 0, null);
        newSession.begin();
        try {
            final SegmentBase segmRef = liCtx.getLuceneIndexSegment(newSession);
            final MinetraSegmentIf.SegmentState state = segmRef.getState();
            if (state == MinetraSegmentIf.SegmentState.READ_ONLY) {
                segmRef.setState(MinetraSegmentIf.SegmentState.READ_WRITE);
            }
            liCtx.getLuceneIndexesList(newSession).setIndexUsable(liCtx.getLIName(), false);
            if (state == MinetraSegmentIf.SegmentState.READ_ONLY) {
                segmRef.setState(MinetraSegmentIf.SegmentState.READ_ONLY);
            }
            newSession.commit();
        } finally {
            if (newSession.isOpen()) {
                newSession.rollback();
            }
        }
    }

    public void markExternalIndexAsCorrupt(final String indexName, final Throwable exception) {
        server.markExternalIndexAsCorrupt(indexName, exception);
    }

    /**
     * Returns the transaction id used for an external index (Lucene): the
     * oldest undo LSN for an update transaction on a replication slave, the
     * transaction id otherwise.
     */
    public long getExternalIndexTransactionId() {
        if (server.isReplicationSlave() && !getReadOnlyMode()) {
            return getOldestUndoLSN();
        } else {
            return getTransactionId();
        }
    }

    @Override
    public void externalIndexCreate(final LIContext liCtx, final String rootSegment, final long ownerid) {
        final LuceneExternalIndexManager luceneManager = getAllLuceneIndexManager();
        // The new index goes into the open map, so this transaction's commit or rollback covers it
        // as well.
        synchronized (luceneManager) { // only one index creation at a time
            try {
                final LuceneExternalIndex index = luceneManager.createExternalIndex(this, liCtx, rootSegment, ownerid);
                MinetraExternalIndexTransactionalIf transactionIndex = MinetraTransactionalExternalIndexBasicImpl
                    .createMinetraTransactionalExternalIndex(index, true, this, liCtx);
                allOpenLuceneIndexesMap.put(index.getIndexName(), transactionIndex);
            } catch (IOException e) {
                throw new MinetraException(2006, e, "failed to create external index "
                    + liCtx.getName());
            }
        }
    }

    @Override
    public Collection<String> externalIndexDelete(final SegmentBase segment, final LIContext liCtx) {
        // Closes the index, then marks the segment object deleted on every segment whose id
        // contains the index name, queueing for deletion on commit those with a parent ref count
        // of 0. It then removes the index from the index list, the manager, the open map and the
        // server's corrupt set. Finally, segment-based info-record entries delete their own
        // segments, and a file-based entry's parent folder is queued for deletion on commit.
        String liName = liCtx.getLIName();
        List<String> retIds = Lists.newArrayList();

        getAllLuceneIndexManager().closeLuceneIndex(liName);

        for (LocalSegment segmRef : getSegments(getDatabase())) {
            String segmtId = segmRef.getId();
            if (segmtId.contains(liName)) {
                SegmentObjectRef objRef = getSegmentObjectRef(segmRef);
                if (objRef.getParentRefCount() == 0) {
                    // register the segment for deletion
                    addLuceneSegmentDelete(segmtId);
                    retIds.add(segmtId);
                }
                objRef.setDeletedLMPI(1);
            }
        }

        assert !segment.getId().startsWith("EI-");
        getLIList(segment).removeIndex(liName);
        getAllLuceneIndexManager().remove(liName);
        allOpenLuceneIndexesMap.remove(liName);
        if (server.isCorruptIndex(liName)) {
            server.removeCorruptIndex(liName);
        }

        // Failures while reading the info record or configuration are only logged, so the rest of
        // the delete still goes ahead.
        String legacyIndexFolder = null;
        try {
            List<LuceneIndexEntry> entries = liCtx.getExternalIndexInfoRecord(this).getAllEntries();
            for (LuceneIndexEntry entry : entries) {
                if (entry.getEntryType() == LuceneIndexEntry.SubIndexType.FILE_BASED) {
                    String liFolder = ((LuceneFileIndexEntry) entry).getFilePath();
                    File folder = new File(liFolder);
                    legacyIndexFolder = folder.getParent();
                } else {
                    Set<String> ids = Sets.newHashSet(liCtx.getExternalIndexConfig(this).getIndexSegmentIds());
                    Collection<String> deletedIds = entry.delete(this, ids);
                    retIds.addAll(deletedIds);
                }
            }
        } catch (Exception e) {
            Loggers.getCoreLogger().warn("Failed to find legacy lucene index {} because of data corruption.", liName);
        }
        if (legacyIndexFolder != null) {
            localFilesToDelete.add(legacyIndexFolder); // delete it on commit
        }
        return retIds;
    }

    @Override
    public void externalIndexUpgrade(final SegmentBase segmentRef, final LIContext liCtx) {
        throw new MinetraException(2, "not supported yet");
    }

    @Override
    public void externalIndexCloseAllOnSegment(final SegmentBase segment) {
        // Indexes are closed only for segments that are attached (neither DETACHED nor
        // DETACH_POINT) and bound to this node.
        if (segment.getState() != MinetraSegmentIf.SegmentState.DETACHED
                && segment.getState() != MinetraSegmentIf.SegmentState.DETACH_POINT
                && segment.getSegment().isBoundTo(getServer().getNodeName())) {
            getServer().getAllLuceneIndexManager().closeExternalIndexesOnSegment(this, segment.getId());
        }
    }

    @Override
    public List<Long> getExternalIndexStructuresAllPages(final LIContext liCtx) {
        // Gathers the pages of the black lists, info record, compression mapping, configuration
        // document with its name base, and the directory objects of segment-based sub-indexes, all
        // into one list.
        List<Long> result = new ArrayListLong();
        result.addAll(liCtx.getExternalIndexBlackLists(this).getAllPages());
        result.addAll(liCtx.getExternalIndexInfoRecord(this).getAllPages());
        result.addAll(liCtx.getExternalIndexCompressMapping(this).getAllPages());
        result.addAll(liCtx.getConfigDoc(this).getAllOwnerPages());
        result.addAll(liCtx.getConfigDoc(this).getNameBase().getAllPages());
        ExternalIndexInfoRecord infoRecordRef = liCtx.getExternalIndexInfoRecord(this);
        for (LuceneIndexEntry entry : infoRecordRef.getAllEntries()) {
            if (entry.getEntryType() == LuceneIndexEntry.SubIndexType.SEGMENT_BASED) {
                LIDirectoryObject obj = ((LuceneSegmentIndexEntry) entry).getDirectoryObject(this);
                obj.addAllPages(result);
            }
        }
        return result;
    }

    @Override
    public void externalIndexAddEntry(final SegmentBase segment, final Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> tree,
                                      final long value, final boolean noLogging, final int indexOptions, final LIContext liCtx) {
        externalIndexUpdateEntry(tree, value, true, segment, liCtx);
    }

    private void externalIndexUpdateEntry(final Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> tree, final long value,
            final boolean add, final SegmentBase segment, final LIContext liCtx) {
        // getIndex fails before returning null, so the null check below is not reached in normal
        // flow.
        final MinetraExternalIndexIf index = getIndex(segment, liCtx);
        if (index == null) {
            throw new MinetraException(1902, liCtx.getName());
        }
        if (add) {
            index.addEntry(tree, value);
        } else {
            index.removeEntry(tree, value);
        }
    }

    @Override
    public long getExternalIndexNumberOfKeys(final SegmentBase segment, final LIContext liCtx) {
        return getIndex(segment, liCtx).getNumberOfKeys();
    }
    
    @Override
    public long getExternalIndexNumberOfValues(final SegmentBase segment, final LIContext liCtx) {
        return getIndex(segment, liCtx).getNumberOfValues();
    }

    @Override
    public void externalIndexRemoveAllKeys(final SegmentBase segment, final LIContext liCtx) {
        final MinetraExternalIndexIf index = getIndex(segment, liCtx);
        index.deleteAllEntries();
    }

    @Override
    public void externalIndexAddIndex(final SegmentBase tgtSegment, final SegmentBase srcSegment,
            final LIContext targetCtx, final LIContext srcCtx) {
        MinetraExternalIndexIf indexToBeAdded = getIndex(srcSegment, srcCtx);
        getIndex(tgtSegment, targetCtx).addIndex(indexToBeAdded);
    }
    
    @Override
    public long externalIndexGetStorageSize(SegmentBase segment, LIContext liCtx) {
        return getIndex(segment, liCtx).getStorageSize();
    }

    @Override
    public void externalIndexRemoveEntry(final SegmentBase segment, final Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> tree,
                                         final long value, final int indexOptions, final LIContext liCtx) {
        externalIndexUpdateEntry(tree, value, false, segment, liCtx);
    }

    @Override
    public void externalIndexAddSubPath(final SegmentBase segment, final String path, final MinetraSubPathIf config,
                                        final LIContext liCtx, final boolean checkConsistency) {
        // A null configuration makes this a no-op.
        if (config == null) {
            return;
        }
        getIndex(segment, liCtx).addSubPath(path, config, checkConsistency);
    }

    @Override
    public void externalIndexSetFinalMergeSchedule(final SegmentBase segment, final String schedule,
            final LIContext liCtx) {
        getIndex(segment, liCtx).setFinalMergeSchedule(schedule);
        
    }
    
    @Override
    public void externalIndexSetFinalMergeNoLogging(final SegmentBase segment, final LIContext liCtx,
        final MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions value) {
        getIndex(segment, liCtx).setFinalMergeNoLogging(value);
    }

    @Override
    public MinetraExternalIndexConfigurationIf externalIndexGetConfig(final LIContext liCtx) {
        return liCtx.getExternalIndexConfig(this);
    }

    @Override
    public boolean externalIndexIsCorrupt(final SegmentBase segment, final LIContext liCtx) {
        return server.isCorruptIndex(liCtx.getLIName());
    }

    @Override
    public void externalIndexWarmup(final LIContext liCtx, final Collection<String> extensions, final PrintWriter pw) {
        SegmentBase segment = liCtx.getMasterSegment(this);
        getIndex(segment, liCtx).warmupIndex(extensions, pw);
    }

    @Override
    public boolean externalIndexCheckConsistency(final SegmentBase segmentRef, final Set<Integer> acceptedNodeTypes, 
            final ReportPrinter pw, final int indexOptions, boolean basicCheck, final LIContext liCtx) {
        // All structural checks run before their results are combined, so each structure prints
        // its report even when an earlier check failed.
        boolean infoRecordConsistency = liCtx.getExternalIndexInfoRecord(this).
            checkIndexRecordConsistency(pw, acceptedNodeTypes);
        boolean blackListsConistsency = liCtx.getExternalIndexBlackLists(this).
            checkBlackListsConsistency(pw, acceptedNodeTypes);
        boolean mappingsConsistency = liCtx.getExternalIndexCompressMapping(this).checkMappings(pw);
        boolean liListConsistency = liCtx.getLuceneIndexesList(this).checkLuceneIndexListConsistency(pw, acceptedNodeTypes);
        boolean configConsistency = liCtx.getConfigDoc(this).checkDomNodeConsistency(null, pw);
        boolean basicConsistencyResult = infoRecordConsistency && blackListsConistsency && mappingsConsistency &&
            liListConsistency && configConsistency; 
        
        final MinetraExternalIndexIf index = getIndex(segmentRef, liCtx);
        boolean internalConsistencyResult = true;
        // A basic check only prints a success line when all structural checks passed. A full check
        // prints the index's own consistency report and then checks every stored value against its
        // node.
        if (basicCheck) {
            if (basicConsistencyResult) {
                pw.print("basic external index structure is consistent");
            }
        } else {
            ExternalIndexConsistencyResultIf result = index.checkIndexConsistency();
            pw.print(result.getConsistencyReport());
            internalConsistencyResult = result.isConsistent();
        }
        boolean nodeIdsConsistency = true;
        if (!basicCheck) { // no need to run this if full consistency check not required
            Iterator<? extends MinetraIndexQueryResultIf.Item> nodeIds = index.getAllValues();
            while (nodeIds.hasNext()) {
                final long nodeid = nodeIds.next().getValue();
                // all values are checked, also after an inconsistency was found
                nodeIdsConsistency &= StoredObject.checkIndexValueConsistency(this, nodeid, pw, acceptedNodeTypes,
                        liCtx.getName(), indexOptions, true);
            }
        }
        // True only when the structural, internal and value checks all passed; the basic check
        // leaves the last two at true.
        if (internalConsistencyResult && nodeIdsConsistency && basicConsistencyResult) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Gets aggregated statistics info about the external indexes on the library
     * 
     * @param library
     *            to get the information about
     * @param recursive
     *            should the indexes from the sub libraries also be included
     * @param statisticsOptions
     *            list of options that select which statistics info needs to be
     *            collected
     * @param printWriter
     *            printer to the output
     */
    @Override
    public void doLibraryIndexAction(final DomLibrary library, final boolean recursive, 
            final List<MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions> statisticsOptions,
            final ReportPrinter printWriter) {
        LibraryExternalIndexStatisticsTool statisticsTool = new LibraryExternalIndexStatisticsTool(this, library.getFullPath(), recursive);
        statisticsTool.getLibraryExternalIndexInfo(statisticsOptions, printWriter);
    }

    @Override
    public void doStatisticsIndexAction(final Object option, final long blackLists, 
            final Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> params,
            final ReportPrinter pw, final LIContext liCtx) {
        final String liName = liCtx.getLIName();

        ExternalIndexRepairTool repairTool;
        // A tool for this index found in repairToolsMap is reused; otherwise a new tool is built
        // with the repair flag false. The map is cleared at each transaction end.
        if (repairToolsMap.containsKey(liName)) {
            repairTool = repairToolsMap.get(liName);
        } else {
            repairTool = new ExternalIndexRepairTool(this, false, liCtx); 
        }
        final MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions statisticsOption = (MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions) option;
        if (statisticsOption == MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_TOTAL_DOCUMENTS_NUMBER) {
            repairTool.getTotalNumberOfDocuments(pw);
        } else if (statisticsOption == MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_LUCENE_PARAMS) {
            repairTool.getLuceneParams(pw);
        } else if (statisticsOption == MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_LUCENE_LIST) {
            repairTool.getExternalIndexesList(pw);
        } else if (statisticsOption == MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_LUCENE_RETURNABLE_FIELDS) {
            repairTool.getExternalIndexReturnableFiledsInfo(pw);
        } else if (statisticsOption == MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_SIZE_INFO) {
            repairTool.getExternalIndexSizeInfo(pw);
        } else if (statisticsOption == MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_LIST_OVERALL_INFO) {
            String luceneIndexName = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.STATISTICS_INDEX_NAME);
            String nodeId = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.STATISTICS_NODEID);
            String fieldName = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.STATISTICS_FIELDNAME); 
            String queryField = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.STATISTICS_QUERYFIELD);  
            String query = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.STATISTICS_QUERY);
            String queryParams = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.STATISTICS_QUERY_ADDITIONAL_PARAMS);
            // Extra query parameters, when present, are appended to the query after a single
            // space.
            String queryWithParams = queryParams == null ? query : query + " " + queryParams;
            repairTool.getExternalIndexOverallInfo(pw, luceneIndexName, nodeId, fieldName, queryField, queryWithParams);
        } else if (statisticsOption == MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_BLACKLISTS) {
            String lsn = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.STATISTICS_BLACKLISTS_LSN);
            repairTool.getExternalIndexBlackLists(pw, lsn);
        } else {
            throw new MinetraException(2, "unknown index statistics/repair option: " + statisticsOption);
        }
    }

    @Override
    public void doRepairIndexAction(final Object option, final long blackLists, 
            final Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> params,
            final ReportPrinter pw, final LIContext liCtx) {
        // Refused with error 9120 unless the server is in repair mode. The tool is built with the
        // repair flag true, otherwise as in the statistics action.
        if (!server.isRepairMode()) {
            throw new MinetraException(9120,
                "Index repair functionality only available when the xDB server runs in repair mode");
        }
        final String liName = liCtx.getLIName();
        
        ExternalIndexRepairTool repairTool;
        if (repairToolsMap.containsKey(liName)) {
            repairTool = repairToolsMap.get(liName);
        } else {
            repairTool = new ExternalIndexRepairTool(this, true, liCtx); 
        }
        final MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions repairOption = (MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions) option;
        if (repairOption == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_MERGE_CLEAN_SUB_INDEXES) {
            // force index sub-indexes merge
            repairTool.mergeSubIndexes(this, false, pw);
        } else if (repairOption == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_MERGE_FINAL_SUB_INDEXES) {
            // force index final sub-indexes merge
            repairTool.mergeSubIndexes(this, true, pw);
        } else if (repairOption == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_INDEXES_SEGMENTS) {
            repairTool.checkAndFixLuceneSegments(pw);
        } else if (repairOption == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_INDEX_FILE_FROM_DB_RECORD) {
            throw new MinetraException(2, "the option is not supported since 10.3 version");
        } else if (repairOption == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_DB_RECORD_FROM_INDEX_FILE) {
            throw new MinetraException(2, "the option is not supported since 10.3 version");
        } else if (repairOption == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_REMOVE_ENTRY_FROM_INDEX_RECORD) {
            // remove record index entry from the index record
            repairTool.removeIndexRecordEntry(pw);
        } else if (repairOption == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_CHECK_AND_FIX_BLACKLISTS) {
            // check and fix blacklists
            String library = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.REPAIR_INDEX_LIBRARY);
            String repairNodes = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.REPAIR_PERFORM_FIX_ACTIVITIES);
            // Boolean.valueOf yields false for null or for any text other than "true" in any case,
            // so a missing parameter means no.
            boolean repairVal = Boolean.valueOf(repairNodes);
            String checkDups = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.REPAIR_INDEX_CHECK_DUPLICATE_NODES_CONSISTENCY);
            boolean checkDupsVal = Boolean.valueOf(checkDups);
            repairTool.checkAndFixLuceneBlacklists(pw, library, checkDupsVal, repairVal);
        } else if (repairOption == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_CHECK_AND_FIX_FILE_MAPPING) {
            repairTool.checkAndFixCompressionMapping(pw);
        } else if (repairOption == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_ADD_BLACKNODE) {
            // add node to the blacklist
            String nodeVal = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.REPAIR_INDEX_BLACKNODE_VALUE);
            // Long.valueOf throws NumberFormatException when the node value is missing or not a
            // number.
            long nodeid = Long.valueOf(nodeVal).longValue();
            repairTool.addNodeToBlackList(pw, blackLists, nodeid);
        } else if (repairOption == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_REMOVE_BLACKNODE) {
            // remove node from the blacklist
            String nodeVal = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.REPAIR_INDEX_BLACKNODE_VALUE);
            long nodeid = Long.valueOf(nodeVal).longValue();
            String lsnVal = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.REPAIR_INDEX_BLACKNODE_LSN);
            repairTool.removeNodeFromBlacklist(pw, blackLists, nodeid, lsnVal);
        } else if (repairOption == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_INDEX_SYNC_ENTRY) {
            throw new MinetraException(2, "the option is not supported since 10.3 version");
        } else if (repairOption == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_INDEX_SHRINK_SEGMENTS) {
            repairTool.shrinkSegments();
        } else if (repairOption == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_INDEX_SET_USABLE) {
            String setUsable = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.REPAIR_PERFORM_SET_USABLE);
            boolean setUsableVal = Boolean.valueOf(setUsable);
            repairTool.setIndexUsability(setUsableVal);
            
        } else { 
            throw new MinetraException(2, "unknown index repair option: " + repairOption);
        }
    }

    @Override
    public boolean externalIndexIsUsable(final SegmentBase segmentRef, final LIContext liCtx) {
        return getIndex(segmentRef, liCtx).isUsable();
    }

    /**
     * Export the libraries with all their segments to a channel
     * 
     * @param libraries
     *            a collection of libraries to backup
     * @param out
     *            the channel to write the library to
     */
    @Override
    public void backupLibrary(final Collection<MinetraLibraryIf> libraries, final WritableByteChannel out) {
        // Requires at least one library and must run on the node named primary. The database name
        // is taken from the first library.
        assert !libraries.isEmpty();

        assert "primary".equals(getServer().getNodeName());

        // flag that manages if check if segment is bound to the current node must be performed
        final boolean checkBinding = getCheckBinding();

        final Collection<MinetraSegmentIf> allLibSegments = Sets.newLinkedHashSet();
        try {
            // Binding checks are off while segments are collected and backed up, so segments bound
            // to other nodes can be read. finally restores the earlier setting and, when it was
            // on, closes the files of other nodes opened in the meantime.
            setCheckBinding(false);
            String database = libraries.iterator().next().getDatabase().getName();

            final Collection<LibraryBackupInfo> backupInfoSet = Sets.newHashSet();
            for (MinetraLibraryIf library : libraries) {
                LibraryBackupInfo libraryBackupInfo =  new LibraryBackupInfo();
                libraryBackupInfo.libraryPath = library.getSegment().getLibraryPath();
                Collection<LocalSegment> libSegments = Sets.newLinkedHashSet();
                Collection<String> libSegmentIds = ((DomLibrary) library).getAllSegmentIdsInternal(false);
                for (String id : libSegmentIds) {
                    LocalSegment seg = getSegmentRef(getDatabase(), id, false);
                    libSegments.add(seg);
                    allLibSegments.add(seg);
                }
                libraryBackupInfo.segmentSet = libSegments;
                libraryBackupInfo.bindingNodes = library.getBindingNodes(true);
                backupInfoSet.add(libraryBackupInfo);
            }

            // The backup is refused with error 9010 if any sub-index not yet merged, in any index
            // of these segments, is file based.
            checkNoFileBasedEntries(allLibSegments);

            // do backup
            server.backupLibrary(out, database, backupInfoSet);
        } finally {
            setCheckBinding(checkBinding);
            // close all the files that are bound to other nodes.
            if (checkBinding) {
                getServer().closeFilesBoundToOtherNodes();
            }
        }
    }

    @Override
    public void lockFinalMergesOnCommit() {
        getServer().getAllLuceneIndexManager().lockFinalMergesOnCommit();
    }

    @Override
    public void unlockFinalMergesOnCommit() {
        getServer().getAllLuceneIndexManager().unlockFinalMergesOnCommit();
    }

    private void checkNoFileBasedEntries(final Collection<MinetraSegmentIf> allLibSegments) {
        for (MinetraSegmentIf segment : allLibSegments) {
            SegmentBase segm = (SegmentBase) segment;
            LIList liList = getLIList(segm);
            // Segments without an index list are skipped; the assertion expects only ids starting
            // with "EI-" here.
            if (liList == null) {
                assert segm.getId().startsWith("EI-");
                continue;
            }
            for (LIContext liCtx : liList.getLuceneIndexContexts()) {
                for (LuceneIndexEntry subIndex : liCtx.getExternalIndexInfoRecord(this).getAllNotMergedEntries()) {
                    if (subIndex.getEntryType() == LuceneIndexEntry.SubIndexType.FILE_BASED) {
                        throw new MinetraException(9010, " index: "
                            + liCtx.getName());
                    }
                }
            }
        }
    }

    /**
     * Executes query on external index using optimizer.
     * 
     * @param segment
     *            the segment to executed on. Optional
     * @param needScore
     *            are scores needed
     * @param conditions
     *            optimizable conditions
     * @param clauses
     *            order by clauses
     * @param indexPathsValues
     *            of the index according to optimizable conditions
     * @param resultsWindowSize
     *            the amount of results to return
     * @param debug
     *            test related DEBUG information
     * @param needParallelism
     *            if true parallel implementation of query will be used
     * @param liCtx
     *            identifies and related to the index
     * @return values of the external index.
     */
    @Override
    public OidWithScoreIterator externalIndexExecute(final SegmentBase segment, final boolean needScore,
                                                     final List<ExternallyOptimizableConditionIf> conditions, final List<OrderByClauseIf> clauses, final List<List<PathStep>> indexPathsValues,
                                                     final int resultsWindowSize, final ExternalOptimizerDebugIf debug, final boolean needParallelism, final LIContext liCtx) {
        // Wraps the arguments in a query object for the index. The index's null result is turned
        // into the shared empty iterator.
        final MinetraExternalIndexIf index = getIndex(segment, liCtx);
        final MinetraIndexQueryResultIf res = index.executeExternally(new MinetraIndexQueryIf() {

            @Override
            public boolean needScore() {
                return needScore;
            }

            @Override
            public List<ExternallyOptimizableConditionIf> getConditions() {
                return conditions;
            }

            @Override
            public List<OrderByClauseIf> getOrderByClauses() {
                return clauses;
            }

            @Override
            public List<List<PathStep>> getIndexPathsValues() {
                return indexPathsValues;
            }

            @Override
            public int getResultsWindowSize() {
                return resultsWindowSize;
            }

            @Override
            public boolean needParallelism() {
                return needParallelism;
            }
        }, debug);
        if (res == null) {
            // null result means empty result
            return EmptyIterators.EMPTY_OID_WITH_SCORE;
        } else {
            return new ExternalOidIterator(res);
        }
    }

    /**
     * Registers a segment attached in this transaction, so that it can be
     * detached again on rollback.
     */
    void registerAttachedSegment(final Segment segment, final boolean isDetachPoint) {
        // The set is created on first use. The pair's boolean is passed back to detach when
        // doCleanupTransaction rolls the attachment back.
        if (attachedSegments == null) {
            attachedSegments = Sets.newHashSet();
        }
        attachedSegments.add(Pair.of(segment, isDetachPoint));
    }

    /**
     * Registers the original state of a segment modified in the transaction.
     * Only the first registered state of a segment is kept.
     * 
     * @param segmentId
     *            id of the modified segment
     * @param previousSegmentState
     *            original state of the segment
     */
    @Override
    public void registerModifiedSegment(final String segmentId, final MinetraSegmentIf.SegmentState previousSegmentState) {
        if (modifiedSegmentStates == null) {
            modifiedSegmentStates = new HashMap<String, MinetraSegmentIf.SegmentState>();
        }
        // Example: READ_WRITE is registered, then READ_ONLY for the same id later in the
        // transaction; READ_WRITE stays, and shouldRevertSegment compares against it.
        if (!modifiedSegmentStates.containsKey(segmentId)) {
            modifiedSegmentStates.put(segmentId, previousSegmentState);
        }
    }

    /*
     * Database Consistency and Cleanliness checker methods
     */

    @Override
    public DatabaseConsistencyChekerWithCorruption getConsistencyCheckerInternal(final DatabaseImpl database) {
        return new LocalDatabaseConsistencyChecker(database, this);
    }

    @Override
    public void setCheckBinding(final boolean value) {
        doCheckBinding = value;
    }

    @Override
    public boolean getCheckBinding() {
        return doCheckBinding;
    }

    void setCheckUsable(final boolean value) {
        doCheckUsable = value;
    }

    void updateSegmentsInfo() {
        // Publishes this transaction's private segment-id overlays as a new server generation,
        // then unlinks the generation the session was using. It runs only with a current database
        // and a linked generation (not -1). A null value in a private map marks a removed key.
        final long dbPage = getDatabasePage();
        if (dbPage != 0 && segmentInfoGeneration != -1) {
            if (!getPrivateSegmentIdsMap().isEmpty() || !getPrivateDescendantSegmentIdsMap().isEmpty()) {
                final int currentSegmInfoGen = getServer().getSegmentInfoGenerationNumber(dbPage);
                // cloneFrom copies the current shared generation without the keys the private maps
                // override, as the assertions below expect. Those keys are then put back from the
                // private maps, or left out when their value is null.
                final SegmentListMap newSegmentIdsMap = SegmentListMap.cloneFrom(getServer().getSegmentIdsMap(dbPage,
                        currentSegmInfoGen, false), getPrivateSegmentIdsMap().keySet());
                final SegmentListMap newDescendantSegmentIdsMap = SegmentListMap.cloneFrom(
                        getServer().getDescendantSegmentIdsMap(dbPage, currentSegmInfoGen, false),
                        getPrivateDescendantSegmentIdsMap().keySet());

                if (!getPrivateSegmentIdsMap().isEmpty()) {
                    for (String key : getPrivateSegmentIdsMap().keySet()) {
                        assert !newSegmentIdsMap.containsKey(key);
                        Collection<String> segs = getPrivateSegmentIdsMap().get(key);
                        if (segs == null) {
                            newSegmentIdsMap.remove(key);
                        } else {
                            assert !segs.isEmpty();
                            newSegmentIdsMap.put(key, segs);
                        }
                    }
                }
                if (!getPrivateDescendantSegmentIdsMap().isEmpty()) {
                    for (String key : getPrivateDescendantSegmentIdsMap().keySet()) {
                        assert !newDescendantSegmentIdsMap.containsKey(key);
                        Collection<String> segs = getPrivateDescendantSegmentIdsMap().get(key);
                        if (segs == null) {
                            newDescendantSegmentIdsMap.remove(key);
                        } else {
                            newDescendantSegmentIdsMap.put(key, segs);
                        }
                    }
                }

                // Both published maps must end up with the same key set.
                assert newSegmentIdsMap.keySet().equals(newDescendantSegmentIdsMap.keySet());

                getServer().createNewGenerationSegmentInfo(dbPage, newSegmentIdsMap, newDescendantSegmentIdsMap);
            }

            // The old generation is unlinked even when there were no private changes to publish.
            getServer().unlinkSegmentInfo(dbPage, segmentInfoGeneration);
        }
    }

    @Override
    public void enableRPCTracing(final boolean isPlainFormat, final boolean isStandardMode, final PrintWriter writer) {
        throw new MinetraException(9700);
    }

    @Override
    public void disableRPCTracing() {
        throw new MinetraException(9700);
    }

    @Override
    public void setSkipWritableCheck(final boolean skip, final long pageid) {
        // the pageid param is ignored
        skipWritableCheck = skip;
    }

    @Override
    public boolean getSkipDistributedDeadlockDetection() {
        // always true
        return true;
    }

    @Override
    Collection<String> getAllUnusableLibraries(final DatabaseImpl database) {
        // Lists the library paths of unusable detachable root segments that are still attached,
        // read under the config lock.
        final Database db = getDatabaseFromDatabaseRef(database);
        final Collection<String> libraries = Sets.newLinkedHashSet();
        synchronized (server.getConfigLock()) {
            for (Segment segment : db.getSegments()) {
                if (!segment.isUsable() && segment.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT
                        && segment.getState() != MinetraSegmentIf.SegmentState.DETACH_POINT
                        && segment.getState() != MinetraSegmentIf.SegmentState.DETACHED) {
                    String libPath = segment.getLibraryPath();
                    assert libPath != null;
                    libraries.add(libPath);
                }
            }
            return libraries;
        }
    }

    @Override
    Collection<MinetraExternalIndexInfoIf> getAllUnusableExternalIndexesInternal() {
        final List<MinetraExternalIndexInfoIf> infos = Lists.newArrayList();
        // Usability checks are switched off during the scan, so the index lists of unusable
        // segments can be read.
        setCheckUsable(false);
        for (SegmentBase segmentRef : getNotTemporarySegment(getDatabase())) {
            final String nodeName = getServer().getNodeName();
            final MinetraSegmentIf.SegmentState state = segmentRef.getState();
            if (!segmentRef.isReserved() && segmentRef.getBindingNodes().contains(nodeName)
                    && state != MinetraSegmentIf.SegmentState.DETACH_POINT && state != MinetraSegmentIf.SegmentState.DETACHED) {
                final LIList list = getLIList(segmentRef);
                if (list == null) {
                    assert segmentRef.getId().startsWith("EI-");
                    continue;
                }
                infos.addAll(list.getAllUnusableIndexes());
            }
        }
        setCheckUsable(true);
        return infos;
    }

    // get all external indexes that are used in the context of the database and
    // are bound to the node
    private Collection<LIContext> getExternalIndexesByDBandSegOnNode(final Collection<String> segments) {
        final Collection<LIContext> indexes = Lists.newArrayList();
        for (String segmId : segments) {
            final String nodeName = getServer().getNodeName();
            final LocalSegment segmentRef = getSegmentRef(getDatabase(), segmId, false);
            final MinetraSegmentIf.SegmentState state = segmentRef.getState();
            // Only segments bound to this node, attached, and usable contribute their index
            // contexts.
            if (segmentRef.getBindingNodes().contains(nodeName) && state != MinetraSegmentIf.SegmentState.DETACH_POINT
                    && state != MinetraSegmentIf.SegmentState.DETACHED && segmentRef.isUsable()) {
                final LIList list = getLIList(segmentRef);
                if (list == null) {
                    assert segmentRef.getId().startsWith("EI-");
                    continue;
                }
                indexes.addAll(list.getLuceneIndexContexts());
            }
        }
        return indexes;
    }

    @Override
    IterableIterator<LocalSegment> getReservedSegments(final DatabaseImpl database) {
        // Obtain the database object given the database ref.
        final Database db = getDatabaseFromDatabaseRef(database);
        final Set<Segment> segments;
        synchronized (server.getConfigLock()) {
            // The segments are copied under the config lock. Sets.filter returns a live view, so
            // the reserved test runs while the copy is iterated.
            segments = Sets.filter(Sets.newLinkedHashSet(db.getSegments()), new Predicate<Segment>() {

                @Override
                public boolean apply(final Segment segment) {
                    return segment.isReserved();
                }
            });
        }
        final Iterator<Segment> iterator = segments.iterator();
        // Return a segmentref iterator: in the iterator.next() method the
        // segmentref are created.
        return new AbstractIterableIterator<LocalSegment>() {

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public LocalSegment next() {
                return new LocalSegment(iterator.next(), LocalSession.this);
            }
        };
    }

    // remove reserved segments, optionally only those of the given library path
    @Override
    Collection<String> removeReservedSegments(final DatabaseImpl database, final String libraryPath) {
        // Only a superuser or administrator may call this. A null libraryPath removes every
        // reserved segment of the database.
        checkSuperUserOrAdministrator();
        final Database db = getDatabaseFromDatabaseRef(database);
        final Set<String> deleted = Sets.newLinkedHashSet();
        synchronized (server.getConfigLock()) {
            for (Segment segment : db.getSegments()) {
                if (segment.isReserved() && (libraryPath == null || libraryPath.equals(segment.getLibraryPath()))) {
                    segment.delete(this, false, false, true, false);
                    deleted.add(segment.getId());
                }
            }
            return deleted;
        }
    }

    public LIList getLIList(final SegmentBase segment) {
        long rootpage = getSegmentLIListId(segment);
        return LIList.getLuceneIndexesList(this, rootpage);
    }

    private Set<String> filter(final Collection<String> segments) {
        // A non-set input is copied first. The result is a live filtered view, so each segment's
        // binding is read while the caller iterates, and currentDatabase must be set.
        final Set<String> segs = segments instanceof Set ? (Set<String>) segments : ImmutableSet.copyOf(segments);
        final String node = getServer().getNodeName();
        return Sets.filter(segs, new Predicate<String>() {

            @Override
            public boolean apply(final String segmentId) {
                assert currentDatabase != null;
                final Segment segment = currentDatabase.getSegment(segmentId);
                assert segment != null;
                return segment.isBoundTo(node);
            }
        });
    }

    @Override
    public void setExternalIndexState(final Collection<String> segments, final MinetraSegmentIf.SegmentState newState,
            final Map<String, MinetraSegmentIf.SegmentState> oldStates) {
        // For each index on the given segments that is bound here, the old state of its master
        // segment (from oldStates, possibly null) is stored in the context and passed to the index
        // together with the new state.
        for (LIContext liCtx : getExternalIndexesByDBandSegOnNode(filter(segments))) {
            SegmentBase segm = liCtx.getMasterSegment(this);
            MinetraSegmentIf.SegmentState oldState = oldStates.get(segm.getId());
            // store the old state in the index context
            liCtx.setIndexOldState(oldState);
            getIndex(segm, liCtx).setIndexState(oldState, newState);
        }
    }

    @Override
    public void closeExternalIndexes(final Collection<String> segments, final String include, final String exclude) {
        // Exactly one of include and exclude may be set, and it must select this node; then every
        // index on the given segments bound here is closed.
        assert include == null && exclude != null || include != null && exclude == null;
        assert include != null && getServer().getNodeName().equals(include) || exclude != null
                && !getServer().getNodeName().equals(exclude);

        for (LIContext liCtx : getExternalIndexesByDBandSegOnNode(filter(segments))) {
            getAllLuceneIndexManager().closeLuceneIndex(liCtx.getLIName());
        }
    }

    @Override
    public Multimap<String, Pair<String, String>> upgradeExternalIndexesDuringAttach(final String node,
            final String database, final Set<String> segments) {
        assert isConnected();
        final Set<String> segmentsSet = Sets.newHashSet(segments);
        assert database.equals(currentDatabase.getName());
        // The upgrade runs under the config lock, limited to the given segments that are bound to
        // this node.
        synchronized (getServer().getConfigLock()) {
            return LIUpgrade.upgradeLuceneIndexes(server.getBootstrapFilename(), server, this, Sets.filter(segmentsSet,
                    new Predicate<String>() {

                        @Override
                        public boolean apply(final String segmentId) {
                            return currentDatabase.getSegment(segmentId).isBoundTo(getServer().getNodeName());
                        }
                    }), false);
        }
    }

    @Override
    void setSessionAsAdminToTheDatabase(final String dbName, final Session session) {
        // Only a superuser may bind another session to a database, which is looked up by name on
        // that session's server.
        checkSuperUser();
        long dbPage = session.getServer().getDatabasePageByDbName(dbName);
        session.setCurrentDatabaseAndUser(dbPage, 0, null);
    }

    @Override
    long getDatabasePageByDbName(final String dbName) {
        return getServer().getDatabasePageByDbName(dbName);
    }

    /**
     * Snapshot of the server's detaching segments, by transaction id, taken when a read-only
     * transaction begins.
     */
    Multimap<Long, String> getDetachingSegments() {
        return detachingSegments;
    }

    @Override
    public void suspendNewReadOnlyTransactions(final String nodeName) {
        getServer().suspendNewReadOnlyTransactions(nodeName);
    }

    @Override
    public void resumeNewReadOnlyTransactions(final String nodeName, final String detachPoint) {
        getServer().resumeNewReadOnlyTransactions(nodeName, getTransactionId(), detachPoint);
    }

    LuceneExternalIndexManager getAllLuceneIndexManager() {
        return getServer().getAllLuceneIndexManager();
    }

    @Override
    public MultiPathConfigurationDocument externalIndexGetConfigurationDocument(final LIContext liContext, final DomDocument doc) {
        // The parsed configuration is cached on the open basic transactional index. Without such
        // an index it is parsed from the document on every call.
        MinetraExternalIndexTransactionalIf index = allOpenLuceneIndexesMap.get(liContext.getLIName());
        if (index instanceof MinetraTransactionalExternalIndexBasicImpl) {
            MultiPathConfigurationDocument configDoc = ((MinetraTransactionalExternalIndexBasicImpl) index).getCachedConfigDoc();
            if (configDoc == null) {
                configDoc = SubPathXmlConfiguration.getMultiPathConfigurationDocument(doc);
                ((MinetraTransactionalExternalIndexBasicImpl) index).setCachedConfigDoc(configDoc);
            }
            return configDoc;
        }
        return SubPathXmlConfiguration.getMultiPathConfigurationDocument(doc);
    }

    public MinetraExternalIndexTransactionalIf getOpenIndex(final String liName) {
        return allOpenLuceneIndexesMap.get(liName);
    }

    public Collection<LIList.IndexInfo> getAllIndexesInfo() {
        List<LIList.IndexInfo> infos = Lists.newArrayList();
        for (LocalSegment segmRef : getNotTemporarySegment(getDatabase())) {
            final String nodeName = getServer().getNodeName();
            // Only segments bound to this node are listed; a missing index list is expected only
            // for "EI-" segments.
            if (segmRef.getSegment().isBoundTo(nodeName)) {
                LIList liList = getLIList(segmRef);
                if (liList != null) {
                    infos.addAll(getLIList(segmRef).getAllIndexesInfo());
                } else {
                    assert segmRef.getId().startsWith("EI-");
                }
            }
        }
        return infos;
    }

    @Override
    public List<Pair<String, String>> getAllIndexNamesAndSegmIds() {
        List<Pair<String, String>> result = Lists.newArrayList();
        for (LocalSegment segmRef : getNotTemporarySegment(getDatabase())) {
            final String nodeName = getServer().getNodeName();
            if (!segmRef.isReserved() && segmRef.getSegment().isBoundTo(nodeName)) {
                LIList liList = getLIList(segmRef);
                if (liList == null) { // no external indexes present on this
                                      // segment
                    assert segmRef.getId().startsWith("EI-");
                    continue;
                }
                // Each entry is a packed page-and-slot node id; the index object is read from that
                // page and slot to obtain its name.
                List<Long> nodeids = getLIList(segmRef).getAllLuceneIndexes();
                for (Long indexNodeid : nodeids) {
                    long pageid = StoredObject.getPageidFromPS(indexNodeid);
                    int slot = StoredObject.getSlotFromPS(indexNodeid);
                    Page page = getPage(pageid);
                    MinetraIndex minetraIndex = MinetraIndex.newMinetraIndex(page, slot);
                    result.add(new Pair<String, String>(minetraIndex.getName(), segmRef.getId()));
                }
            }
        }
        return result;
    }

    @Override
    void setAllocationExtentSize(final String segId, final int size) {
        // Stored per segment id. allocateFreePageBySegment falls back to 8 pages when the size it
        // obtains is 0.
        allocationExtentSizeMap.put(segId, Integer.valueOf(size));
    }

    @Override
    void setSegmentPagesMap(final String segId, final Page p, final boolean add) {
        // The page is stored with a false flag when added; removal drops the entry for the
        // segment.
        if (add) {
            segmentSecondPagesMap.put(segId, new Pair<>(false, p));
        } else {
            segmentSecondPagesMap.remove(segId);
        }
    }

    // Store the segment object page id in the segment superblock
    @Override
    public void setSegmnetObjectRefPageIdInSuperblock(final long pageid) {
        getSegmentRef(pageid).getSegment().setSegmentObjectRefPageid(this, pageid);
    }

    @Override
    public LocalIndexInConstructionRef getIndexInConstruction(final long iicPageSlot) {
        return new LocalIndexInConstructionRef(this, iicPageSlot);
    }

    @Override
    public void indexInConstructionUpdateToBackLog(final long iicPageSlot, final long lcPageSlot, final int change) {
        LocalIndexInConstructionRef indexInConstruction = getIndexInConstruction(iicPageSlot);
        indexInConstruction.updateToBackLog(lcPageSlot, change);
    }

    @Override
    public long[] indexInConstructionGetNextBatch(final long iicPageSlot, final int n) {
        LocalIndexInConstructionRef indexInConstruction = getIndexInConstruction(iicPageSlot);
        return indexInConstruction.getNextBatch(n);
    }

    @Override
    public void indexInConstructionUpdateFromBackLog(final long iicPageSlot) {
        LocalIndexInConstructionRef indexInConstruction = getIndexInConstruction(iicPageSlot);
        indexInConstruction.updateFromBackLog();
    }

    @Override
    public void indexInConstructionRelease(final long iicPageSlot) {
        LocalIndexInConstructionRef indexInConstruction = getIndexInConstruction(iicPageSlot);
        indexInConstruction.release();
    }

    void setSegmentInfoGeneration(final int generation) {
        // Clears both private overlays and links the session to the given generation; a current
        // database page is required.
        segmentInfoGeneration = generation;
        assert getDatabasePage() != 0;
        getPrivateSegmentIdsMap().clear();
        getPrivateDescendantSegmentIdsMap().clear();
        getServer().linkSegmentInfo(getDatabasePage(), generation);
    }

    @Override
    public boolean keyExistsInSegmentIdsMap(final String key) {
        // The private map wins. A key present there with a null value was removed in this
        // transaction and reports false; otherwise the linked shared generation answers.
        if (getPrivateSegmentIdsMap().containsKey(key)) {
            Collection<String> segs = getPrivateSegmentIdsMap().get(key);
            if (segs == null) {
                return false;
            }
            assert !segs.isEmpty();
            return true;
        }
        return getServer().getSegmentIdsMap(getDatabasePage(), segmentInfoGeneration, true).containsKey(key);
    }

    @Override
    public boolean keyExistsInDescendantSegmentIdsMap(final String key) {
        if (getPrivateDescendantSegmentIdsMap().containsKey(key)) {
            Collection<String> segs = getPrivateDescendantSegmentIdsMap().get(key);
            if (segs != null) {
                return true;
            } else {
                return false;
            }
        }
        return getServer().getDescendantSegmentIdsMap(getDatabasePage(), segmentInfoGeneration, true).containsKey(key);
    }

    @Override
    public Collection<String> getSegmentIds(final String key) {
        Collection<String> segs = null;
        // Callers must ask only for existing keys; the assertions reject a missing or removed key
        // and an empty list.
        if (getPrivateSegmentIdsMap().containsKey(key)) {
            segs = getPrivateSegmentIdsMap().get(key);
        } else {
            segs = getServer().getSegmentIdsMap(getDatabasePage(), segmentInfoGeneration, true).get(key);
        }
        assert segs != null;
        assert !segs.isEmpty();
        return segs;
    }

    @Override
    public Collection<String> getDescendantSegmentIds(final String key) {
        Collection<String> segs = null;
        if (getPrivateDescendantSegmentIdsMap().containsKey(key)) {
            segs = getPrivateDescendantSegmentIdsMap().get(key);
        } else {
            segs = getServer().getDescendantSegmentIdsMap(getDatabasePage(), segmentInfoGeneration, true).get(key);
        }
        assert segs != null;
        return segs;
    }

    @Override
    public void addToSegmentIds(final String key, final String id) {
        // Copy on write: the first change to a key copies the shared values into the private map
        // before adding. Example: shared k → [s1], add s2; private k → [s1, s2], and the shared
        // map stays unchanged.
        if (getPrivateSegmentIdsMap().containsKey(key)) {
            Collection<String> segs = getPrivateSegmentIdsMap().get(key);
            assert segs != null && !segs.isEmpty(); 
            getPrivateSegmentIdsMap().add(key, id);
        } else {
            Collection<String> segs = getServer()
                    .getSegmentIdsMap(getDatabasePage(), segmentInfoGeneration, true).get(key);
            assert segs != null && !segs.isEmpty();
            getPrivateSegmentIdsMap().addAll(key, segs);
            getPrivateSegmentIdsMap().add(key, id);
        }
    }

    @Override
    public void addToDescendantSegmentIds(final String key, final String id) {
        if (getPrivateDescendantSegmentIdsMap().containsKey(key)) {
            Collection<String> segs = getPrivateDescendantSegmentIdsMap().get(key);
            assert segs != null;
            getPrivateDescendantSegmentIdsMap().add(key, id);
        } else {
            Collection<String> segs = getServer()
                    .getDescendantSegmentIdsMap(getDatabasePage(), segmentInfoGeneration, true).get(key);
            assert segs != null;
            getPrivateDescendantSegmentIdsMap().addAll(key, segs);
            getPrivateDescendantSegmentIdsMap().add(key, id);
        }
    }

    @Override
    public void addAllToSegmentIds(final String key, final Collection<String> ids) {
        // Adds straight to the private map without first copying the shared values for the key.
        getPrivateSegmentIdsMap().addAll(key, ids);
    }

    @Override
    public void addAllToDescendantSegmentIds(final String key, final Collection<String> ids) {
        // Only for keys present in neither the shared nor the private map, as the assertions
        // check.
        assert !getServer().getDescendantSegmentIdsMap(getDatabasePage(), segmentInfoGeneration, true).containsKey(key);
        assert !getPrivateDescendantSegmentIdsMap().containsKey(key);
        getPrivateDescendantSegmentIdsMap().addAll(key, ids);
    }

    @Override
    public void removeAllFromSegmentIds(final String key) {
        // A null value is the removal marker that hides the shared entry for this transaction.
        getPrivateSegmentIdsMap().put(key, null);
    }

    @Override
    public void removeAllFromDescendantSegmentIds(final String key) {
        getPrivateDescendantSegmentIdsMap().put(key, null);
    }

    @Override
    public void removeFromSegmentIds(final String key, final String id) {
        // Like addToSegmentIds, the shared values are copied into the private map before the id is
        // removed from there.
        if (getPrivateSegmentIdsMap().containsKey(key)) {
            Collection<String> segs = getPrivateSegmentIdsMap().get(key);
            assert segs != null;
            getPrivateSegmentIdsMap().remove(key, id);
        } else {
            Collection<String> segs = getServer()
                    .getSegmentIdsMap(getDatabasePage(), segmentInfoGeneration, true).get(key);
            assert segs != null;
            getPrivateSegmentIdsMap().addAll(key, segs);
            getPrivateSegmentIdsMap().remove(key, id);
        }
    }

    @Override
    public void removeFromDescendantSegmentIds(final String key, final String id) {
        if (getPrivateDescendantSegmentIdsMap().containsKey(key)) {
            Collection<String> segs = getPrivateDescendantSegmentIdsMap().get(key);
            assert segs != null;
            getPrivateDescendantSegmentIdsMap().remove(key, id);
        } else {
            Collection<String> segs = getServer()
                    .getDescendantSegmentIdsMap(getDatabasePage(), segmentInfoGeneration, true).get(key);
            assert segs != null;
            getPrivateDescendantSegmentIdsMap().addAll(key, segs);
            getPrivateDescendantSegmentIdsMap().remove(key, id);
        }
    }

    @Override
    public void replaceValuesInDescendantSegmentIds(final String key, final Collection<String> ids) {
        // Replaces whatever the key held privately with exactly the given ids.
        getPrivateDescendantSegmentIdsMap().remove(key);
        getPrivateDescendantSegmentIdsMap().addAll(key, ids);
    }

    @Override
    public String findKeyInSegmentIdsMap(final String value) {
        // The private map is searched first. A shared match is hidden when the private map holds
        // the same key, which the assertion requires to be a removal marker.
        String key = getPrivateSegmentIdsMap().findKey(value);
        if (key != null) {
            return key;
        }
        SegmentListMap map = getServer().getSegmentIdsMap(getDatabasePage(), segmentInfoGeneration, true);
        key = map.findKey(value);
        if (key != null) {
            if (getPrivateSegmentIdsMap().containsKey(key)) { // means that in
                                                              // private
                                                              // context was
                                                              // removed
                assert getPrivateSegmentIdsMap().get(key) == null;
                return null;
            }
            return key;
        } else {
            return null;
        }
    }

    @Override
    public void libraryChangeSegmentsLibraryPath(final DatabaseImpl dbRef, final Collection<Pair<String, String>> changeList) {
        // Each change pair takes one of three forms, chosen by which side starts with a slash;
        // pairs are applied in order, so later pairs see earlier results. Nothing happens when the
        // database has no detachable segments.
        final Database db = getDatabaseFromDatabaseRef(dbRef);
        final Set<Segment> detachableSegments = Sets.newLinkedHashSet();
        for (Segment seg : db.getSegments()) {
            final MinetraSegmentIf.SegmentUsage segUsage = seg.getUsage();
            if (segUsage == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT || segUsage == MinetraSegmentIf.SegmentUsage.DETACHABLE) {
                detachableSegments.add(seg);
            }
        }
        if (detachableSegments.isEmpty()) {
            return;
        }
        final Iterator<Pair<String, String>> it = changeList.iterator();
        while (it.hasNext()) {
            final Pair<String, String> change = it.next();
            // Example: ("/a", "/b") turns "/a" into "/b" and "/a/c/d" into "/b/c/d", while "/ab"
            // is unchanged because only an exact match or an "/a/" prefix counts.
            if (change.first.startsWith("/")) {
                // change all detachable segments that have libraryPath equal or
                // under the change.first path to be under the change.second
                // path
                final Iterator<Segment> dSegIt = detachableSegments.iterator();
                while (dSegIt.hasNext()) {
                    final Segment seg = dSegIt.next();
                    final LocalSegment segRef = new LocalSegment(seg, this);
                    final String libPath = seg.getLibraryPath();
                    if (libPath != null) {
                        if (libPath.equals(change.first)) {
                            segRef.setLibraryPath(change.second);
                        } else if (libPath.startsWith(change.first + "/")) {
                            segRef.setLibraryPath(change.second + "/" + libPath.substring((change.first + "/").length()));
                        }
                    }
                }
            } else if (change.second.startsWith("/")) {
                // change segment with the id change.first to have library path change.second
                final Segment seg = db.getSegment(change.first);
                if (seg != null) {
                    final LocalSegment segRef = new LocalSegment(seg, this);
                    segRef.setLibraryPath(change.second);
                }
            } else {
                // change segment with the id change.first to have library path
                // equal to the library path of the segment with the id
                // change.second
                final Segment seg = db.getSegment(change.first);
                final Segment targetSeg = db.getSegment(change.second);
                if (seg != null && targetSeg != null) {
                    final LocalSegment segRef = new LocalSegment(seg, this);
                    segRef.setLibraryPath(targetSeg.getLibraryPath());
                }
            }
        }
    }

    @Override
    public void librarySetSegmentsLibraryId(final DatabaseImpl dbRef, final Collection<Pair<String, Long>> changeList) {
        final Database db = getDatabaseFromDatabaseRef(dbRef);
        // Ids that name no segment in the database are skipped.
        for (Pair<String, Long> entry : changeList) {
            final Segment seg = db.getSegment(entry.first);
            if (seg != null) {
                final LocalSegment segRef = new LocalSegment(seg, this);
                segRef.setLibraryId(entry.second);
            }
        }
    }

    @Override
    public void detachSegments(final DatabaseImpl dbRef, final Collection<Pair<String, Boolean>> list) {
        final Database db = getDatabaseFromDatabaseRef(dbRef);
        // Ids that name no segment are skipped; the pair's boolean is passed to detach for each
        // segment found.
        for (Pair<String, Boolean> entry : list) {
            final Segment seg = db.getSegment(entry.first);
            if (seg != null) {
                final LocalSegment segRef = new LocalSegment(seg, this);
                segRef.detach(entry.second);
            }
        }
    }

    @Override
    public void externalIndexRemoveSubPath(final SegmentBase segment, final String path, final LIContext liCtx,
            final boolean checkConsistency) {
        getIndex(segment, liCtx).removeSubPath(path, checkConsistency);
    }

    @Override
    public boolean externalIndexIsCompressionMappingMergeable(final SegmentBase segmentRef, final long compressMap) {
        return LICompressionMapping.getCompressionMapping(this, compressMap).isMergeable();
    }

    @Override
    public MinetraMultiPathIndexIf.TaskOpCode externalIndexControlTask(final MinetraMultiPathIndexIf.TaskType type,
            final SegmentBase segment, final LIContext liCtx, final boolean trigger, final boolean synchronous) {
        // trigger true starts the task, synchronously when asked; false stops it.
        return trigger ? getIndex(segment, liCtx).startTask(type, synchronous) : getIndex(segment, liCtx).stopTask(type);
    }

    @Override
    public Collection<MinetraMultiPathIndexTaskStatsIf> externalIndexGetTaskStats(final SegmentBase segment,
            final LIContext liCtx, final MinetraMultiPathIndexIf.TaskType type) {
        return getIndex(segment, liCtx).getTaskStats(type);
    }

    void setSuperblockWriteLatched() {
        superblockWriteLatched = true;
    }

    void clearSuperblockWriteLatched() {
        superblockWriteLatched = false;
    }

    boolean isSuperblockWriteLatched() {
        return superblockWriteLatched;
    }

    /**
     * Returns whether the given node is alive; locally only the own node is.
     */
    @Override
    public boolean isNodeAlive(final String nodeName) {
        boolean result = false;
        if (nodeName.equals(getServer().getNodeName())) {
            result = true;
        }
        return result;
    }

    /**
     * Thread locals for Lucene purpose
     */
    public void addLIThreadLocal(final ThreadLocal<LIDirectoryObject> dirObjLocal, final ThreadLocal<Map<String, LIDirectoryImpl.BlobInfo>> dirMapLocal) {
        // Registers the thread locals with the session holder, which cleanLuceneLocalsAndValues
        // resets at transaction cleanup.
        luceneLocals.addLIThreadLocal(dirObjLocal, dirMapLocal);
    }

    public void cleanLuceneLocalsAndValues() {
        luceneLocals.cleanLuceneLocalsAndValues();
    }

    @Override
    void cleartLuceneLocals() {
        luceneLocals.cleartLuceneLocals();
    }

    @Override
    void setLuceneLocals() {
        luceneLocals.setLuceneLocals();
    }
}
