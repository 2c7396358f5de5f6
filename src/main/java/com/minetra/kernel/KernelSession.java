/*
 * Runs transactions for the local server: it hands out pages from extents cached per session, logs
 * page changes and commit records, rebuilds older page images for read-only snapshots, takes locks
 * through the page lock manager and forwards external full-text index calls to transactional index
 * wrappers. A transaction starts in doBegin, which sets oldestLSN (and a checkpoint in read-only
 * mode) and registers the session with the transaction manager. Each log record it writes is
 * chained back through lastLSN; that chain drives rollbackAllUpdates and decides whether
 * endTransaction writes a commit record. doCleanupTransaction then releases locks, finishes the
 * external indexes and deletes files queued for commit. Segment id lookups read the server's
 * pinned generation of segment maps through a private overlay, which flushSegmentIdMaps publishes
 * as a new generation.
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
import com.minetra.core.index.EmptyIndexes;
import com.minetra.core.index.ExternalIndex;
import com.minetra.core.index.FullTextResults;
import com.minetra.core.index.MinetraIndex;
import com.minetra.core.index.external.ExternalIndexHitIterator;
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
import com.minetra.lucene.executor.FailedIndex;
import com.minetra.lucene.executor.IndexRepairTool;
import com.minetra.lucene.executor.IndexStatisticsTool;
import com.minetra.lucene.executor.LegacyIndexEntry;
import com.minetra.lucene.executor.LuceneIndex2;
import com.minetra.lucene.executor.LuceneIndexEntry;
import com.minetra.lucene.executor.SubIndexEntry;
import com.minetra.lucene.executor.TransactionalIndex;
import com.minetra.lucene.executor.MinetraExternalIndexTransactionalIf;
import com.minetra.lucene.interfaces.ExternalIndexConsistencyResultIf;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.lucene.interfaces.OrderByClauseIf;
import com.minetra.lucene.interfaces.MinetraExternalIndexIf;
import com.minetra.lucene.interfaces.MinetraIndexQueryIf;
import com.minetra.lucene.interfaces.MinetraIndexQueryResultIf;
import com.minetra.lucene.store.BlackListStore;
import com.minetra.lucene.store.CompressionMap;
import com.minetra.lucene.store.ExternalIndexInfoRecord;
import com.minetra.lucene.store.IndexObjectStore;
import com.minetra.security.MinetraDatabasePrincipal;
import com.minetra.security.MinetraNameHandlerIf;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.FileUtil;
import com.minetra.util.ReportPrinter;
import com.minetra.util.Pair;
import com.minetra.util.SegmentListMap;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xDB_10_3_0.AllLuceneIndexManager;
import com.minetra.xDB_10_3_0.CommitRecord;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;
import com.minetra.xDB_10_3_0.ExternalIndexRegistry;
import com.minetra.xDB_10_3_0.ExternalIndexUpgrader;
import com.minetra.xDB_10_3_0.IndexKeyRecord;
import com.minetra.xDB_10_3_0.LogRecord2;
import com.minetra.xDB_10_3_0.PageLogRecord;
import com.minetra.xDB_10_3_0.PageUpdateLog;
import com.minetra.xDB_10_3_0.XaPrepareLog;
import com.minetra.xDB_10_3_0.ZeroRunLogRecord;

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
 * One instance is reused across transactions: begin() starts each one, and endTransaction and
 * doCleanupTransaction reset the per-transaction fields, so state left in a field outlives the
 * transaction unless one of those methods clears it.
 */
public final class KernelSession extends Session {
    /**
     * Set to null by terminate, after which getServer fails its terminated check;
     * getServerInternal returns the field without that check.
     */
    private FederationServer server;
    /**
     * Snapshot taken from the transaction manager in doBegin for read-only mode, or shared by
     * doCloneSessionFrom; isRedoNeeded reads it, so both page-rebuilding paths need it to be
     * non-null. Cleared in doCleanupTransaction.
     */
    private CheckpointInfo checkpoint;

    /**
     * Passed unchanged to every PageLockManager.lock call; -1 until setWaitOption changes it, and
     * copied by doCloneSessionFrom.
     */
    private int waitOption = -1;

    /**
     * Lock bookkeeping created once by the lock manager; stays null when the server has no lock
     * manager.
     */
    final PageLockManager.SessionLockInfo lockNode;

    /**
     * Lower bound of the log window this transaction reads through: the next LSN at begin for
     * update sessions, the checkpoint's minimum LSN in read-only mode. Page versions with an LSN
     * below it are used without replaying the log.
     */
    private long oldestLSN;
    /**
     * LSN of the newest record this transaction wrote, and the head of the chain
     * rollbackAllUpdates walks. Zero means nothing was logged, so endTransaction writes no commit
     * record and doXaPrepare answers XA_RDONLY.
     */
    private volatile long lastLSN;
    /**
     * LSN of the XA prepare record written by doXaPrepare; reset to zero in doCleanupTransaction.
     */
    private volatile long prepareLSN;

    /**
     * Cleared in doCleanupTransaction; while set, cleanup cancels xaTimeoutTask and
     * doCloneSessionFrom refuses to clone.
     */
    private boolean xaOption;
    private Xid xid;
    /**
     * Stored and returned by the prepared-state timeout accessors only.
     */
    private long waitInPreparedTimeout;
    private ScheduledFuture<?> xaTimeoutTask;

    /**
     * Shared scratch buffer for page log records, sized from the server page size.
     * logNewPageRecord, logPageDiff and getRecordBuffer all reuse it, so a record must be written
     * before the next one is built.
     */
    private final byte[] recordBuffer;
    /**
     * Wake-up flag for park and parkWithTimeout; unparkSession sets it and resetParkState clears
     * it.
     */
    private volatile boolean unparked;
    /**
     * Pending lock-wait interrupts: interruptLockWait adds one, clearServerSideInterruptStatus
     * removes one, and resetParkState throws while the count is positive.
     */
    private final AtomicInteger interruptCount = new AtomicInteger();

    /**
     * Per segment, the pages reserved by allocateExtent that this transaction has not used yet;
     * allocatePageFromSegment takes pages from the front and flushFreePages returns what is left.
     */
    private final Map<Segment, Segment.Extent> freeExtents = Maps.newHashMap();
    /**
     * Per object id, the remaining reserved extent and the size of the next extent to reserve; the
     * extent is null once used up, and the size then doubles.
     */
    private final Map<Long, Pair<Segment.Extent, Integer>> freeObjectExtents = Maps.newHashMap();
    /**
     * Per segment, pages this transaction released, gathered into one extent and handed back to
     * the segment by addFreedPage or flushFreePages.
     */
    private final Map<Segment, Segment.Extent> freeSegmentExtents = Maps.newHashMap();

    private KernelDatabase currentDatabase;

    private String sessionName;
    /**
     * Segments detached in this transaction, paired with the detach-point flag that
     * doCleanupTransaction passes back to detach on rollback.
     */
    private Set<Pair<Segment, Boolean>> detachedSegments;
    /**
     * Segment id to the state it had before the first change in this transaction;
     * registerModifiedSegment keeps only the first value per id.
     */
    private Map<String, MinetraSegmentIf.SegmentState> modifiedSegmentStates;
    /**
     * Binding check flag handed to segment access and writability checks; backupLibrary switches
     * it off while it collects segments.
     */
    private boolean checkBinding = true;
    private boolean checkUnbound = true;
    private boolean skipWritableCheck;
    /**
     * Filled at the start of a read-only transaction from the server's detach points;
     * checkSegmentAccess rejects any segment whose id appears among its values.
     */
    private final Multimap<Long, String> readOnlyLockMap = LinkedHashMultimap.create();

    /**
     * Repair tools looked up by index name in the statistics and repair actions; cleared in
     * endTransaction.
     */
    private final Map<String, IndexRepairTool> repairTools = new HashMap<String, IndexRepairTool>();

    /**
     * Segment-map generation pinned by setSegmentInfoGeneration; -1 means none is pinned, and
     * flushSegmentIdMaps then does nothing.
     */
    protected int segmentInfoGeneration = -1;
    /**
     * Transactional wrappers opened in this transaction, keyed by index name; openExternalIndex
     * serves repeated opens from here.
     */
    private final Map<String, MinetraExternalIndexTransactionalIf> openIndexes = Maps.newHashMap();
    /**
     * Indexes already given end processing at a checkpoint; they wait here for the after-commit or
     * after-rollback step at transaction end.
     */
    private final Map<String, MinetraExternalIndexTransactionalIf> closedIndexes = Maps.newHashMap();

    // files and folders that are deleted when the transaction commits
    protected Collection<String> filesToDelete = Lists.newArrayList();

    /**
     * Segments whose unlogged pages are stamped with useLSN in flushWritablePage; one useLSN
     * serves every id in the set.
     */
    private final Set<String> noLogSegmentIds = Sets.newHashSet();
    private long useLSN;
    /**
     * Set by setRecovering and cleared by doReinitialize and doCleanupTransaction.
     */
    private boolean recovering;

    /**
     * The readonly flag sets the session's read-only mode; lockNode and recordBuffer need server,
     * so server is assigned first.
     */
    private KernelSession(FederationServer server, boolean readonly) {
        this.server = server;
        isRemoteSession = false;
        lockNode = getLockNode();
        recordBuffer = new byte[LogRecord2.computeBufferSize(server.getPageSize())];
        setReadOnlyModeInternal(readonly);
    }

    /**
     * A normal session is in read-only mode while the server is replicating.
     */
    KernelSession(FederationServer server) {
        this(server, server.isReplicating());
    }

    /**
     * Builds a session that replays one transaction: it takes the given transaction id and LSN
     * bounds instead of calling doBegin, and registers with the transaction manager directly.
     */
    KernelSession(FederationServer server, long id, long oldest, long recent) {
        //recovery/replication redo session
        this(server, false);
        isRemoteSession = false;
        setSessionName("redo session (recovery/replication)");
        setTransactionId(id);
        oldestLSN = oldest;
        lastLSN = recent;
        getTransactionManager().registerSession(this, false, -1);
    }

    /**
     * Resets lock state, drops the no-log segment set and useLSN, and clears the recovering flag
     * so a reused session starts clean.
     */
    @Override
    void doReinitialize() {
        getLockManager().reinitialize(this);
        clearNoLogSegments();
        clearRecovering();
    }

    /**
     * Returns null when the server has no lock manager, so lockNode may be null.
     */
    private PageLockManager.SessionLockInfo getLockNode() {
        PageLockManager lockManager = getLockManager();
        if (lockManager == null) {
            return null;
        }
        return lockManager.newLockInfo();
    }

    /**
     * Undoes one interruptLockWait: clears the lock manager's flag for this session and decrements
     * the pending count.
     */
    @Override
    void clearServerSideInterruptStatus() {
        getLockManager().clearInterrupt(this);
        interruptCount.decrementAndGet();
    }

    /**
     * Clears all pending interrupts at once by zeroing the count, unlike
     * clearServerSideInterruptStatus, which removes one.
     */
    @Override
    void reinitializeServerSideInterruptStatus() {
        getLockManager().resetInterrupt(this);
        interruptCount.getAndSet(0);
    }

    @Override
    public FederationServer getServer() {
        checkNotTerminated();
        return server;
    }

    @Override
    Server getServerInternal() {
        return server;
    }

    private TransactionManager getTransactionManager() {
        return server.getTransactionManager();
    }

    private PageLockManager getLockManager() {
        return server.getLockManager();
    }

    /**
     * Goes through getServer, so it fails once the session has been terminated.
     */
    LogManager getLogWriter() {
        return getServer().getLogManager();
    }

    /**
     * Blocks until the log is written up to the given LSN.
     */
    public void forceLog(long lsn) {
        getLogWriter().flushUpTo(lsn);
    }

    /**
     * Each call overwrites useLSN, so all registered no-log segments share the LSN from the latest
     * call.
     */
    public void addNoLogSegment(String id, long useLSN) {
        noLogSegmentIds.add(id);
        this.useLSN = useLSN;
    }

    public void clearNoLogSegments() {
        noLogSegmentIds.clear();
        useLSN = 0L;
    }

    public boolean isNoLogSegment(String id) {
        return noLogSegmentIds.contains(id);
    }

    /**
     * Asserts that addNoLogSegment ran since the last clearNoLogSegments, since zero marks no LSN
     * set.
     */
    public long getUseLSN() {
        assert useLSN != 0L;
        return useLSN;
    }

    /**
     * Hands out one page from the segment's cached extent and reserves a new extent only when none
     * is cached. For example, with an extent size of 8 whose reserved extent starts at page 100,
     * the call returns page 100 and stores the remaining extent; once dropFirstPage leaves it
     * empty the map entry is removed, and the next call reserves a fresh extent.
     */
    private long allocatePageFromSegment(Segment segment) {
        server.checkNotReadOnly();
        Segment.Extent oldExtent = freeExtents.get(segment);

        if (oldExtent == null) {
            int size = getAllocationExtentSize(segment.getId());
            // A configured extent size of zero falls back to 8 pages.
            if (size == 0)
                size = 8;
            oldExtent = segment.allocateExtent(
                this, size, Integer.MAX_VALUE);
            // For temporary segments the extent goes back to the segment at once while this
            // session still hands out its pages; releaseSegmentExtents skips temporary segments,
            // so they are not freed a second time.
            if (segment.isTemporary()) {
                segment.freeExtent(this, oldExtent);
            }
        } else {
            assert !oldExtent.isEmpty();
        }

        long id = oldExtent.getFirstPage();
        Segment.Extent newExtent = oldExtent.dropFirstPage();
        if (newExtent.isEmpty()) {
            freeExtents.remove(segment);
        } else {
            freeExtents.put(segment, newExtent);
        }
        return id;
    }

    /**
     * Like allocatePageFromSegment, but caches extents per object and grows them: the first extent
     * has 8 pages and each time one runs out the stored size doubles. Trace: the first call stores
     * the rest of an 8-page extent with size 8; when it empties, the entry becomes (null, 16), so
     * the next call reserves 16 pages, then 32, and so on.
     */
    private long allocatePageForObject(long objectId) {
        server.checkNotReadOnly();
        Pair<Segment.Extent, Integer> pair = freeObjectExtents.get(objectId);
        Segment.Extent oldExtent = pair != null ? pair.first : null;

        int initialExtentSize = pair == null ? 8 : pair.second.intValue();
        if (pair == null || pair.first == null) {
            // The segment is found from the page encoded in the object id, so the object's pages
            // stay in the segment holding the object.
            long pageid = StoredObject.getPageidFromPS(objectId);
            Segment segment = getSegmentRef(pageid).getSegment();
            oldExtent = segment.allocateExtent(
                this, initialExtentSize, Integer.MAX_VALUE);
            if (segment.isTemporary()) {
                segment.freeExtent(this, oldExtent);
            }
        } else {
            assert !oldExtent.isEmpty();
        }

        long id = oldExtent.getFirstPage();
        Segment.Extent newExtent = oldExtent.dropFirstPage();
        if (newExtent.isEmpty()) {
            freeObjectExtents.put(objectId, new Pair<Segment.Extent, Integer>(null, pair.second.intValue() * 2));
        } else {
            freeObjectExtents.put(objectId, new Pair<Segment.Extent, Integer>(newExtent, initialExtentSize));
        }
        return id;
    }

    @Override
    long allocateFreePage(long ownerId, Long objectId, boolean temporaryPage) {
        assert ownerId != 0L;
        long pageid;

        if (objectId == null) {
            Segment segment = server.getDataFile(ownerId).getSegment();
            pageid = allocatePageFromSegment(segment);
        } else {
            pageid = allocatePageForObject(objectId);
        }

        if (!temporaryPage) {
            server.getMetrics().put(pageid, ownerId);
        }
        return pageid;
    }

    @Override
    long allocateFreePage(SegmentBase segmentRef, boolean temporaryPage) {
        Segment segment = segmentRef.getSegment();
        segment.checkWritable(true);
        if (segment.isTemporary()) {
            if (!temporaryPage) {
                throw new MinetraException(7009, segment.getId());
            }
        } else if (server.isReplicating()) {
            throw new MinetraException(8005);
        }
        long pageid = allocatePageFromSegment(segment);
        if (!temporaryPage) {
            server.getMetrics().put(pageid, pageid);
            lock(pageid, 1);
        }
        return pageid;
    }

    @Override
    void doReleasePage(long id) {
        Segment segment = server.getDataFile(id).getSegment();
        if (!segment.isTemporary()) {
            addFreedPage(segment, id);
            server.getMetrics().remove(id);
        }
    }

    /**
     * Adds a released page to the segment's pending extent. When mergeFreePage returns null, the
     * old extent is freed to the segment right away and the page starts a new one-page extent, so
     * at most one pending extent per segment stays in the map.
     */
    private void addFreedPage(Segment segment, long id) {
        Segment.Extent oldExtent = freeSegmentExtents.get(segment);
        if (oldExtent != null) {
            Segment.Extent modExtent = oldExtent.mergeFreePage(id);
            if (modExtent != null) {
                freeSegmentExtents.put(segment, modExtent);
                return;

            }
            segment.freeExtent(this, oldExtent);
        }

        Segment.Extent newExtent = new Segment.Extent(id, 1);
        freeSegmentExtents.put(segment, newExtent);
    }

    /**
     * Returns the page as it was at oldestLSN. A page whose LSN is below oldestLSN is returned as
     * is. Otherwise a copy with LSN 0 is made and the log is walked backwards through each
     * record's previous-page LSN, undoing into the copy every record that isRedoNeeded selects,
     * until an LSN below oldestLSN is reached. The caller gets the copy and the cached page is
     * left unchanged; checkpoint must be set, because isRedoNeeded reads it.
     */
    CachedPage getPageWithRedo(long pageid) {
        CachedPage pageImpl = getBufferPool().readPage(server, pageid);
        if (getServer().isReadOnly()) {
            return pageImpl;
        }

        byte[] data = pageImpl.getData();
        // Lets the index code handle a freed page before its LSN is read.
        BTreeIndex.maybeFreePage(this, data, pageid);
        long lsn = BTreeIndex.getPageLsn(data);
        if (lsn < oldestLSN) {
            return pageImpl;
        }
        CachedPage copy = getBufferPool().copyPage(pageid, pageImpl, null);
        copy.writeLsn(0L);
        data = copy.getData();
        do {
            byte[] log = getLogWriter().readRecord(lsn);
            if (isRedoNeeded(lsn, log)) {
                LogRecord2.undo(lsn, log, data);
            }
            lsn = IndexKeyRecord.getPrevPageLSN(log);
        } while (lsn >= oldestLSN);
        return copy;
    }

    /**
     * Builds the snapshot view for read-only mode in two passes. Under a read latch the first pass
     * follows the page's LSN chain without touching data; it returns the cached page as soon as a
     * record is older than oldestLSN or needs no redo, and copies the page only when the chain
     * reaches -1. After the latch is released, the second pass feeds the copy's data to
     * LogRecord2.getLsn from the last record read, writes each returned LSN into the copy, and
     * stops below oldestLSN or when redo is no longer needed.
     */
    private CachedPage getReadOnlyPage(long pageid) {
        assert (getReadOnlyMode());
        LatchTable.Latch latch = server.getLatchTable().acquireRead(pageid);
        byte[] log;
        CachedPage copy;

        try {
            CachedPage pageImpl = getBufferPool().readPage(server, pageid);
            if (getServer().isReadOnly()) {
                return pageImpl;
            }
            long pageLSN = pageImpl.getLsn();

            do {
                if (pageLSN < oldestLSN) {
                    return pageImpl;
                }
                log = getLogWriter().readRecord(pageLSN);
                if (!isRedoNeeded(pageLSN, log)) {
                    return pageImpl;
                }
                pageLSN = LogRecord2.getLsn(log, null);
                if (pageLSN == 0L) {
                    // An LSN of zero is allowed only for sessions named "debug"; the cached page
                    // is then returned.
                    assert "debug".equals(getSessionName()) : "pageid: " + pageid + "oldestUndoLSN: " + oldestLSN;
                    return pageImpl;
                }
            } while (pageLSN != -1L);
            copy = getBufferPool().copyPage(pageid, pageImpl, null);
        } finally {
            // The latch covers reading and copying the cached page; the second pass below works
            // only on the private copy.
            latch.release();
        }
        long pageLSN;
        do {
            pageLSN = LogRecord2.getLsn(log, copy.getData());
            if (pageLSN == 0L) {
                assert "debug".equals(getSessionName());
                return copy;
            }
            copy.writeLsn(pageLSN);
            if (pageLSN < oldestLSN) {
                return copy;
            }
            log = getLogWriter().readRecord(pageLSN);
        } while (isRedoNeeded(pageLSN, log));
        return copy;
    }

    /**
     * A record counts only if it was written after the checkpoint's last LSN or by a transaction
     * the checkpoint lists. For example, with a checkpoint last LSN of 5000, a record at 4800 from
     * a transaction not in the checkpoint returns false, while the same record from a listed
     * transaction, or any record at 5200, returns true.
     */
    private boolean isRedoNeeded(long pageLSN, byte[] log) {
        if (pageLSN < checkpoint.getLastLsn() && !checkpoint.containsTransaction(LogRecord2.getTransactionId(log))) {
            return false;
        }

        return true;
    }

    @Override
    CachedPage findReadOnlyPageImpl(long pageid, int lockType) {
        checkSegmentAccess(pageid);
        CachedPage p;
        if (server.isReadOnly()
            || getReadOnlyMode() && isSegmentReadOnly(pageid)) {
            p = getBufferPool().readPage(server, pageid);
        } else if (getReadOnlyMode()) {
            p = getReadOnlyPage(pageid);
        } else {
            p = getBufferPool().readPage(server, pageid);
            long ownerId = Page.getOwnerId(p.getData());
            if (lock(ownerId, lockType)) {
                p = getBufferPool().readPage(server, pageid);
            }
        }
        return p;
    }

    /**
     * Pages of RAM segments skip every check. In read-only mode a segment that appears among the
     * detach-point ids captured at begin fails with 9121; otherwise the segment's accessibility
     * check runs, with the binding check forced off for temporary segments.
     */
    private void checkSegmentAccess(long pageid) {
        if (!isRamSegmentPage(pageid)) {
            Segment segment = server.getDataFile(pageid).getSegment();
            if (getReadOnlyMode() && getReadOnlyLockMap().containsValue(segment.getId())) {
                throw new MinetraException(9121,
                        "Cannot access a segment which is currently being detached by another transaction");
            }
            boolean bindCheck = checkBinding;
            //temporary segments skip the binding check
            if (segment.isTemporary()) {
                bindCheck = false;
            }
            segment.checkAccessible(bindCheck, checkUnbound);
        }
    }

    /**
     * False for RAM segment pages and for any state other than READ_ONLY.
     */
    private boolean isSegmentReadOnly(long pageid) {
        boolean result = false;
        if (!isRamSegmentPage(pageid)) {
            Segment segment = server.getDataFile(pageid).getSegment();
            if (segment.getState() == MinetraSegmentIf.SegmentState.READ_ONLY) {
                result = true;
            }
        }
        return result;
    }

    @Override
    void flushWritablePage(CachedPage pageImpl, boolean updated) {
        long pageid = pageImpl.getPageId();
        byte[] data = pageImpl.getData();

        int type = Page.readPageType(data);
        boolean temporaryPage = (type == 1);

        boolean hasUndoRecord;
        if (temporaryPage) {
            hasUndoRecord = false;
        } else {
            getBufferPool().beginFlush(this, pageImpl, 0L);
            LoggingOptions options = pageImpl.getLoggingOption();

            if (options == LoggingOptions.NO_LOGGING) {
                hasUndoRecord = false;
                String segmId = getSegmentRef(pageid).getId();
                if (isNoLogSegment(segmId)) {
                    pageImpl.updateLsn(getUseLSN());
                }
            } else {
                if (updated) {
                    CachedPage oldpage = getBufferPool().readPage(server, pageid);
                    long lsn = logPageDiff(pageid, data, oldpage.getData());
                    pageImpl.updateLsn(lsn);
                } else if (options == LoggingOptions.FULL_LOGGING) {
                    long lsn = logNewPageRecord(pageid, data);
                    pageImpl.updateLsn(lsn);
                } else {
                    throw new MinetraException(2, "options: " + options);
                }


                hasUndoRecord = updated;
            }
        }

        getBufferPool().writePage(this, pageid, pageImpl, hasUndoRecord);
        // A new non-temporary page written here must still be in the owner cache from
        // allocateFreePage, and is removed now; the assertion catches a page written twice this
        // way or never registered.
        if (!updated && !temporaryPage) {
            OwnerCache ownerCache = server.getMetrics();
            boolean removed = ownerCache.remove(pageid);
            assert removed : "pageid = " + pageid + " ownerCache = " + ownerCache;
        }
    }

    @Override
    public LocalSegment getSegmentRef(long pageid) {
        Segment segment = server.getDataFile(pageid).getSegment();
        return new LocalSegment(segment, this);
    }

    /**
     * Returns null for a null reference; otherwise finds the database through the segment that
     * holds the database's page.
     */
    private KernelDatabase getDatabaseRecord(Database dbRef) {
        if (dbRef == null) {
            return null;
        }
        long dbPage = dbRef.getPageid();
        SegmentFile datafile = server.getDataFile(dbPage);
        Segment segment = datafile.getSegment();
        KernelDatabase db = segment.getDatabase();
        return db;
    }

    @Override
    public LocalSegment getSegmentRef(Database database, String id, boolean useDefault) {
        KernelDatabase db = getDatabaseRecord(database);
        Segment segment = db.getSegment(id);
        if (segment == null) {
            if (!useDefault) {
                throw new MinetraException(7007, id);
            }
            segment = db.getDefaultSegment();
        }
        return new LocalSegment(segment, this);
    }

    @Override
    AbstractDataFile getDatafileRef(long pageid) {
        SegmentFile file = server.getDataFile(pageid);
        return new FileHandle(file, this);
    }

    @Override
    IterableIterator<LocalSegment> getSegments(Database database) {
        KernelDatabase db = getDatabaseRecord(database);
        Collection<Segment> segments;
        synchronized (server.getStructureLock()) {
            segments = db.getSegments();
        }
        final Iterator<Segment> iterator = segments.iterator();

        return new AbstractIterableIterator<LocalSegment>() {

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public LocalSegment next() {
                return new LocalSegment(iterator.next(), KernelSession.this);
            }
        };
    }


    /**
     * Returns null when the segment has no header page yet (page id 0); the segment object sits in
     * slot 0 of that page.
     */
    public SegmentObject getSegmentObjectRef(SegmentBase segment) {
        long pageid = segment.getSegment().readHeaderPageId(this);
        if (pageid == 0L) {
            return null;
        }
        Page page = getPage(pageid);
        return new SegmentObject(page, 0);
    }


    @Override
    public long getSegmentLIListId(SegmentBase segment) {
        SegmentObject segmentObjectRef = getSegmentObjectRef(segment);
        return segmentObjectRef.getFirstLong();
    }


    Collection<LocalSegment> getNonTemporarySegments(Database database) {
        Collection<LocalSegment> segments = Lists.newArrayList();
        for (LocalSegment segmRef : getSegments(database)) {
            if (!segmRef.isTemporary()) {
                segments.add(segmRef);
            }
        }
        return segments;
    }

    @Override
    Collection<String> getAllLibraries(Database database, String nodeName) {
        KernelDatabase db = getDatabaseRecord(database);
        String dbName = db.getName();
        Collection<Segment> segments;
        synchronized (server.getStructureLock()) {
            segments = db.getSegments();
        }
        Collection<String> libPaths = Sets.newHashSet();
        for (Segment segment : segments) {
            if (!segment.getDatabase().getName().equals(dbName)) {
                continue;
            }
            if (segment.getUsage() != MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT) {
                continue;
            }
            if (segment.getBindingNodes().contains(nodeName) && segment.getLibraryPath() != null
                && !segment.getLibraryPath().isEmpty()) {
                libPaths.add(segment.getLibraryPath());
            }
        }
        return libPaths;

    }


    @Override
    String getDatabaseName(Database database) {
        KernelDatabase db = getDatabaseRecord(database);
        return db.getName();
    }

    @Override
    void renameDatabase(Database database, String newDatabaseName) {
        KernelDatabase db = getDatabaseRecord(database);
        db.renameDatabase(newDatabaseName, false);
    }

    @Override
    String getAddressForNode(String nodeName, boolean ssl) {
        return getServer().getAddressForNode(nodeName, ssl);
    }

    public long getOldestLSN() {
        return oldestLSN;
    }

    @Override
    public long getNextLSN(String nodeName) {
        return server.getNextLSN(nodeName);
    }

    public long getNextLSN() {
        return getLogWriter().getNextLSN();
    }

    public long getLastLSN() {
        return lastLSN;
    }

    /**
     * Notes that a log record with the given LSN has been written in this session.
     *
     * @param lsn the LSN of the last log record
     */
    private void setLastLSN(long lsn) {
        lastLSN = lsn;
    }

    /**
     * doBegin acquires use of this database and endTransaction releases it, so changing it while a
     * transaction is open would release a different database than the one acquired.
     */
    void setCurrentDatabase(KernelDatabase db) {
        currentDatabase = db;
    }

    @Override
    void doBegin() {
        filesToDelete.clear();
        segmentInfoGeneration = -1;
        if (currentDatabase != null) {
            currentDatabase.acquireUse();
        }
        lastLSN = 0L;

        if (server.isReadOnly()) {
            setTransactionId(1L);
        } else {
            if (getReadOnlyMode()) {
                //critical section, no update transactions allowed
                //set checkpoint and pin oldestlsn
                server.getDetachLock().lock();
                try {
                    server.awaitDetachDone();
                    //put all detached databases in the read only lockmap
                    readOnlyLockMap.clear();
                    for (long key : server.getDetachPoints().keySet()) {
                        readOnlyLockMap.putAll(key, server.getDetachPoints().get(key));
                    }
                    synchronized (getTransactionManager()) {
                        checkpoint = getTransactionManager().createCheckpointInfo();
                        oldestLSN = checkpoint.getMinLsn();
                        getTransactionManager().registerSession(this, true, -1);
                    }
                } finally {
                    server.getDetachLock().unlock();
                }
            } else {
                //update session, assign oldestLSN
                oldestLSN = getLogWriter().getNextLSN();
                getTransactionManager().registerSession(this, true, -1);
            }
            if (currentDatabase != null) {
                //mark the files of unusable segments
                for (Segment segment : currentDatabase.getSegments()) {
                    // Files of segments that are not usable are flagged by file id in
                    // unusableSegmentFiles for this transaction.
                    if (!segment.isUsable()) {
                        for (SegmentFile datafile : segment.getDataFiles()) {
                            unusableSegmentFiles.set(datafile.getFileId());
                        }
                    }
                }
            }
        }
    }

    /**
     * Pending extents are handed back before the commit record is written, matching the rule
     * stated in doXaPrepare for prepare records. A transaction with lastLSN 0 writes no commit
     * record and counts as not weakly committed. Commit option 2 flushes the log up to the commit
     * and raises the high-water LSN; option 1 only flushes the buffer if it has passed the commit;
     * any other value leaves the flush to later, and options other than 2 are reported as weak
     * when unregistering.
     */
    private void endTransaction(boolean committed, int commitOption) {
        closeAndRemoveAllParallelResults();
        repairTools.clear();
        flushFreePages();

        boolean weaklyCommitted;
        if (lastLSN == 0L) {
            weaklyCommitted = false;
        } else {
            long nextLSN = CommitRecord.logCommit(this, committed);
            if (commitOption == 2) {
                getLogWriter().flushUpTo(nextLSN);
                getLogWriter().updateHighWaterLSN(nextLSN);
                weaklyCommitted = false;
            } else {
                if (commitOption == 1) {
                    getLogWriter().flushBufferIfBeyond(nextLSN);
                }
                weaklyCommitted = true;
            }
        }
        if (!server.isReadOnly()) {
            finishWeakCommit(weaklyCommitted);
        }

        // Resetting LSNs and the transaction id here is what lets the same session begin again.
        setLastLSN(0L);
        oldestLSN = 0L;
        setTransactionId(0L);
        if (currentDatabase != null) {
            currentDatabase.releaseUse();
        }
    }

    public void finishWeakCommit(boolean weakly) {
        getTransactionManager().unregisterSession(this, weakly);
    }

    @Override
    void doCheckpoint(boolean downgradeLocks, int commitOption) {
        endTransaction(true, commitOption);
        detachedSegments = null;
        if (downgradeLocks && !server.isReadOnly()) {
            getLockManager().downgradeLocks(this);
        }
        endExternalIndexes(MinetraExternalIndexTransactionalIf.EndOperationType.CHECKPOINT);
        server.incrementCheckpoints();
        begin();
    }

    @Override
    void doCleanupTransaction(boolean commit, int commitOption) {
        if (!server.isReadOnly()) {
            getLockManager().beforeRelease(this);
        }
        if (getXaOption() && xaTimeoutTask != null) {
            xaTimeoutTask.cancel(false);
        }
        long id = getTransactionId();
        endTransaction(commit, commitOption);
        checkpoint = null;
        setPrepareLSN(0L);
        setXaOption(false);
        if (!commit && detachedSegments != null) {
            server.writeBootstrap(false);
            for (Pair<Segment, Boolean> segmentPair : detachedSegments) {
                if (isSegmentStateChange(segmentPair.first)) {
                    segmentPair.first.detach(segmentPair.second.booleanValue(), false);
                }
            }
        }
        detachedSegments = null;
        modifiedSegmentStates = null;
        if (!server.isReadOnly()) {
            getLockManager().releaseLocks(this, id);
        }
        MinetraExternalIndexTransactionalIf.EndOperationType type = commit
            ? MinetraExternalIndexTransactionalIf.EndOperationType.COMMIT
            : MinetraExternalIndexTransactionalIf.EndOperationType.ROLLBACK;
        endExternalIndexes(type);

        deleteLuceneSegmentsOnCommit(commit, true);

        if (commit) {
            server.incrementCommits();
        } else {
            server.incrementRollbacks();
        }
        clearCachedConsistencyCheckers();

        deleteFilesOnCommit(commit);
        clearNoLogSegments();
        clearRecovering();
    }

    /**
     * Returns true unless a recorded earlier state makes the change insignificant: the same state,
     * a move between READ_ONLY and READ_WRITE, or a move between DETACH_POINT and DETACHED. For
     * example, READ_WRITE to DETACHED is a change, READ_ONLY to READ_WRITE is not, and a segment
     * with no recorded state always counts as changed.
     */
    private boolean isSegmentStateChange(Segment segment) {
        if (modifiedSegmentStates != null) {
            MinetraSegmentIf.SegmentState currentSegmentState = segment.getState();
            MinetraSegmentIf.SegmentState previousSegmentState = modifiedSegmentStates.get(segment.getId());
            // If was not modified, for example a test or a search operation is done on a bound segment,
            // do not change the state.
            if (previousSegmentState != null) {
                if (currentSegmentState == previousSegmentState) {
                    return false;
                }
                if ((currentSegmentState == MinetraSegmentIf.SegmentState.READ_ONLY
                    || currentSegmentState == MinetraSegmentIf.SegmentState.READ_WRITE)
                    &&
                    (previousSegmentState == MinetraSegmentIf.SegmentState.READ_ONLY
                        || previousSegmentState == MinetraSegmentIf.SegmentState.READ_WRITE)) {
                    return false;
                }
                if ((currentSegmentState == MinetraSegmentIf.SegmentState.DETACH_POINT
                    || currentSegmentState == MinetraSegmentIf.SegmentState.DETACHED)
                    &&
                    (previousSegmentState == MinetraSegmentIf.SegmentState.DETACH_POINT
                        || previousSegmentState == MinetraSegmentIf.SegmentState.DETACHED)) {
                    return false;
                }
            }
        }
        return true;
    }

    private void deleteLuceneSegmentsOnCommit(boolean commit, boolean inTransaction) {
        // The ids are copied before the pending list is cleared; on rollback the copy is simply
        // discarded.
        Collection<String> ids = Lists.newArrayList(getLuceneDeleteSegments());
        clearLuceneDeleteSegments();
        if (commit && !ids.isEmpty()) {
            deleteLuceneSegments(ids, inTransaction);
        }
    }

    /**
     * Flush all pages freed since the last commit and release all reserved pages of available extents
     * back to the segments.
     */
    private void flushFreePages() {
        releaseSegmentExtents(freeExtents);
        releaseObjectExtents(freeObjectExtents);
        releaseSegmentExtents(freeSegmentExtents);
    }

    /**
     * Frees each pending extent except those of temporary segments, then empties the map either
     * way.
     */
    private void releaseSegmentExtents(Map<Segment, Segment.Extent> freePages) {
        for (Map.Entry<Segment, Segment.Extent> entry : freePages.entrySet()) {
            Segment segment = entry.getKey();
            if (!segment.isTemporary()) {
                Segment.Extent extent = entry.getValue();
                segment.freeExtent(this, extent);
            }
        }
        freePages.clear();
    }

    /**
     * Entries whose extent is null were used up and only carry the next size, so nothing is freed
     * for them.
     */
    private void releaseObjectExtents(Map<Long, Pair<Segment.Extent, Integer>> freePages) {
        for (Map.Entry<Long, Pair<Segment.Extent, Integer>> entry : freePages.entrySet()) {
            long pageid = StoredObject.getPageidFromPS(entry.getKey());
            Segment segment = getSegmentRef(pageid).getSegment();
            if (!segment.isTemporary()) {
                Segment.Extent extent = entry.getValue().first;
                if (extent != null) {
                    segment.freeExtent(this, extent);
                }
            }
        }
        freePages.clear();
    }

    void park() {
        // Requires the joined thread. The loop re-checks the flag because LockSupport.park can
        // return without an unpark; only unparkSession ends the wait.
        checkJoined();
        while (!unparked) {
            LockSupport.park();
        }
    }

    /**
     * Waits at most for the given time for an unparking or a timeout.
     *
     * @param millis the time to wait in milliseconds
     * @return the remaining time to wait, zero or less after a timeout
     */
    long parkWithTimeout(long millis) {
        // Example: with 500 ms, a wake-up after 200 ms without the flag set leaves m at 300 and
        // the thread parks again until the same deadline.
        checkJoined();
        long m = millis;
        long deadline = System.currentTimeMillis() + m;
        while (!unparked && m > 0) {
            LockSupport.parkUntil(deadline);
            m = deadline - System.currentTimeMillis();
        }
        return m;
    }

    /**
     * The flag is set before the thread is unparked, so a waiter that checks the flag afterwards
     * sees it even if the unpark came first.
     */
    void unparkSession() {
        unparked = true;
        LockSupport.unpark(getJoinedThread());
    }

    void resetParkState() {
        // Must run before each wait: it clears the flag from the previous wake-up and throws right
        // away if an interrupt is pending.
        checkJoined();
        unparked = false;
        if (interruptCount.get() > 0) {
            throwInterrupt();
        }
    }


    @Override
    void doAuthenticate(String userName, String password, String databaseName, boolean prechecked) {
        server.authenticate(userName, password, databaseName, this, prechecked);
    }

    @Override
    String doJaasConnect(String databaseName, CallbackHandler callbackHandler) {
        Configuration configuration = server.getJavaConfiguration();
        String entry = server.getJavaConfigurationEntry();
        Subject subject = new Subject();
        MinetraDatabasePrincipal principal = new MinetraDatabasePrincipal(databaseName);
        subject.getPrincipals().add(principal);
        subject.getPublicCredentials().add(this);

        try {
            LoginContext context = new LoginContext(entry, subject, callbackHandler, configuration);
            context.login();
        } catch (LoginException le) {
            throw new MinetraException(304, le);
        }

        MinetraNameHandlerIf handler = server.getNameHandler();
        if (handler == null) {
            throw new MinetraException(100, "JAAS not enabled on this server");
        }

        String userName = handler.getUserName(subject);
        Set<String> groupNames = handler.getGroupNames(subject);

        KernelDatabase db = server.findDatabaseOrFail(databaseName);

        long databasePage = db.getDatabasePage();
        KernelSession session = server.createSession();
        session.setSessionName("JAAS login");
        session.setCurrentDatabaseAndUser(databasePage, 0, null);
        boolean deadlock;
        do {
            deadlock = false;
            session.begin();
            try {
                Database dbRef = session.getDatabaseInternal();
                UserList userlist = dbRef.getUserListImpl();
                MinetraUserIf user = userlist.getUser(userName);
                if (user == null) {
                    user = userlist.addUser(userName, "JAASuser");
                }
                if (groupNames != null) {
                    Set<String> desired = new LinkedHashSet<String>(groupNames);
                    for (Iterator<? extends MinetraGroupIf> groups = user.groups(); groups.hasNext(); ) {
                        MinetraGroupIf group = groups.next();
                        if (!desired.remove(group.getName())) {
                            groups.remove();
                        }
                    }
                    if (!desired.isEmpty()) {
                        GroupList grouplist = dbRef.getGroupListImpl();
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
                // Rolls back whenever commit was not reached, whether because of a deadlock or any
                // other exception.
                if (session.isOpen()) {
                    session.rollback();
                }
            }
        } while (deadlock);

        server.authenticate(userName, "", databaseName, this, true);
        return userName;
    }

    @Override
    public boolean lock(long id, int lockType) {
        switch (lockType) {
            case 0:
                if (server.isReadOnly()) {
                    return false;
                }
                break;
            case 1:
            case 2:
                server.checkNotReadOnly();
                checkPageBinding(id, checkBinding);
                break;
            default:
                throw new MinetraException(100, "Lock mode = " + lockType);
        }
        return getLockManager().lock(this, id, lockType, waitOption);
    }

    private void checkPageBinding(long pageid, boolean checkBinding) {
        // Writability is not checked when the session has skipWritableCheck set or the page lies
        // in a RAM segment.
        if (skipWritableCheck || isRamSegmentPage(pageid)) {
            return;
        }
        Segment segment = server.getDataFile(pageid).getSegment();
        segment.checkWritable(checkBinding);
    }

    public void releaseTransactionLocks() {
        getLockManager().releaseLocks(this, getTransactionId());
    }

    /**
     * Stamps this session's transaction id into a prepared record, writes it and makes it the head
     * of the undo chain; a transaction must be open, since id 0 is asserted against.
     */
    public long redoRecord0(byte[] record, int length) {
        long transId = getTransactionId();
        assert transId != 0L;
        LogRecord2.setTransactionId(record, transId);
        long lsn = getLogWriter().writeRecord(record, length);
        setLastLSN(lsn);
        return lsn;
    }


    /**
     * Builds a full-page record in the shared buffer, chained to the previous record through
     * lastLSN; runs of zero bytes in the page are encoded compactly.
     */
    private long logNewPageRecord(long pageid, byte[] newdata) {
        byte[] record = recordBuffer;
        LogRecord2.setPrevLSN(record, lastLSN);
        PageLogRecord.setPageId(record, pageid);
        int length = ZeroRunLogRecord.encodeZeroRuns(record, newdata);
        return PageLogRecord.logPageUpdate(record, length, this, pageid);
    }

    /**
     * Same as logNewPageRecord but records only the differences between the new page and the
     * buffer pool's current copy.
     */
    private long logPageDiff(long pageid, byte[] newdata, byte[] olddata) {
        byte[] record = recordBuffer;
        LogRecord2.setPrevLSN(record, lastLSN);
        PageLogRecord.setPageId(record, pageid);
        int length = PageUpdateLog.logPageUpdate(record, newdata, olddata);
        return PageLogRecord.logPageUpdate(record, length, this, pageid);
    }

    /**
     * Sizes up to the shared buffer's length get the shared buffer, so the caller must finish with
     * it before this session logs again; larger sizes get a new array.
     */
    public byte[] getRecordBuffer(int size) {
        if (size <= recordBuffer.length) {
            return recordBuffer;
        } else {
            return new byte[size];
        }
    }

    @Override
    void rollbackAllUpdates(boolean forceRecovery) {
        freeExtents.clear();
        freeObjectExtents.clear();
        freeSegmentExtents.clear();

        long undoLSN = lastLSN;
        while (undoLSN != 0L) {
            byte[] record = getLogWriter().readRecord(undoLSN);
            long id = LogRecord2.getTransactionId(record);
            if (id != getTransactionId()) {
                throw new MinetraException(2, "Log record " +
                    Long.toHexString(undoLSN) + " has transaction id " + id + " expected " + getTransactionId());
            }

            if (LogRecord2.getRecordType(record) == 5) {
                break;
            }
            long prevLSN = LogRecord2.getPrevLSN(record);

            try {
                LogRecord2.redo(this, record, undoLSN, prevLSN, forceRecovery);
            } catch (Exception e) {
                throw new MinetraException(2, e, "Corrupt log record at lsn " + Long.toHexString(undoLSN));
            }
            undoLSN = prevLSN;
        }
    }

    @Override
    int doXaPrepare(Xid xid) {
        this.xid = xid;
        //all page allocations must be flushed before the xa prepare record is written
        flushFreePages();
        if (lastLSN == 0L) {
            return XAResource.XA_RDONLY;
        }
        long lsn = XaPrepareLog.writePrepare(this, xid);
        setPrepareLSN(lsn);
        getLogWriter().flushUpTo(lsn);
        return XAResource.XA_OK;
    }

    @Override
    public void setXaOption(boolean option) {
        // Requires the calling thread to be joined to the session.
        checkJoined();
        this.xaOption = option;
    }

    @Override
    public boolean getXaOption() {
        return xaOption;
    }

    public void setPrepareLSN(long lsn) {
        prepareLSN = lsn;
    }

    long getPrepareLSN() {
        return prepareLSN;
    }

    Xid getXid() {
        return xid;
    }

    public void setXid(Xid xid) {
        this.xid = xid;
    }

    @Override
    public void setWaitInPreparedStateTimeout(long timeout) {
        waitInPreparedTimeout = timeout;
    }

    @Override
    public long getWaitInPreparedStateTimeout() {
        return waitInPreparedTimeout;
    }

    /**
     * Cancelled without interrupting in doCleanupTransaction while the XA option is set.
     */
    void setXaTimeoutTask(ScheduledFuture<?> task) {
        xaTimeoutTask = task;
    }

    /**
     * lastLSN follows the record being replayed; any failure is wrapped with the record's LSN in
     * hex.
     */
    boolean redoRecord(long lsn, byte[] record, boolean forceRecovery, MinetraFederationFactoryIf.PathMapper mapper) {
        setLastLSN(lsn);
        try {
            return LogRecord2.redoIfNeeded(this, record, lsn, forceRecovery, mapper);
        } catch (Exception e) {
            throw new MinetraException(2, e, "Recovery redo error at lsn " + Long.toHexString(lsn));
        }
    }

    private SegmentBase createSegmentWithOptions(String nodeName, Database database, String segmentId, String path, long maxSize,
                                                     boolean temporary, int segmType, boolean forceCreateOnPrimary) {
        server.checkNotReadOnly();
        server.checkNotReplicating();
        checkInTransaction();
        KernelDatabase db = getDatabaseRecord(database);
        Segment segment = db.createSegment(nodeName, this, segmentId, path, maxSize, temporary, false, segmType, forceCreateOnPrimary);
        SegmentBase segmentRef = new LocalSegment(segment, this);
        return segmentRef;
    }

    @Override
    SegmentBase createSegment(String nodeName, Database database, String segmentId, String path, long maxSize, int segmType, boolean forceCreateOnPrimary) {
        return createSegmentWithOptions(nodeName, database, segmentId, path, maxSize, false, segmType, forceCreateOnPrimary);
    }

    @Override
    void createSegmentInternalStructures(SegmentBase segment, boolean liSegm) {
        KernelSession session2 = server.createSession();
        session2.setSessionName("segment");
        session2.setCurrentDatabaseAndUser(getDatabasePage(), 0, null);
        session2.begin();
        try {
            String segId = segment.getId();
            session2.setAllocationExtentSize(segId, 1);
            SegmentBase segment2 = session2.getSegmentRef(segment.getSegment().getSuperPageId());
            SegmentObject.createSegmentObject(segment2, liSegm);
            session2.setAllocationExtentSize(segId, 8);
            session2.commit();
            getServer().writeBootstrap(false);
        } finally {
            if (session2.isOpen()) {
                session2.rollback();
            }
        }
    }

    @Override
    SegmentBase createTemporaryDataSegment(Database database, String segmentId, String path, long maxSize) {
        return createSegmentWithOptions("primary", database, segmentId, path, maxSize, true, 1, false);
    }

    void printSessionInfo(PrintWriter pw, Session printSession) {
        pw.println("Session " + getSessionName());
        Receiver receiver = getReceiver();
        if (receiver != null) {
            receiver.printSessionInformation(pw);
        }
        pw.println("Connected as " + getCurrentUserName() + " to " + getCurrentDatabaseName());
        Thread joinedThread = getJoinedThread();
        pw.println(joinedThread == null ? "Not joined by a thread" : "Joined by thread " + joinedThread);
        pw.println("Transaction id = " + getTransactionId());
        boolean romode = getReadOnlyMode();
        if (romode) {
            pw.println("read only mode (no locks)");
        } else {
            // Lock details are printed only for update sessions, since read-only mode takes no
            // locks.
            PageLockManager.printLock(this, pw, printSession, getBufferPool());
        }
    }


    @Override
    void doCloneSessionFrom(Session sourceSession) {
        KernelSession source = (KernelSession) sourceSession;
        if (source.xaOption) {
            throw new MinetraException(2, "The clone operation is not allowed for XA transactions");
        }
        setReadOnlyModeInternal(source.getReadOnlyMode());
        waitOption = source.waitOption;
        currentDatabase = source.currentDatabase;
        sessionName = source.sessionName;
        if (source.isOpen()) {
            if (currentDatabase != null) {
                currentDatabase.acquireUse();
            }
            if (!server.isReadOnly()) {
                checkpoint = source.checkpoint;
                oldestLSN = source.oldestLSN;
                getTransactionManager().registerSession(this, true, getReadOnlyMode() ? source.segmentInfoGeneration : -1);
            }
        }
    }

    @Override
    public AbstractFederation getFederation() {
        checkSuperUser();
        return new SuperUserSession(this);
    }

    @Override
    public int getWaitOption() {
        return waitOption;
    }

    @Override
    public void setWaitOption(int option) {
        checkJoined();
        waitOption = option;
    }

    @Override
    boolean doSetReadOnlyMode(boolean mode) {
        if (!mode && !server.isReplicating()) {
            return false;
        }
        return true;
    }


    @Override
    public void terminate() {
        checkNotInTransaction();
        server = null;
    }

    @Override
    void interruptLockWait() {
        getLockManager().interrupt(this);
        interruptCount.incrementAndGet();
        unparkSession();
    }

    /**
     * The time stamp is the log's high-water LSN, so waitForTimeStamp waits until the server
     * reaches that LSN.
     */
    @Override
    public MinetraSessionIf.TimeStamp getUpdateTimeStamp() {
        long lsn = getLogWriter().getHighWaterLSN();
        return new TimeStampImpl(lsn);
    }

    @Override
    public MinetraSessionIf.TimeStamp getUpdateTimeStamp(String nodeName) {
        // Only "primary" has a time stamp here; any other node name returns null.
        if (nodeName.equals("primary")) {
            return getUpdateTimeStamp();
        } else {
            return null;
        }
    }

    @Override
    public boolean waitForTimeStamp(MinetraSessionIf.TimeStamp timeStamp, long timeout) {
        TimeStampImpl ts = (TimeStampImpl) timeStamp;
        long lsn = ts.longValue();
        return server.waitForLSN(lsn, timeout);
    }

    @Override
    public boolean waitForTimeStamp(String nodeName, MinetraSessionIf.TimeStamp timeStamp, long timeout) {
        // Names other than "primary" do not wait and report success at once.
        if (nodeName.equals("primary")) {
            return waitForTimeStamp(timeStamp, timeout);
        } else {
            return true;
        }
    }

    @Override
    public long createExternalIndexStructures(SegmentBase segment, ExternalIndex.ExternalStructureType type, MinetraExternalIndexConfigurationIf config, UUID uuid) {
        checkWritable();
        if (type == ExternalIndex.ExternalStructureType.BLACK_LIST) {
            return BlackListStore.create(segment);
        } else if (type == ExternalIndex.ExternalStructureType.INFO_RECORD) {
            return ExternalIndexInfoRecord.create(segment);
        } else if (type == ExternalIndex.ExternalStructureType.LUCENE_INDEXES_LIST) {
            return ExternalIndexRegistry.createRootIndex(segment);
        } else if (type == ExternalIndex.ExternalStructureType.CONFIG_DOC) {
            DomDocument doc = SubPathXmlConfiguration.toConfigDocument(segment, config);
            return doc.getPageAndSlot();
        } else {
            return CompressionMap.create(segment, uuid);
        }
    }

    @Override
    public List<Pair<String, String>> externalIndexCreateStorageLayout(SegmentBase segment, String liName, String tempFilesPath, List<String> paths, int useFinalIndexesNum) {
        // An existing temp path must be a directory and a missing one must be created, otherwise
        // 2006.
        if (tempFilesPath != null) {
            File file = new File(tempFilesPath);
            if (file.exists()) {
                if (!file.isDirectory()) {
                    throw new MinetraException(2006, "path: " + tempFilesPath + " is not a directory");
                }
            } else if (!file.mkdirs()) {
                throw new MinetraException(2006, "could not create temp directory: " + tempFilesPath);
            }
        }
        int finalIndexNum = useFinalIndexesNum == -1 ? getDefaultFinalIndexes() : useFinalIndexesNum;

        int totalSegmentNum = finalIndexNum * 2 + 1;

        List<Pair<String, String>> result = Lists.newArrayList();

        Queue<String> pathsQueue = paths != null ? new LinkedList<String>(paths) : null;

        String masterPath = pathsQueue != null ? pathsQueue.poll() : null;

        String additionalStructuresSegmId = buildSegmentId(liName, "master");
        result.add(new Pair<String, String>(additionalStructuresSegmId, masterPath));

        for (int i = 1; i < totalSegmentNum; i++) {
            String subIndexPath = paths != null ? pathsQueue.poll() : null;
            if (subIndexPath == null) {
                subIndexPath = masterPath;
            }
            String id = buildSegmentId(liName, "luceneblobs-" + i);
            result.add(new Pair<String, String>(id, subIndexPath));
        }
        return result;
    }

    private int getDefaultFinalIndexes() {
        return getServer().getIoManager().getFinalIndexesNum();
    }

    /**
     * Builds the id of a segment that belongs to the given external index.
     */
    private String buildSegmentId(String liName, String suffix) {
        return liName + "-" + suffix;
    }

    @Override
    public long createConcurrentIndex(SegmentBase segmentRef, int valuesize, int options, boolean lockData) {
        checkWritable();
        Segment segment = segmentRef.getSegment();
        return BTreeIndex.createIndex(this, segment, valuesize, options, lockData);
    }

    @Override
    public AbstractIndex getConcurrentIndex(long rootpage, boolean lockData) {
        return new BTreeIndex(this, rootpage, lockData);
    }

    @Override
    public long[] createConcurrentNamebase(SegmentBase segmentRef) {
        checkWritable();
        Segment segment = segmentRef.getSegment();
        return ConcurrentNamebaseImpl.create(this, segment);
    }

    @Override
    public AbstractStringTable getConcurrentNamebase(long rootpage) {
        return new ConcurrentNamebaseImpl(this, rootpage);
    }

    @Override
    public String getSessionName() {
        return sessionName;
    }

    @Override
    public void setSessionName(String name) {
        sessionName = name;
    }

    @Override
    public void checkCleanliness(boolean objectLevel) {
        server.getCacheFlusher().setActive(false);
        server.getCheckpointer().waitForEmptyQueue(server);
        server.getCleaner().suspend();
        server.getCleaner().waitUntilIdle();

        StringBuilder transactionInfo = new StringBuilder();
        if (server.getTransactionManager().describeTransactions(transactionInfo)) {
            throw new MinetraException(2, "Active transaction in cleanliness checker" + transactionInfo.toString());
        }
        DatabaseVerifier checker = new DatabaseVerifier(this);
        begin();
        try {
            checker.verifyPages(objectLevel);
        } finally {
            rollback();
        }
    }


    public void runSegmentCleaner() {
        server.getCheckpointer().waitForEmptyQueue(server);
    }

    @Override
    public void waitForSegmentCleanerEmptyQueue() {
        server.getCheckpointer().waitForEmptyQueue(server);
    }

    @Override
    public void checkUpdate(long pageid) {

    }


    @Override
    public Collection<String> endLuceneIndexesInternal(boolean commit) {
        Collection<String> result = Lists.newArrayList();
        if (commit) {
            commitLuceneIndexes();
        } else {
            rollbackLuceneIndexes();
        }
        return result;
    }

    /**
     * Queued files and folders are deleted recursively only on commit; the queue is emptied in
     * both cases.
     */
    private void deleteFilesOnCommit(boolean commit) {
        if (commit) {
            for (String filePath : filesToDelete) {
                File file = new File(filePath);
                FileUtil.delete(file, true);
            }
        }
        filesToDelete.clear();
    }


    /**
     * Every open index gets end processing and moves to closedIndexes, keeping the first instance
     * per name. At commit or rollback all closed indexes, including those held over from earlier
     * checkpoints, get after-commit processing and the map is emptied; a checkpoint leaves them
     * waiting.
     */
    void endExternalIndexes(MinetraExternalIndexTransactionalIf.EndOperationType type) {
        for (MinetraExternalIndexTransactionalIf luceneIndex : openIndexes.values()) {
            luceneIndex.postEndProcessing(type);
            String liName = luceneIndex.getName();
            if (!closedIndexes.containsKey(liName)) {
                closedIndexes.put(liName, luceneIndex);
            }

        }
        openIndexes.clear();


        if (type != MinetraExternalIndexTransactionalIf.EndOperationType.CHECKPOINT) {
            for (MinetraExternalIndexTransactionalIf luceneIndex : closedIndexes.values()) {
                luceneIndex.postEndProcessingAfterCommitRollback(type);
            }
            closedIndexes.clear();
        }

    }

    private void commitLuceneIndexes() {
        // The first IOException stops the loop with 2006, so indexes later in the map are not
        // committed.
        for (MinetraExternalIndexTransactionalIf luceneIndex : openIndexes.values()) {
            try {
                luceneIndex.commit();
            } catch (IOException e) {
                throw new MinetraException(2006, e, "failed to commit into index: " + luceneIndex.getName());
            }
        }
    }

    private void rollbackLuceneIndexes() {
        for (MinetraExternalIndexTransactionalIf luceneIndex : openIndexes.values()) {
            try {
                luceneIndex.rollback();
            } catch (RuntimeException e) {
                throw new MinetraException(2, e, "failed to rollback index " + luceneIndex.getName());
            }
        }
    }

    /**
     * An offline index fails with 1903 and a missing one with 1902. A FailedIndex is still
     * returned but takes the index offline, so later calls fail with 1903.
     */
    private MinetraExternalIndexIf getCheckedIndex(SegmentBase segment, ExternalIndexDescriptor liCtx) {
        String liName = liCtx.getLiName();
        if (server.isIndexOffline(liName)) {
            throw new MinetraException(1903, liName);
        }
        MinetraExternalIndexIf index = openExternalIndex(liCtx);
        if (index == null) {
            throw new MinetraException(1902, liName);
        }
        if (index instanceof FailedIndex) {
            takeIndexOffline(liName, ((FailedIndex) index).getException());
        }
        return index;
    }

    /**
     * Opens an index at most once per transaction by name. Error 8011 is rethrown as is; any other
     * open failure is logged, stored as a FailedIndex, marked unusable on disk and cached, so
     * later calls in this transaction get the same failed index.
     */
    private MinetraExternalIndexIf openExternalIndex(ExternalIndexDescriptor liCtx) {
        String liName = liCtx.getLiName();
        MinetraExternalIndexTransactionalIf transactionIndex = openIndexes.get(liName);
        if (transactionIndex != null) {
            return transactionIndex;
        }
        try {
            LuceneIndex2 externalIndex = getLuceneManager().openIndex(liCtx, this);
            transactionIndex = TransactionalIndex.create(externalIndex, false, this, liCtx);
            openIndexes.put(liName, transactionIndex);
        } catch (RuntimeException e) {
            if (e instanceof MinetraException) {
                MinetraException ex = (MinetraException) e;
                if (ex.getErrorCode() == 8011) {
                    throw e;
                }
            }
            LuceneIndex2.LOGGER.error("Failed to open index " + liName, e);
            transactionIndex = new FailedIndex("Failed to open " + liName, e, liCtx);
            transactionIndex.setUnusable();
            markIndexUnusable(liCtx);
            openIndexes.put(liName, transactionIndex);
        }
        return transactionIndex;
    }

    private void markIndexUnusable(ExternalIndexDescriptor liCtx) {
        // Records the unusable flag in a separate session that commits on its own. A READ_ONLY
        // segment is switched to READ_WRITE for the write and set back before commit.
        KernelSession session2 = getServer().createSession();
        session2.setCurrentDatabaseAndUser(getDatabasePage(), 0, null);
        session2.begin();
        try {
            SegmentBase segmRef = liCtx.getIndexSegmentRef(session2);
            MinetraSegmentIf.SegmentState state = segmRef.getState();
            if (state == MinetraSegmentIf.SegmentState.READ_ONLY) {
                segmRef.setState(MinetraSegmentIf.SegmentState.READ_WRITE);
            }
            liCtx.getIndexesList(session2).setUsable(liCtx.getLiName(), false);
            if (state == MinetraSegmentIf.SegmentState.READ_ONLY) {
                segmRef.setState(MinetraSegmentIf.SegmentState.READ_ONLY);
            }
            session2.commit();
        } finally {
            if (session2.isOpen()) {
                session2.rollback();
            }
        }
    }

    public void takeIndexOffline(String indexName, Throwable exception) {
        server.takeIndexOffline(indexName, exception);
    }

    @Override
    public void externalIndexCreate(ExternalIndexDescriptor liCtx, String rootSegment, long ownerid) {
        AllLuceneIndexManager luceneManager = getLuceneManager();
        // Index creation is serialized on the Lucene manager; the new wrapper joins openIndexes
        // with its flag set to true, unlike indexes reopened later.
        synchronized (luceneManager) {
            // create the index object and its transactional wrapper
            try {
                LuceneIndex2 index = luceneManager.createIndex(this, liCtx, rootSegment, ownerid);
                MinetraExternalIndexTransactionalIf transactionIndex = TransactionalIndex.create(index, true, this, liCtx);
                openIndexes.put(index.getIndexName(), transactionIndex);
            } catch (IOException e) {
                throw new MinetraException(2006, e, "failed to create external index " + liCtx.getName());
            }
        }
    }

    @Override
    public Collection<String> externalIndexDelete(SegmentBase segment, ExternalIndexDescriptor liCtx) {
        String liName = liCtx.getLiName();
        List<String> retIds = Lists.newArrayList();
        getLuceneManager().closeIndex(liName);
        for (LocalSegment segmRef : getSegments(getDatabase())) {
            String segmtId = segmRef.getId();
            if (segmtId.contains(liName)) {
                SegmentObject objRef = getSegmentObjectRef(segmRef);
                if (objRef.getFirstInt() == 0) {
                    addLuceneSegmentDelete(segmtId);
                    retIds.add(segmtId);
                }
                objRef.setSecondInt(1);
            }
        }
        assert !segment.getId().startsWith("EI-");
        ExternalIndexRegistry indexList = getIndexListForSegment(segment);
        indexList.removeIndex(liName);
        getLuceneManager().remove(liName);
        openIndexes.remove(liName);

        if (server.isIndexOffline(liName)) {
            server.bringIndexOnline(liName);
        }
        String legacyIndexFolder = null;
        try {
            // Legacy entries only record their folder's parent for deletion at commit (the last
            // one found wins); other entries delete their segments restricted to the configured
            // index segment ids. Any failure here is logged and the deletion goes on.
            List<LuceneIndexEntry> entries = liCtx.getExternalIndexInfoRecord(this).getEntries();
            for (LuceneIndexEntry entry : entries) {
                if (entry.getType() == LuceneIndexEntry.SubIndexType.LEGACY) {
                    String liFolder = ((LegacyIndexEntry) entry).getFolder();
                    File folder = new File(liFolder);
                    legacyIndexFolder = folder.getParent();
                    continue;
                }
                Set<String> ids = Sets.newHashSet(liCtx.getConfiguration(this).getIndexSegmentIds());
                Collection<String> deletedIds = entry.deleteSegments(this, ids);
                retIds.addAll(deletedIds);
            }
        } catch (Exception e) {
            Loggers.getCoreLogger().warn("Failed to find legacy lucene index {} because of data corruption.", liName);
            // nothing to do, if index is corrupted
        }
        if (legacyIndexFolder != null) {
            filesToDelete.add(legacyIndexFolder);
        }
        return retIds;
    }

    @Override
    public void externalIndexUpgrade(SegmentBase segment, ExternalIndexDescriptor liCtx) {
        throw new MinetraException(2, "not supported yet");
    }

    @Override
    public void externalIndexCloseAllOnSegment(SegmentBase segment) {
        if (segment.getState() != MinetraSegmentIf.SegmentState.DETACHED
            && segment.getState() != MinetraSegmentIf.SegmentState.DETACH_POINT
            && segment.getSegment().isBoundTo(getServer().getNodeName())) {
            getServer().getCacheFlusher().closeIndexesForSegment(this, segment.getId());
        }
    }

    @Override
    public List<Long> getExternalIndexStructuresAllPages(ExternalIndexDescriptor liCtx) {
        List<Long> result = new ArrayListLong();
        result.addAll(liCtx.getBlackListStore(this).getAllPages());
        result.addAll(liCtx.getExternalIndexInfoRecord(this).getAllPages());
        result.addAll(liCtx.getCompressMap(this).getAllPages());
        result.addAll(liCtx.getConfigDocument(this).getAllOwnerPages());
        result.addAll(liCtx.getConfigDocument(this).getStorage().getAllPages());
        ExternalIndexInfoRecord infoRecordRef = liCtx.getExternalIndexInfoRecord(this);
        for (LuceneIndexEntry entry : infoRecordRef.getEntries()) {
            if (entry.getType() == LuceneIndexEntry.SubIndexType.OBJECT_STORE) {
                IndexObjectStore obj = ((SubIndexEntry) entry).getObjectStore(this);
                obj.collectPages(result);
            }
        }
        return result;
    }


    @Override
    public void externalIndexAddEntry(SegmentBase segment, Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> tree, long value, boolean noLogging, int indexOptions,
                                      ExternalIndexDescriptor liCtx) {
        applyIndexEntry(tree, value, true, segment, liCtx);
    }

    /**
     * The add flag chooses between addEntry and removeEntry on the checked index.
     */
    private void applyIndexEntry(Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> tree, long value, boolean add, SegmentBase segment, ExternalIndexDescriptor liCtx) {
        MinetraExternalIndexIf index = getCheckedIndex(segment, liCtx);
        if (index == null) {
            throw new MinetraException(1902, liCtx.getName());
        } else {
            if (add) {
                index.addEntry(tree, value);
            } else {
                index.removeEntry(tree, value);
            }
        }
    }


    @Override
    public long getExternalIndexNumberOfKeys(SegmentBase segment, ExternalIndexDescriptor liCtx) {
        return getCheckedIndex(segment, liCtx).getNumberOfKeys();
    }

    @Override
    public long getExternalIndexNumberOfValues(SegmentBase segment, ExternalIndexDescriptor liCtx) {
        return getCheckedIndex(segment, liCtx).getNumberOfValues();
    }

    @Override
    public void externalIndexRemoveAllKeys(SegmentBase segment, ExternalIndexDescriptor liCtx) {
        MinetraExternalIndexIf index = getCheckedIndex(segment, liCtx);
        index.deleteAllEntries();
    }


    @Override
    public void externalIndexAddIndex(SegmentBase segmentRef, SegmentBase segmentRef2, ExternalIndexDescriptor liCtx, ExternalIndexDescriptor liCtx2) {
        MinetraExternalIndexIf indexToBeAdded = getCheckedIndex(segmentRef2, liCtx2);
        getCheckedIndex(segmentRef, liCtx).addIndex(indexToBeAdded);

    }


    @Override
    public long externalIndexGetStorageSize(SegmentBase segment, ExternalIndexDescriptor liCtx) {
        return getCheckedIndex(segment, liCtx).getStorageSize();
    }


    @Override
    public void externalIndexRemoveEntry(SegmentBase segment, Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> nodeid, long value, int indexOptions,
                                         ExternalIndexDescriptor liCtx) {
        applyIndexEntry(nodeid, value, false, segment, liCtx);
    }

    @Override
    public void externalIndexAddSubPath(SegmentBase segment, String path, MinetraSubPathIf config, ExternalIndexDescriptor liCtx, boolean checkConsistency) {
        // A null configuration adds nothing.
        if (config == null) {
            return;
        }
        getCheckedIndex(segment, liCtx).addSubPath(path, config, checkConsistency);
    }


    @Override
    public void externalIndexSetFinalMergeSchedule(SegmentBase segment, String schedule, ExternalIndexDescriptor liCtx) {
        getCheckedIndex(segment, liCtx).setFinalMergeSchedule(schedule);
    }

    @Override
    public void externalIndexSetFinalMergeNoLogging(SegmentBase segment, ExternalIndexDescriptor liCtx,
                                                    MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions value) {
        getCheckedIndex(segment, liCtx).setFinalMergeNoLogging(value);
    }

    @Override
    public MinetraExternalIndexConfigurationIf externalIndexGetConfig(ExternalIndexDescriptor liCtx) {
        return liCtx.getConfiguration(this);
    }

    @Override
    public boolean externalIndexIsCorrupt(SegmentBase segmentRef, ExternalIndexDescriptor liCtx) {
        return server.isIndexOffline(liCtx.getLiName());
    }

    @Override
    public void externalIndexWarmup(ExternalIndexDescriptor liCtx, Collection<String> extensions, PrintWriter pw) {
        SegmentBase segment = liCtx.getConfigSegmentRef(this);
        getCheckedIndex(segment, liCtx).warmupIndex(extensions, pw);
    }


    @Override
    public boolean externalIndexCheckConsistency(SegmentBase segmentRef, Set<Integer> acceptedNodeTypes, ReportPrinter pw, int indexOptions,
                                                 boolean basicCheck, ExternalIndexDescriptor liCtx) {
        boolean infoRecordConsistency = liCtx.getExternalIndexInfoRecord(this).checkConsistency(pw, acceptedNodeTypes);
        boolean blackListsConistsency = liCtx.getBlackListStore(this).checkConsistency(pw, acceptedNodeTypes);
        boolean mappingsConsistency = liCtx.getCompressMap(this).checkConsistency(pw);
        boolean liListConsistency = liCtx.getIndexesList(this).checkConsistency(pw, acceptedNodeTypes);
        boolean configConsistency = liCtx.getConfigDocument(this).checkConsistency(null, pw);

        boolean basicConsistencyResult =
            infoRecordConsistency && blackListsConistsency && mappingsConsistency && liListConsistency && configConsistency;

        MinetraExternalIndexIf index = getCheckedIndex(segmentRef, liCtx);
        boolean internalConsistencyResult = true;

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
        if (!basicCheck) {
            Iterator<? extends MinetraIndexQueryResultIf.Item> nodeIds = index.getAllValues();
            while (nodeIds.hasNext()) {
                long nodeid = nodeIds.next().getValue();
                nodeIdsConsistency = StoredObject.checkIndexValueConsistency(this, nodeid, pw, acceptedNodeTypes, liCtx.getName(), indexOptions)
                    ? nodeIdsConsistency : false;
            }
        }
        if ((internalConsistencyResult && nodeIdsConsistency && basicConsistencyResult)) {
            return true;
        }

        return false;
    }

    @Override
    public void doLibraryIndexAction(DomLibrary library, boolean recursive, List<MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions> statisticsOptions, ReportPrinter printWriter) {
        // Prints statistics for the library's indexes, including sub-libraries when recursive is
        // set.
        IndexStatisticsTool statisticsTool = new IndexStatisticsTool(this, library.getFullPath(), recursive);

        statisticsTool.printStatistics(statisticsOptions, printWriter);
    }

    @Override
    public void doStatisticsIndexAction(Object option, long blackLists, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> params, ReportPrinter pw,
                                        ExternalIndexDescriptor liCtx) {
        String liName = liCtx.getLiName();
        IndexRepairTool repairTool;
        if (repairTools.containsKey(liName)) {
            repairTool = repairTools.get(liName);
        } else {
            //statistics aren't allowed to modify anything
            repairTool = new IndexRepairTool(this, false, liCtx);
        }
        MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions statisticsOption = (MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions) option;
        if (statisticsOption == MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_TOTAL_DOCUMENTS_NUMBER) {
            repairTool.printTotalDocumentsNumber(pw);
        } else if (statisticsOption == MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_LUCENE_PARAMS) {
            repairTool.printLuceneParams(pw);
        } else if (statisticsOption == MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_LUCENE_LIST) {
            repairTool.printLuceneList(pw);
        } else if (statisticsOption == MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_LUCENE_RETURNABLE_FIELDS) {
            repairTool.printReturnableFields(pw);
        } else if (statisticsOption == MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_SIZE_INFO) {
            repairTool.printSizeInfo(pw);
        } else if (statisticsOption == MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_LIST_OVERALL_INFO) {
            String luceneIndexName = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.STATISTICS_INDEX_NAME);
            String nodeId = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.STATISTICS_NODEID);
            String fieldName = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.STATISTICS_FIELDNAME);
            String queryField = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.STATISTICS_QUERYFIELD);
            String query = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.STATISTICS_QUERY);
            String queryParams = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.STATISTICS_QUERY_ADDITIONAL_PARAMS);
            String queryWithParams = queryParams == null ? query : query + " " + queryParams;
            repairTool.printOverallInfo(pw, luceneIndexName, nodeId, fieldName, queryField, queryWithParams);
        } else if (statisticsOption == MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_BLACKLISTS) {
            String lsn = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.STATISTICS_BLACKLISTS_LSN);
            repairTool.printBlackLists(pw, lsn);
        } else {
            throw new MinetraException(2, "unknown index statistics/repair option: " + statisticsOption);
        }
    }

    @Override
    public void doRepairIndexAction(Object option, long blackLists, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> params, ReportPrinter pw,
                                    ExternalIndexDescriptor liCtx) {
        if (!server.isRepairMode()) {
            throw new MinetraException(9120,
                    "Index repair functionality only available when the xDB server runs in repair mode");
        }
        String liName = liCtx.getLiName();
        IndexRepairTool repairTool;
        if (repairTools.containsKey(liName)) {
            repairTool = repairTools.get(liName);
        } else {
            repairTool = new IndexRepairTool(this, true, liCtx);
        }
        MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions repairOption = (MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions) option;
        if (repairOption == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_MERGE_CLEAN_SUB_INDEXES) {
            repairTool.mergeSubIndexes(this, false, pw);
        } else if (repairOption == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_MERGE_FINAL_SUB_INDEXES) {
            repairTool.mergeSubIndexes(this, true, pw);
        } else if (repairOption == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_INDEXES_SEGMENTS) {
            repairTool.repairIndexSegments(pw);
        } else if (repairOption == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_INDEX_FILE_FROM_DB_RECORD) {
            throw new MinetraException(2, "the option is not supported since 10.3 version");
        } else if (repairOption == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_DB_RECORD_FROM_INDEX_FILE) {
            throw new MinetraException(2, "the option is not supported since 10.3 version");
        } else if (repairOption == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_REMOVE_ENTRY_FROM_INDEX_RECORD) {
            repairTool.removeEntryFromIndexRecord(pw);
        } else if (repairOption == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_CHECK_AND_FIX_BLACKLISTS) {
            String library = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.REPAIR_INDEX_LIBRARY);
            String repairNodes = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.REPAIR_PERFORM_FIX_ACTIVITIES);
            boolean repairVal = Boolean.valueOf(repairNodes);
            String checkDups = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.REPAIR_INDEX_CHECK_DUPLICATE_NODES_CONSISTENCY);
            boolean checkDupsVal = Boolean.valueOf(checkDups);
            repairTool.checkAndFixBlackLists(pw, library, checkDupsVal, repairVal);
        } else if (repairOption == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_CHECK_AND_FIX_FILE_MAPPING) {
            repairTool.checkAndFixFileMapping(pw);
        } else if (repairOption == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_ADD_BLACKNODE) {
            String nodeVal = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.REPAIR_INDEX_BLACKNODE_VALUE);
            long nodeid = Long.valueOf(nodeVal);
            repairTool.addBlackNode(pw, blackLists, nodeid);
        } else if (repairOption == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_REMOVE_BLACKNODE) {
            String nodeVal = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.REPAIR_INDEX_BLACKNODE_VALUE);
            long nodeid = Long.valueOf(nodeVal);
            String lsnVal = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.REPAIR_INDEX_BLACKNODE_LSN);
            repairTool.removeBlackNode(pw, blackLists, nodeid, lsnVal);
        } else if (repairOption == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_INDEX_SYNC_ENTRY) {
            throw new MinetraException(2, "the option is not supported since 10.3 version");
        } else if (repairOption == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_INDEX_SHRINK_SEGMENTS) {
            repairTool.shrinkSegments();
        } else if (repairOption == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_INDEX_SET_USABLE) {
            String setUsable = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.REPAIR_PERFORM_SET_USABLE);
            boolean setUsableVal = Boolean.valueOf(setUsable);
            repairTool.setUsable(setUsableVal);
        } else {
            throw new MinetraException(2, "unknown index repair option: " + repairOption);
        }
    }

    @Override
    public boolean externalIndexIsUsable(SegmentBase segmentRef, ExternalIndexDescriptor liCtx) {
        return getCheckedIndex(segmentRef, liCtx).isUsable();
    }

    @Override
    public void backupLibrary(Collection<MinetraLibraryIf> libraries, WritableByteChannel out) {
        assert !libraries.isEmpty();
        assert "primary".equals(getServer().getNodeName());
        boolean checkBinding = getCheckBinding();
        Collection<MinetraSegmentIf> allLibSegments = Sets.newLinkedHashSet();
        try {
            setCheckBinding(false);
            String database = libraries.iterator().next().getDatabase().getName();
            Collection<LibrarySegments> backupInfoSet = Sets.newHashSet();
            for (MinetraLibraryIf library : libraries) {
                LibrarySegments libraryBackupInfo = new LibrarySegments();
                libraryBackupInfo.libraryPath = library.getSegment().getLibraryPath();
                Collection<LocalSegment> libSegments = Sets.newLinkedHashSet();
                Collection<String> libSegmentIds = ((DomLibrary) library).getSegmentIds(false);
                for (String id : libSegmentIds) {
                    LocalSegment seg = getSegmentRef(getDatabase(), id, false);
                    libSegments.add(seg);
                    allLibSegments.add(seg);
                }
                libraryBackupInfo.segments = libSegments;
                libraryBackupInfo.segmentIds = library.getBindingNodes(true);
                backupInfoSet.add(libraryBackupInfo);
            }
            checkLibraryIndexes(allLibSegments);
            server.backupLibraries(out, database, backupInfoSet);
        } finally {
            setCheckBinding(checkBinding);
            if (checkBinding) {
                getServer().unlockDataFiles();
            }
        }

    }

    @Override
    public void lockFinalMergesOnCommit() {
        getServer().getCacheFlusher().lockFinalMergesOnCommit();
    }

    @Override
    public void unlockFinalMergesOnCommit() {
        getServer().getCacheFlusher().unlockFinalMergesOnCommit();
    }

    /**
     * Fails with 9010 on the first LEGACY sub-index found; segments without an index registry are
     * expected only when their id starts with "EI-".
     */
    private void checkLibraryIndexes(Collection<MinetraSegmentIf> allLibSegments) {
        for (MinetraSegmentIf segment : allLibSegments) {
            SegmentBase segm = (SegmentBase) segment;
            ExternalIndexRegistry liList = getIndexListForSegment(segm);
            if (liList == null) {
                assert segm.getId().startsWith("EI-");
                continue;
            }
            for (ExternalIndexDescriptor liCtx : liList.getIndexes()) {
                for (LuceneIndexEntry subIndex : liCtx.getExternalIndexInfoRecord(this).getSubIndexes()) {
                    if (subIndex.getType() != LuceneIndexEntry.SubIndexType.LEGACY) {
                        continue;
                    }
                    throw new MinetraException(9010, " index: " + liCtx.getName());
                }
            }

        }
    }

    @Override
    public FullTextResults externalIndexExecute(SegmentBase segment, final boolean needScore, final List<ExternallyOptimizableConditionIf> conditions,
                                                final List<OrderByClauseIf> clauses, final List<List<PathStep>> indexPathsValues, final int resultsWindowSize,
                                                ExternalOptimizerDebugIf debug, final boolean needParallelism, ExternalIndexDescriptor liCtx) {
        MinetraExternalIndexIf index = getCheckedIndex(segment, liCtx);
        MinetraIndexQueryResultIf res = index.executeExternally(new MinetraIndexQueryIf() {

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
            return EmptyIndexes.EMPTY_RESULTS;
        }
        return new ExternalIndexHitIterator(res);
    }

    /**
     * Pairs are stored in a set, so the same segment with both flag values is kept twice and
     * detached twice on rollback.
     */
    void addDetachedSegment(Segment segment, boolean isDetachPoint) {
        if (detachedSegments == null) {
            detachedSegments = Sets.newHashSet();
        }
        detachedSegments.add(Pair.of(segment, isDetachPoint));
    }

    @Override
    public void registerModifiedSegment(String segmentId, MinetraSegmentIf.SegmentState previousSegmentState) {
        if (modifiedSegmentStates == null) {
            modifiedSegmentStates = new HashMap<String, MinetraSegmentIf.SegmentState>();
        }
        if (!modifiedSegmentStates.containsKey(segmentId)) {
            modifiedSegmentStates.put(segmentId, previousSegmentState);
        }
    }

    @Override
    public CorruptionReporter getConsistencyCheckerInternal(Database database) {
        return new ConsistencyCheckerImpl(database, this);
    }

    @Override
    public void setCheckBinding(boolean value) {
        checkBinding = value;
    }

    @Override
    public boolean getCheckBinding() {
        return checkBinding;
    }

    void setUnboundCheck(boolean value) {
        checkUnbound = value;
    }

    void flushSegmentIdMaps() {
        // Publishes this transaction's overlay as a new server generation, based on the server's
        // current generation rather than the pinned one: the current maps are copied without the
        // overlay keys, overlay keys with a null value stay removed, and the others are set to the
        // overlay's lists. Whenever a generation is pinned, the reference taken in
        // setSegmentInfoGeneration is released, even if nothing was published.
        long dbPage = getDatabasePage();
        if (dbPage != 0L && segmentInfoGeneration != -1) {
            if (!getPrivateSegmentIdsMap().isEmpty() || !getPrivateDescendantSegmentIdsMap().isEmpty()) {
                int currentSegmInfoGen = getServer().getCurrentGeneration(dbPage);
                SegmentListMap newSegmentIdsMap = SegmentListMap.copyExcluding(getServer().getSegmentIdsMap(dbPage, currentSegmInfoGen, false),
                    getPrivateSegmentIdsMap().keySet());
                SegmentListMap newDescendantSegmentIdsMap = SegmentListMap.copyExcluding(getServer().getDescendantSegmentIdsMap(dbPage,
                    currentSegmInfoGen, false), getPrivateDescendantSegmentIdsMap().keySet());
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
                assert newSegmentIdsMap.keySet().equals(newDescendantSegmentIdsMap.keySet());
                getServer().addGeneration(dbPage, newSegmentIdsMap, newDescendantSegmentIdsMap);
            }
            getServer().decrementGenerationRefs(dbPage, segmentInfoGeneration);
        }
    }

    @Override
    public void enableRPCTracing(boolean isPlainFormat, boolean isStandardMode, PrintWriter writer) {
        // RPC tracing is not available on kernel sessions and always throws 9700.
        throw new MinetraException(9700);
    }

    @Override
    public void disableRPCTracing() {
        throw new MinetraException(9700);
    }


    @Override
    public void setSkipWritableCheck(boolean skip, long pageid) {
        // The flag applies to every page this session checks, whatever pageid is passed.
        skipWritableCheck = skip;
    }

    @Override
    public boolean getSkipDistributedDeadlockDetection() {
        //always skip deadlock detections for kernel sessions
        return true;
    }


    @Override
    Collection<String> getAllUnusableLibraries(Database database) {
        KernelDatabase db = getDatabaseRecord(database);
        Collection<String> libraries = Sets.newLinkedHashSet();
        synchronized (server.getStructureLock()) {
            for (Segment segment : db.getSegments()) {
                //only unusable detachable roots that are not detached
                if (segment.isUsable() || segment.getUsage() != MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT
                    || segment.getState() == MinetraSegmentIf.SegmentState.DETACH_POINT || segment.getState() == MinetraSegmentIf.SegmentState.DETACHED) {
                    continue;
                }
                String libPath = segment.getLibraryPath();
                assert libPath != null;
                libraries.add(libPath);
            }
            return libraries;
        }
    }


    @Override
    Collection<MinetraExternalIndexInfoIf> getAllUnusableExternalIndexesInternal() {
        List<MinetraExternalIndexInfoIf> infos = Lists.newArrayList();
        setUnboundCheck(false);
        for (SegmentBase segmentRef : getNonTemporarySegments(getDatabase())) {
            String nodeName = getServer().getNodeName();
            MinetraSegmentIf.SegmentState state = segmentRef.getState();
            if (segmentRef.isReserved() || !segmentRef.getBindingNodes().contains(nodeName) || state == MinetraSegmentIf.SegmentState.DETACH_POINT
                || state == MinetraSegmentIf.SegmentState.DETACHED) {
                continue;
            }
            ExternalIndexRegistry list = getIndexListForSegment(segmentRef);
            if (list == null) {
                assert segmentRef.getId().startsWith("EI-");
                continue;
            }
            infos.addAll(list.getUnusableIndexInfos());
        }
        setUnboundCheck(true);
        return infos;
    }

    private Collection<ExternalIndexDescriptor> getIndexesForSegments(Collection<String> segments) {
        // An unknown segment id throws 7007. Segments not bound to this node, detached, at a
        // detach point or not usable are skipped.
        Collection<ExternalIndexDescriptor> indexes = Lists.newArrayList();
        for (String segmId : segments) {
            String nodeName = getServer().getNodeName();
            SegmentBase segmentRef = getSegmentRef(getDatabase(), segmId, false);
            MinetraSegmentIf.SegmentState state = segmentRef.getState();
            if (!segmentRef.getBindingNodes().contains(nodeName) || state == MinetraSegmentIf.SegmentState.DETACH_POINT || state == MinetraSegmentIf.SegmentState.DETACHED
                || !segmentRef.isUsable()) {
                continue;
            }
            ExternalIndexRegistry list = getIndexListForSegment(segmentRef);
            if (list == null) {
                assert segmentRef.getId().startsWith("EI-");
                continue;
            }
            indexes.addAll(list.getIndexes());
        }
        return indexes;
    }

    @Override
    IterableIterator<LocalSegment> getReservedSegments(Database database) {
        KernelDatabase db = getDatabaseRecord(database);
        Set<Segment> segments;
        synchronized (server.getStructureLock()) {
            segments = Sets.filter(Sets.newLinkedHashSet(db.getSegments()), new Predicate<Segment>() {
                @Override
                public boolean apply(Segment segment) {
                    return segment.isReserved();
                }
            });
        }
        final Iterator<Segment> iterator = segments.iterator();

        return new AbstractIterableIterator<LocalSegment>() {

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public LocalSegment next() {
                return new LocalSegment(iterator.next(), KernelSession.this);
            }
        };
    }


    @Override
    Collection<String> removeReservedSegments(Database database, final String libraryPath) {
        checkSuperUserOrAdministrator();
        KernelDatabase db = getDatabaseRecord(database);
        Set<String> deleted = Sets.newLinkedHashSet();
        synchronized (server.getStructureLock()) {
            for (Segment segment : db.getSegments()) {
                if (segment.isReserved() && (libraryPath == null || libraryPath.equals(segment.getLibraryPath()))) {
                    segment.releaseSegment(this, false, false, true, false);
                    deleted.add(segment.getId());
                }
            }
            return deleted;
        }
    }


    public ExternalIndexRegistry getIndexListForSegment(SegmentBase segment) {
        long rootpage = getSegmentLIListId(segment);
        return ExternalIndexRegistry.open(this, rootpage);
    }

    /**
     * The result is a lazy filtered view, so the segment lookups run on each iteration and need
     * currentDatabase to be set at that point.
     */
    private Set<String> filterLocalSegments(Collection<String> segments) {
        Set<String> segs = segments instanceof Set ? (Set<String>) segments : ImmutableSet.copyOf(segments);
        final String node = getServer().getNodeName();
        return Sets.filter(segs, new Predicate<String>() {
            @Override
            public boolean apply(String segmentId) {
                assert currentDatabase != null;
                Segment segment = currentDatabase.getSegment(segmentId);
                assert segment != null;
                return segment.isBoundTo(node);
            }
        });
    }


    @Override
    public void setExternalIndexState(Collection<String> segments, MinetraSegmentIf.SegmentState newState, Map<String, MinetraSegmentIf.SegmentState> oldStates) {
        for (ExternalIndexDescriptor liCtx : getIndexesForSegments(filterLocalSegments(segments))) {
            SegmentBase segm = liCtx.getConfigSegmentRef(this);
            MinetraSegmentIf.SegmentState oldState = oldStates.get(segm.getId());
            liCtx.setState(oldState);
            getCheckedIndex(segm, liCtx).setIndexState(oldState, newState);
        }
    }


    @Override
    public void closeExternalIndexes(Collection<String> segments, String include, String exclude) {
        assert (include == null && exclude != null) || (include != null && exclude == null);
        assert (include != null && getServer().getNodeName().equals(include)) || (exclude != null && !getServer().getNodeName().equals(exclude));
        for (ExternalIndexDescriptor liCtx : getIndexesForSegments(filterLocalSegments(segments))) {
            getLuceneManager().closeIndex(liCtx.getLiName());
        }
    }

    @Override
    public Multimap<String, Pair<String, String>> upgradeExternalIndexesDuringAttach(final String node, String database, Set<String> segments) {
        assert isConnected();
        Set<String> segmentsSet = Sets.newHashSet(segments);

        assert database.equals(currentDatabase.getName());
        synchronized (getServer().getStructureLock()) {
            return ExternalIndexUpgrader.upgradeSegments(server.getBootstrapFilename(), server, this, Sets.filter(segmentsSet, new Predicate<String>() {

                @Override
                public boolean apply(String segmentId) {
                    return currentDatabase.getSegment(segmentId).isBoundTo(getServer().getNodeName());
                }
            }), false);
        }
    }

    @Override
    void setSessionAsAdminToTheDatabase(String dbName, Session session) {
        checkSuperUser();
        long dbPage = session.getServer().getDatabasePageByDbName(dbName);
        session.setCurrentDatabaseAndUser(dbPage, 0, null);
    }


    @Override
    long getDatabasePageByDbName(String dbName) {
        return getServer().getDatabasePageByDbName(dbName);
    }

    Multimap<Long, String> getReadOnlyLockMap() {
        return readOnlyLockMap;
    }

    /**
     * Suspends new read-only transactions on the specified node.
     */
    @Override
    public void suspendNewReadOnlyTransactions(String nodeName) {
        getServer().suspendNewReadOnlyTransactions(nodeName);
    }

    /**
     * Resumes new read-only transactions on the specified node.
     *
     * @param nodeName    the name of the node to resume.
     * @param detachPoint the detach point of the node
     */
    @Override
    public void resumeNewReadOnlyTransactions(String nodeName, String detachPoint) {
        // Resuming records a log switch for the node, tagged with this transaction's id and the
        // detach point.
        getServer().recordLogSwitch(nodeName, getTransactionId(), detachPoint);
    }

    AllLuceneIndexManager getLuceneManager() {
        return getServer().getCacheFlusher();
    }

    @Override
    public MultiPathConfigurationDocument externalIndexGetConfigurationDocument(ExternalIndexDescriptor liContext, DomDocument doc) {
        MinetraExternalIndexTransactionalIf index = openIndexes.get(liContext.getLiName());
        MultiPathConfigurationDocument configDoc = null;
        if (index instanceof TransactionalIndex) {
            configDoc = ((TransactionalIndex) index).getConfigDocument();
            if (configDoc == null) {
                configDoc = SubPathXmlConfiguration.unmarshal(doc);
                ((TransactionalIndex) index).setConfigDocument(configDoc);
            }
        } else {
            configDoc = SubPathXmlConfiguration.unmarshal(doc);
        }
        return configDoc;
    }

    @Override
    public List<Pair<String, String>> getAllIndexNamesAndSegmIds() {
        List<Pair<String, String>> result = Lists.newArrayList();
        for (SegmentBase segmRef : getNonTemporarySegments(getDatabase())) {
            String nodeName = getServer().getNodeName();
            if (segmRef.isReserved() || !segmRef.getSegment().isBoundTo(nodeName)) {
                continue;
            }
            ExternalIndexRegistry liList = getIndexListForSegment(segmRef);
            if (liList == null) {
                assert segmRef.getId().startsWith("EI-");
                continue;
            }
            List<Long> nodeids = getIndexListForSegment(segmRef).getIndexNodeIds();
            for (long indexNodeid : nodeids) {
                long pageid = StoredObject.getPageidFromPS(indexNodeid);
                int slot = StoredObject.getSlotFromPS(indexNodeid);
                Page page = getPage(pageid);
                MinetraIndex minetraIndex = MinetraIndex.load2(page, slot);
                result.add(new Pair<String, String>(minetraIndex.getName(), segmRef.getId()));
            }
        }
        return result;
    }


    @Override
    void setAllocationExtentSize(String segId, int size) {
        allocationExtentSizeMap.put(segId, size);
    }

    @Override
    void setSegmentPagesMap(String segId, Page p, boolean add) {
        if (add) {
            segmentSecondPagesMap.put(segId, new Pair<Boolean, Page>(false, p));
        } else {
            segmentSecondPagesMap.remove(segId);
        }
    }


    @Override
    public void setSegmnetObjectRefPageIdInSuperblock(long pageid) {
        getSegmentRef(pageid).getSegment().setHeaderPageId(this, pageid);

    }

    @Override
    public BacklogUpdater getIndexInConstruction(long iicPageSlot) {
        return new BacklogUpdater(this, iicPageSlot);

    }

    @Override
    public void indexInConstructionUpdateToBackLog(long iicPageSlot, long lcPageSlot, int change) {
        BacklogUpdater indexInConstruction = getIndexInConstruction(iicPageSlot);
        indexInConstruction.markFree(lcPageSlot, change);

    }

    @Override
    public long[] indexInConstructionGetNextBatch(long iicPageSlot, int n) {
        BacklogUpdater indexInConstruction = getIndexInConstruction(iicPageSlot);
        return indexInConstruction.allocatePages(n);
    }

    @Override
    public void indexInConstructionUpdateFromBackLog(long iicPageSlot) {
        BacklogUpdater indexInConstruction = getIndexInConstruction(iicPageSlot);
        indexInConstruction.updateFromBackLog();

    }

    @Override
    public void indexInConstructionRelease(long iicPageSlot) {
        BacklogUpdater indexInConstruction = getIndexInConstruction(iicPageSlot);
        indexInConstruction.release();

    }


    void setSegmentInfoGeneration(int generation) {
        // Pins a generation of the segment maps and empties the private overlay; the reference
        // taken here is released by flushSegmentIdMaps. Requires a connected database.
        segmentInfoGeneration = generation;
        assert getDatabasePage() != 0L;
        getPrivateSegmentIdsMap().clear();
        getPrivateDescendantSegmentIdsMap().clear();
        getServer().incrementGenerationRefs(getDatabasePage(), generation);
    }

    @Override
    public boolean keyExistsInSegmentIdsMap(String key) {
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
    public boolean keyExistsInDescendantSegmentIdsMap(String key) {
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
    public Collection<String> getSegmentIds(String key) {
        Collection<String> segs = null;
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
    public Collection<String> getDescendantSegmentIds(String key) {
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
    public void addToSegmentIds(String key, String id) {
        if (getPrivateSegmentIdsMap().containsKey(key)) {
            Collection<String> segs = getPrivateSegmentIdsMap().get(key);
            assert segs != null && !segs.isEmpty();
            getPrivateSegmentIdsMap().add(key, id);
        } else {
            Collection<String> segs = getServer().getSegmentIdsMap(getDatabasePage(), segmentInfoGeneration, true).get(key);
            assert segs != null && !segs.isEmpty();
            getPrivateSegmentIdsMap().addAll(key, segs);
            getPrivateSegmentIdsMap().add(key, id);
        }
    }

    @Override
    public void addToDescendantSegmentIds(String key, String id) {
        if (getPrivateDescendantSegmentIdsMap().containsKey(key)) {
            Collection<String> segs = getPrivateDescendantSegmentIdsMap().get(key);
            assert segs != null;
            getPrivateDescendantSegmentIdsMap().add(key, id);
        } else {
            Collection<String> segs = getServer().getDescendantSegmentIdsMap(getDatabasePage(), segmentInfoGeneration, true).get(key);
            assert segs != null;
            getPrivateDescendantSegmentIdsMap().addAll(key, segs);
            getPrivateDescendantSegmentIdsMap().add(key, id);
        }
    }

    @Override
    public void addAllToSegmentIds(String key, Collection<String> ids) {
        getPrivateSegmentIdsMap().addAll(key, ids);
    }

    @Override
    public void addAllToDescendantSegmentIds(String key, Collection<String> ids) {
        // The key must be new to both the pinned generation and the overlay.
        assert !getServer().getDescendantSegmentIdsMap(getDatabasePage(), segmentInfoGeneration, true).containsKey(key);
        assert !getPrivateDescendantSegmentIdsMap().containsKey(key);
        getPrivateDescendantSegmentIdsMap().addAll(key, ids);
    }

    @Override
    public void removeAllFromSegmentIds(String key) {
        // A null value records the removal, hiding the key in the pinned generation.
        getPrivateSegmentIdsMap().put(key, null);
    }

    @Override
    public void removeAllFromDescendantSegmentIds(String key) {
        getPrivateDescendantSegmentIdsMap().put(key, null);
    }

    @Override
    public void removeFromSegmentIds(String key, String id) {
        if (getPrivateSegmentIdsMap().containsKey(key)) {
            Collection<String> segs = getPrivateSegmentIdsMap().get(key);
            assert segs != null;
            getPrivateSegmentIdsMap().remove(key, id);
        } else {
            Collection<String> segs = getServer().getSegmentIdsMap(getDatabasePage(), segmentInfoGeneration, true).get(key);
            assert segs != null;
            getPrivateSegmentIdsMap().addAll(key, segs);
            getPrivateSegmentIdsMap().remove(key, id);
        }
    }

    @Override
    public void removeFromDescendantSegmentIds(String key, String id) {
        if (getPrivateDescendantSegmentIdsMap().containsKey(key)) {
            Collection<String> segs = getPrivateDescendantSegmentIdsMap().get(key);
            assert segs != null;
            getPrivateDescendantSegmentIdsMap().remove(key, id);
        } else {
            Collection<String> segs = getServer().getDescendantSegmentIdsMap(getDatabasePage(), segmentInfoGeneration, true).get(key);
            assert segs != null;
            getPrivateDescendantSegmentIdsMap().addAll(key, segs);
            getPrivateDescendantSegmentIdsMap().remove(key, id);
        }
    }

    @Override
    public void replaceValuesInDescendantSegmentIds(String key, Collection<String> ids) {
        getPrivateDescendantSegmentIdsMap().remove(key);
        getPrivateDescendantSegmentIdsMap().addAll(key, ids);
    }

    @Override
    public String findKeyInSegmentIdsMap(String value) {
        String key = getPrivateSegmentIdsMap().findKey(value);
        if (key != null) {
            return key;
        }
        SegmentListMap map = getServer().getSegmentIdsMap(getDatabasePage(), segmentInfoGeneration, true);
        key = map.findKey(value);
        if (key == null) {
            return null;
        }
        if (getPrivateSegmentIdsMap().containsKey(key)) {
            assert getPrivateSegmentIdsMap().get(key) == null;
            return null;
        }
        return key;
    }

    @Override
    public void libraryChangeSegmentsLibraryPath(Database dbRef, Collection<Pair<String, String>> changeList) {
        KernelDatabase db = getDatabaseRecord(dbRef);
        Set<Segment> detachableSegments = Sets.newLinkedHashSet();
        for (Segment seg : db.getSegments()) {
            MinetraSegmentIf.SegmentUsage segUsage = seg.getUsage();
            if (segUsage == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT || segUsage == MinetraSegmentIf.SegmentUsage.DETACHABLE) {
                detachableSegments.add(seg);
            }
        }
        if (detachableSegments.isEmpty()) {
            return;
        }
        Iterator<Pair<String, String>> it = changeList.iterator();
        while (it.hasNext()) {
            Pair<String, String> change = it.next();
            if (change.first.startsWith("/")) {
                Iterator<Segment> dSegIt = detachableSegments.iterator();
                while (dSegIt.hasNext()) {
                    Segment seg = dSegIt.next();
                    LocalSegment segRef = new LocalSegment(seg, this);
                    String libPath = seg.getLibraryPath();
                    if (libPath != null) {
                        if (libPath.equals(change.first)) {
                            segRef.setLibraryPath(change.second);
                        } else if (libPath.startsWith(change.first + "/")) {
                            segRef.setLibraryPath(change.second + "/" + libPath.substring((change.first + "/").length()));
                        }
                    }
                }
            } else if (change.second.startsWith("/")) {
                Segment seg = db.getSegment(change.first);
                if (seg != null) {
                    LocalSegment segRef = new LocalSegment(seg, this);
                    segRef.setLibraryPath(change.second);
                }
            } else {
                Segment seg = db.getSegment(change.first);
                Segment seg2 = db.getSegment(change.second);
                if (seg != null && seg2 != null) {
                    LocalSegment segRef = new LocalSegment(seg, this);
                    segRef.setLibraryPath(seg2.getLibraryPath());
                }
            }
        }
    }

    @Override
    public void librarySetSegmentsLibraryId(Database dbRef, Collection<Pair<String, Long>> changeList) {
        KernelDatabase db = getDatabaseRecord(dbRef);
        for (Pair<String, Long> entry : changeList) {
            Segment seg = db.getSegment(entry.first);
            if (seg != null) {
                LocalSegment segRef = new LocalSegment(seg, this);
                segRef.setRootPageId(entry.second.longValue());
            }
        }
    }

    @Override
    public void detachSegments(Database dbRef, Collection<Pair<String, Boolean>> list) {
        KernelDatabase db = getDatabaseRecord(dbRef);
        for (Pair<String, Boolean> entry : list) {
            Segment seg = db.getSegment(entry.first);
            if (seg != null) {
                LocalSegment segRef = new LocalSegment(seg, this);
                segRef.setDeleted(entry.second.booleanValue());
            }
        }
    }


    @Override
    public void externalIndexRemoveSubPath(SegmentBase segment, String path, ExternalIndexDescriptor liCtx, boolean checkConsistency) {
        getCheckedIndex(segment, liCtx).removeSubPath(path, checkConsistency);

    }


    @Override
    public boolean externalIndexIsCompressionMappingMergeable(SegmentBase segmentRef, long compressMap) {
        return CompressionMap.open(this, compressMap).isMergeable();
    }



    @Override
    public MinetraMultiPathIndexIf.TaskOpCode externalIndexControlTask(final MinetraMultiPathIndexIf.TaskType type, SegmentBase segment, ExternalIndexDescriptor liCtx, boolean trigger,
                                                boolean synchronous) {
        return trigger ? getCheckedIndex(segment, liCtx).startTask(type, synchronous) : getCheckedIndex(segment, liCtx).stopTask(type);
    }

    @Override
    public Collection<MinetraMultiPathIndexTaskStatsIf> externalIndexGetTaskStats(SegmentBase segment, ExternalIndexDescriptor liCtx, final MinetraMultiPathIndexIf.TaskType type) {
        return getCheckedIndex(segment, liCtx).getTaskStats(type);
    }

    /**
     * The flag is cleared in doReinitialize and doCleanupTransaction, so it lasts one transaction
     * at most.
     */
    void setRecovering() {
        recovering = true;
    }

    void clearRecovering() {
        recovering = false;
    }

    boolean isRecovering() {
        return recovering;
    }

	@Override
	public boolean isNodeAlive(String nodeName) {
		boolean result = false;
		if (nodeName.equals(getServer().getNodeName())) {
			result = true;
		}
		return result;
	}

}
