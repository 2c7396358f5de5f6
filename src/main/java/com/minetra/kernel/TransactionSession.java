/*
 * Runs transactions directly against the local storage engine for one session. Begin registers the
 * transaction and, for read-only sessions, takes a snapshot. Page reads go through
 * findReadOnlyPageImpl, which either rebuilds an older page version from the log or locks the
 * page's owner. Page writes go through flushWritablePage, which logs a delta or full image and
 * advances lastLsn. Commit, rollback and checkpoint all meet in finishTransaction and
 * doCleanupTransaction. The session also caches page extents per segment and per object, keeps
 * per-transaction Lucene-based external indexes open, and holds private copy-on-write overrides of
 * the database's segment-id maps.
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
import com.minetra.core.index.ExternalIndex;
import com.minetra.core.index.ClosableIterator;
import com.minetra.core.index.EmptyIterators;
import com.minetra.core.index.MinetraIndex;
import com.minetra.core.index.MinetraIndexInConstruction;
import com.minetra.core.index.external.ExternalIndexResultReader;
import com.minetra.core.index.external.SubPathXmlConfiguration;
import com.minetra.core.index.external.schema.MultiPathConfigurationDocument;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.core.util.AbstractObjectId;
import com.minetra.core.util.ArrayListLong;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.Assert;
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
import com.minetra.core.interfaces.MinetraGroupListIf;
import com.minetra.core.interfaces.MinetraUserListIf;
import com.minetra.lucene.executor.CorruptedExternalIndex;
import com.minetra.lucene.executor.FileBasedLuceneIndexEntry;
import com.minetra.lucene.executor.IndexRepairTool;
import com.minetra.lucene.executor.IndexStatisticsTool;
import com.minetra.lucene.executor.LuceneIndexEntry;
import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.executor.SegmentBasedLuceneIndexEntry;
import com.minetra.lucene.executor.TransactionalLuceneIndex;
import com.minetra.lucene.executor.MinetraExternalIndexTransactionalIf;
import com.minetra.lucene.interfaces.ExternalIndexConsistencyResultIf;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.lucene.interfaces.OrderByClauseIf;
import com.minetra.lucene.interfaces.MinetraExternalIndexIf;
import com.minetra.lucene.interfaces.MinetraIndexQueryIf;
import com.minetra.lucene.interfaces.MinetraIndexQueryResultIf;
import com.minetra.lucene.store.LsnIndex;
import com.minetra.lucene.store.CompressionMapping;
import com.minetra.lucene.store.ExternalIndexInfoRecord;
import com.minetra.lucene.store.FileTable;
import com.minetra.lucene.store.MinetraLuceneDirectory;
import com.minetra.security.MinetraDatabasePrincipal;
import com.minetra.security.MinetraNameHandlerIf;
import com.minetra.statistics.core.StatisticsConstants;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.FileUtils2;
import com.minetra.util.Pair;
import com.minetra.util.Quadruple;
import com.minetra.util.ComparableRange;
import com.minetra.util.ReportPrinter;
import com.minetra.util.SegmentListMap;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xDB_10_5_11.CommitLogRecord;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;
import com.minetra.xDB_10_5_11.ExternalIndexUpgrader;
import com.minetra.xDB_10_5_11.LibraryCreateLog;
import com.minetra.xDB_10_5_11.LogRecord;
import com.minetra.xDB_10_5_11.SearchIndexRegistry;
import com.minetra.xDB_10_5_11.ExternalIndexManager;
import com.minetra.xDB_10_5_11.PageDeltaLogRecord;
import com.minetra.xDB_10_5_11.PageOwnerLogRecord;
import com.minetra.xDB_10_5_11.PageLogRecord;
import com.minetra.xDB_10_5_11.BtreeLogRecord;
import com.minetra.xDB_10_5_11.PrepareLog;
import com.minetra.xDB_10_5_11.SegmentInitLog;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.channels.WritableByteChannel;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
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
import javax.transaction.xa.Xid;

import org.slf4j.Logger;

public final class TransactionSession extends Session {


    private static final Logger LOGGER = Loggers.getCoreLogger();

    static final byte STATE_ACTIVE = 1;

    static final byte STATE_PREPARED = 17;

    /**
     * The local server this session runs in. terminate sets it to null, after which
     * getKernelServer refuses to return it.
     */
    private LocalServer server;

    /**
     * Snapshot taken in doBegin for read-only transactions. mustUndo compares each log record's
     * LSN and transaction id against it. A clone of an open transaction shares the same object. It
     * is set back to null when the transaction is cleaned up.
     */
    private ReadOnlyTransactionInfo snapshot;

    /**
     * Wait option handed to every lock acquire, including addWriteLock during recovery. It starts
     * at -1 and is copied by doCloneSessionFrom.
     */
    private int waitOption;

    /**
     * Per-session lock state from the lock manager, created once in the constructor. It stays null
     * for the session's whole life if the server had no lock manager then.
     */
    final LockManager.SessionLockInfo lockInfo;

    /**
     * Lower bound of the log range this session may need to undo to rebuild pages. For read-only
     * work it is the snapshot's oldest undo LSN; for updating work it is the log's next LSN at
     * begin. Page rebuilds stop at the first record below it, and finishTransaction resets it to
     * 0.
     */
    private long oldestUndoLsn;

    /**
     * Newest LSN written by this transaction; 0 means nothing has been logged yet. It heads the
     * undo chain that rollbackAllUpdates walks and supplies the previous-LSN link of each new
     * record. It is volatile, so a write is seen by other threads at once.
     */
    private volatile long lastLsn;

    /**
     * First LSN written in the transaction. appendLogRecord sets it once, and finishTransaction
     * resets it to 0.
     */
    private long firstLsn;

    /**
     * LSN of the XA prepare record. It stays 0 while the transaction is not prepared, and cleanup
     * resets it to 0.
     */
    private volatile long prepareLsn;

    private boolean xaOption;

    private Xid xid;


    private long waitInPreparedStateTimeout;

    /**
     * Task scheduled for a prepared XA transaction. doCleanupTransaction cancels it with
     * cancel(false), so a run already in progress is not interrupted.
     */
    private ScheduledFuture<?> preparedTimeoutTask;


    /**
     * Reusable buffer for building log records, sized by LogRecord.estimateBufferSize for the
     * server's page size. logFullPage, logPageDelta and getLogRecordBuffer all hand out this same
     * array.
     */
    private final byte[] logRecordBuffer;


    /**
     * Set by unpark and cleared by prepareWait. park and parkMillis loop until it becomes true.
     */
    private volatile boolean wakeUp;


    /**
     * Number of pending interrupts. interruptInternal adds one, clearServerSideInterruptStatus
     * removes one, reinitializeServerSideInterruptStatus sets it to 0, and prepareWait throws
     * while it is above 0.
     */
    private final AtomicInteger interruptCount;


    /**
     * Per segment, the unused rest of the extent that pages are currently being handed out from.
     * An entry disappears when its last page is taken.
     */
    private final Map<Segment, Segment.Extent> freeExtents;

    /**
     * Keyed by object id. The pair holds the object's unused extent, or null once used up, and the
     * size of the extent it came from. allocateObjectPage shows how the pair evolves.
     */
    private final Map<Long, Pair<Segment.Extent, Integer>> objectFreeExtents;


    /**
     * Per segment, the run of pages released in this transaction and not yet freed.
     * releaseFreeExtents frees these runs at transaction end. rollbackAllUpdates drops them
     * unfreed.
     */
    private final Map<Segment, Segment.Extent> releasedExtents;


    /**
     * Database of the session's primary login, set outside transactions by
     * setPrimaryDatabaseAndUser. doBegin raises its usage count and finishTransaction lowers it.
     */
    private Database2 primaryDatabase;


    /**
     * Secondary databases joined to this session. doBegin and addSecondaryDatabase raise their
     * usage counts, finishTransaction lowers them, and the set is emptied only in
     * doCleanupTransaction.
     */
    private final Set<Database2> secondaryDatabases;


    /**
     * Name shown by printInformation. A session named "debug" is the only one allowed to hit the
     * end of a page's log chain in getReadOnlyPage.
     */
    private String sessionName;


    /**
     * Segments whose detach state changed in this transaction, each with the detach-point flag to
     * restore on rollback. It is null until the first change and reset to null at every end.
     */
    private Set<Pair<Segment, Boolean>> detachStateChanges;


    /**
     * State of each modified segment before its first change in this transaction. Later
     * registrations of the same id are ignored.
     */
    private Map<String, MinetraSegmentIf.SegmentState> previousSegmentStates;


    /**
     * One entry per relocated segment: the segment, its database and id before the move, and its
     * detach-point flag. doCleanupTransaction uses them on rollback to move the segment back.
     */
    private Set<Quadruple<Segment, Database2, String, Boolean>> relocatedSegments;


    /**
     * When false, lockResource and checkSegmentAccess skip the binding check. backupLibrary
     * switches it off for the duration of a backup.
     */
    private boolean checkBinding;

    /**
     * When false, checkSegmentAccess skips the usability check.
     * getAllUnusableExternalIndexesInternal switches it off so it can read unusable segments.
     */
    private boolean checkUsability;

    /**
     * While true, checkSegmentWritable lets every page through, whatever its segment's state.
     */
    private boolean skipWritableCheck;

    // Set while this session holds the write latch of a segment's super page.
    private boolean superblockLatched;

    // The super page of a segment whose write lock this session uses under its lock owner's hold
    // until the transaction ends (a cleaner session working for the caller); 0 if none.
    private long sharedSegmentLockId;

    /**
     * Copy of the server's detach points taken at begin by read-only transactions, with the
     * server's keys. checkSegmentAccess looks up segment ids among its values, so later changes on
     * the server do not affect this transaction.
     */
    private final Multimap<Long, String> detachingSegments;

    /**
     * Repair tools looked up by index name. finishTransaction clears the map at every transaction
     * end.
     */
    private final Map<String, IndexRepairTool> repairTools;

    /**
     * Segment-info generation pinned by this session, or -1 for none. doBegin resets it to -1 and
     * resetSegmentInfoGeneration sets it to 0 on a read-only server. The segment-id lookups read
     * the shared maps of this generation.
     */
    private int segmentInfoGeneration;

    /**
     * External indexes opened or created in the current transaction, keyed by index name.
     * postEndWithoutLocks empties it after every commit, rollback or checkpoint.
     */
    private final Map<String, MinetraExternalIndexTransactionalIf> openExternalIndexes;

    /**
     * Indexes that ended at a checkpoint and still wait for their final commit-or-rollback
     * callback. The first instance per name is kept.
     */
    private final Map<String, MinetraExternalIndexTransactionalIf> endedExternalIndexes;

    /**
     * Filesystem paths queued by externalIndexDelete. They are deleted only if the transaction
     * commits, and the list is cleared at every end and at begin.
     */
    private final Collection<String> filesToDelete;

    /**
     * Ids of segments whose logging was switched off in this transaction. Pages of these segments
     * get noLoggingLsn instead of a log record.
     */
    private final Set<String> noLoggingSegmentIds;

    /**
     * LSN of the most recent no-logging record. Every addNoLoggingSegment call overwrites it for
     * all registered segments, and clearJoinedSegments sets it back to 0.
     */
    private long noLoggingLsn;


    /**
     * Flag set by markTransaction. doReinitialize and the end of doCleanupTransaction clear it.
     */
    private boolean transactionMarked;

    /**
     * Registry of Lucene directory thread-locals captured for this session. resetLuceneLocals
     * empties it at every transaction end.
     */
    private final MinetraLuceneDirectory.LocalsRegistry luceneLocals;

    private TransactionSession(LocalServer server, boolean readonly) {

        this.waitOption = -1;
        this.interruptCount = new AtomicInteger();
        this.freeExtents = Maps.newHashMap();
        this.objectFreeExtents = Maps.newHashMap();
        this.releasedExtents = Maps.newHashMap();
        this.secondaryDatabases = Sets.newHashSet();
        this.checkBinding = true;
        this.checkUsability = true;
        this.detachingSegments = LinkedHashMultimap.create();
        this.repairTools = new HashMap<>();
        this.segmentInfoGeneration = -1;
        this.openExternalIndexes = Maps.newHashMap();
        this.endedExternalIndexes = Maps.newHashMap();
        this.filesToDelete = Lists.newArrayList();
        this.noLoggingSegmentIds = Sets.newHashSet();
        this.luceneLocals = new MinetraLuceneDirectory.LocalsRegistry();
        this.server = server;
        isRemoteSession = false;
        // server was assigned two lines above, and createLockHandle reaches the lock manager
        // through it, so these two assignments must stay in this order.
        this.lockInfo = this.createLockHandle();
        this.logRecordBuffer = new byte[LogRecord.estimateBufferSize(server.getPageSize())];
        this.setReadOnlyModeInternal(readonly);
    }

    /**
     * Regular session. Its read-only mode follows the server's read-only flag at construction.
     */
    TransactionSession(LocalServer server) {
        this(server, server.isReadOnly());
    }

    /**
     * Builds a session that replays the log during recovery or replication. It takes over the
     * given transaction id and LSN range and is registered with the coordinator at once, without
     * calling begin.
     */
    TransactionSession(LocalServer server, long id, long oldest, long recent) {
        this(server, false);
        isRemoteSession = false;
        this.setSessionName("redo session (recovery/replication)");
        this.setTransactionId(id);
        this.oldestUndoLsn = oldest;
        this.firstLsn = oldest;
        this.lastLsn = recent;
        // Registered with false where doBegin passes true, and with -1 as the segment-info
        // generation. The redo path never calls doBegin, so this is the only registration it gets.
        this.getTransactionCoordinator().register(this, false, -1);
    }

    /**
     * Drops the lock manager's record of this session's transaction id, the no-logging
     * registrations and the transaction mark, so the session starts clean when reused.
     */
    @Override
    void doReinitialize() {
        this.getLockManager().clearTransactionId(this);
        this.clearJoinedSegments();
        this.unmarkTransaction();
    }

    /**
     * Returns null when the server has no lock manager. lockInfo is final, so that null is kept
     * for the session's whole life.
     */
    private LockManager.SessionLockInfo createLockHandle() {
        LockManager lockManager = getLockManager();
        if (lockManager == null) {
            return null;
        }
        return lockManager.newSessionLockInfo();
    }

    /**
     * The three counters lowered here are the same three that interruptInternal raises, so one
     * call cancels exactly one interrupt in all of them.
     */
    @Override
    void clearServerSideInterruptStatus() {
        getLockManager().decrementInterrupts(this);
        // This clears one interrupt. reinitializeServerSideInterruptStatus resets the count to 0
        // instead.
        interruptCount.decrementAndGet();
        decrementSessionInterrupted();
    }

    /**
     * Both interrupt-reset methods first mark the session rollback-only. They differ only in
     * whether every pending interrupt is cleared or just one.
     */
    @Override
    void reinitializeInterruptStatus() {
        setSessionRollbackOnly();
        reinitializeServerSideInterruptStatus();
    }

    @Override
    void clearInterruptStatus() {
        setSessionRollbackOnly();
        clearServerSideInterruptStatus();
    }

    /**
     * Clears every pending interrupt at once in the lock manager, interruptCount and the base
     * session's counter, the three places interruptInternal increments.
     */
    @Override
    void reinitializeServerSideInterruptStatus() {
        getLockManager().clearInterrupts(this);
        interruptCount.getAndSet(0);
        sessionInterrupted = 0;
    }

    /**
     * Public access fails once terminate has run. getServerInternal returns the field without that
     * check.
     */
    public LocalServer getKernelServer() {
        checkNotTerminated();
        return server;
    }

    @Override
    Server getServerInternal() {
        return server;
    }

    private TransactionRegistry getTransactionCoordinator() {
        return server.getTransactionManager();
    }

    LockManager getLockManager() {
        return server.getLockManager();
    }

    LogManager getLogManager() {
        return getKernelServer().getLogManager();
    }

    /**
     * Returns only after the log is flushed through lsn. switchOffLogging uses it so the
     * no-logging record is on disk before the segment is registered.
     */
    public void forceLog(long lsn) {
        getLogManager().flushToLSN(lsn);
    }

    /**
     * Every call replaces the LSN for all registered segments. For example, after adding s1 with
     * 500 and s2 with 700, both segments use 700.
     */
    public void addNoLoggingSegment(String id, long useLSN) {
        noLoggingSegmentIds.add(id);
        noLoggingLsn = useLSN;
    }

    /**
     * Called at checkpoint, cleanup and reinitialise. After it, getNoLoggingLsn fails its
     * assertion until addNoLoggingSegment is called again.
     */
    public void clearJoinedSegments() {
        noLoggingSegmentIds.clear();
        noLoggingLsn = 0L;
    }

    /**
     * Read-only view that reflects later changes. createSegmentInternalStructures copies the ids
     * from it into a helper session.
     */
    public Set<String> getNoLoggingSegmentIds() {
        return Collections.unmodifiableSet(noLoggingSegmentIds);
    }

    /**
     * The bootstrap is saved only when logging was switched off for at least one segment in this
     * transaction.
     */
    private void saveNoLoggingBootstrap() {
        if (!noLoggingSegmentIds.isEmpty()) {
            getKernelServer().saveBootstrap(false, noLoggingSegmentIds);
        }
    }

    /**
     * Undoes switching logging off for this session's segments at the end of the transaction. Only
     * kind-1 segments, which are tree segments, carry a logging state. Every segment is given back
     * to the index cleaner.
     */
    private void restoreNoLoggingSegments() {
        // When checkDbPage returns false, the segments stay busy and excluded from the index
        // cleaner.
        if (!checkDbPage()) {
            return;
        }
        Database2 db1 = getDatabaseForPage(getDatabasePage());
        for (String id : noLoggingSegmentIds) {
            Segment segment = db1.getSegment(id);
            // Only version-1 segments are cast to TreeSegment, so the cast is never tried on other
            // segment kinds.
            if (segment.getVersion() == 1) {
                segment.setBusy(false);
                TreeSegment treeSegm = (TreeSegment) segment;
                treeSegm.resetPendingCount();
            }
            // Reverses the addExcludedSegment call made by prepareSwitchOffLogging, for every
            // segment whatever its version.
            server.getCleaner().removeExcludedSegment(id);
        }
    }

    public boolean isNoLoggingSegment(String id) {
        return noLoggingSegmentIds.contains(id);
    }

    /**
     * The no-logging LSN is set only by addNoLoggingSegment; reading it before that breaks the
     * assertion.
     */
    public long getNoLoggingLsn() {
        assert noLoggingLsn != 0L;
        return noLoggingLsn;
    }

    /**
     * Pages are handed out one at a time from an extent cached per segment. A missing allocation
     * size (0) falls back to 8 pages. For a temporary segment the extent goes straight back to the
     * segment while its pages are still handed out from the cache. For that reason releaseExtents
     * skips temporary segments.
     */
    private long allocateSegmentPage(Segment segment) {
        // Fails before any extent is touched if the server has not started.
        server.checkStarted();
        Segment.Extent oldExtent = freeExtents.get(segment);
        if (oldExtent == null) {
            // A size set through setAllocationExtentSize wins. createSegmentInternalStructures
            // uses that to allocate page by page (size 1) while building a segment, then sets 8.
            int size = getAllocationExtentSize(segment.getId());
            if (size == 0) {
                size = 8;
            }
            oldExtent = segment.allocateExtent(this, size, Integer.MAX_VALUE);
            if (segment.isTemporary()) {
                segment.freeExtent(this, oldExtent);
            }
        } else {
            assert !oldExtent.isEmpty();
        }
        // Hands out the first page and keeps the rest cached. For example, an 8-page extent
        // starting at page 100 returns 100 and caches 101 to 107. The eighth call returns 107 and
        // removes the entry, so the ninth call allocates a new extent.
        long id = oldExtent.getFirstPage();
        Segment.Extent newExtent = oldExtent.withoutFirstPage();
        if (newExtent.isEmpty()) {
            freeExtents.remove(segment);
        } else {
            freeExtents.put(segment, newExtent);
        }
        return id;
    }

    /**
     * Each object has its own extent, and the extent size doubles every time one runs out. For
     * example, the first extent has 8 pages; once those are used the pair holds (null, 16), and
     * the next extent allocated has 16 pages, then 32.
     */
    private long allocateObjectPage(long objectId) {
        server.checkStarted();
        Pair<Segment.Extent, Integer> pair = objectFreeExtents.get(objectId);
        Segment.Extent oldExtent = pair != null ? pair.first : null;
        // A missing pair means the object has no extent yet, so it starts at 8 pages. A pair with
        // a null extent means the previous extent is used up, and its size field already holds the
        // doubled size.
        int initialExtentSize = pair == null ? 8 : pair.second.intValue();
        if (pair != null && pair.first != null) {
            assert !oldExtent.isEmpty();
        } else {
            // The owning segment comes from the page part of the object id, so every extent of an
            // object is taken from the segment that holds the object itself.
            long pageid = StoredObject.getPageidFromPS(objectId);
            Segment segment = getSegmentRefForPage(pageid).getSegment();
            oldExtent = segment.allocateExtent(this, initialExtentSize, Integer.MAX_VALUE);
            if (segment.isTemporary()) {
                segment.freeExtent(this, oldExtent);
            }
        }
        long id = oldExtent.getFirstPage();
        Segment.Extent newExtent = oldExtent.withoutFirstPage();
        if (newExtent.isEmpty()) {
            // the next extent for this object doubles in size
            objectFreeExtents.put(objectId, new Pair<>(null, initialExtentSize * 2));
        } else {
            objectFreeExtents.put(objectId, new Pair<>(newExtent, initialExtentSize));
        }
        return id;
    }

    /**
     * When objectId is null, the page comes from the owner's segment extent; otherwise it comes
     * from the object's own growing extent. Temporary pages never get an owner-cache entry.
     */
    @Override
    long allocateFreePage(long ownerId, Long objectId, boolean temporaryPage) {
        // Every page needs a real owner; 0 is never accepted.
        assert ownerId != 0L;
        long pageid;
        if (objectId == null) {
            Segment segment = server.getDataFile(ownerId).getSegment();
            pageid = allocateSegmentPage(segment);
        } else {
            pageid = allocateObjectPage(objectId);
        }
        if (!temporaryPage) {
            // The owner cache maps the new page to ownerId. flushWritablePage removes the entry
            // when a new non-temporary page is written.
            server.getPageAccessor().put(pageid, ownerId);
        }
        return pageid;
    }

    /**
     * A non-temporary page in a temporary segment is rejected, and so is any allocation on a
     * read-only server. A new persistent page is its own owner and is locked with lock type 1
     * straight away.
     */
    @Override
    long allocateFreePage(SegmentBase segmentRef, boolean temporaryPage) {
        Segment segment = segmentRef.getSegment();
        // Passing true asks for the binding check regardless of this session's checkBinding
        // setting.
        segment.checkWritable(true);
        if (segment.isTemporary()) {
            if (!temporaryPage) {
                throw new MinetraException(MinetraException.SEGMENT_TEMPORARY, segment.getId());
            }
        } else if (server.isReadOnly()) {
            throw new MinetraException(MinetraException.TRANSACTION_READONLY);
        }
        long pageid = allocateSegmentPage(segment);
        if (!temporaryPage) {
            // Unlike the owner-id variant, the page here is recorded as its own owner, so the lock
            // taken next is on the page itself.
            server.getPageAccessor().put(pageid, pageid);
            // The lock goes through lockResource, so lock type 1 also rechecks that the server is
            // started and the segment writable.
            lock(pageid, 1);
        }
        return pageid;
    }

    /**
     * Released pages of temporary segments are ignored. Other pages join their segment's released
     * run and leave the owner cache.
     */
    @Override
    void doReleasePage(long id) {
        Segment segment = server.getDataFile(id).getSegment();
        if (!segment.isTemporary()) {
            addReleasedPage(segment, id);
            server.getPageAccessor().remove(id);
        }
    }

    /**
     * A released page is merged into the segment's current released extent when addPage accepts
     * it. When addPage returns null, the current run is freed to the segment and the page starts a
     * new one-page extent.
     */
    private void addReleasedPage(Segment segment, long id) {
        Segment.Extent oldExtent = releasedExtents.get(segment);
        if (oldExtent != null) {
            // At most one open run is kept per segment. A page that merge cannot add to the run
            // makes the whole run go back to the segment first, and then the page starts a new
            // run.
            Segment.Extent modExtent = oldExtent.merge(id);
            if (modExtent != null) {
                releasedExtents.put(segment, modExtent);
                return;
            }
            segment.freeExtent(this, oldExtent);
        }
        Segment.Extent newExtent = new Segment.Extent(id, 1);
        releasedExtents.put(segment, newExtent);
    }

    // Rebuilds the page as it was before the oldest undo LSN by undoing newer log records on a copy.
    CachedPage loadPageImpl(long pageid) {
        CachedPage pageImpl = getBufferPool().readPage(server, pageid, getContext());
        // On a read-only server the stored page is returned unchanged, and no B-tree cleanup is
        // scheduled for it.
        if (getKernelServer().isReadOnly()) {
            return pageImpl;
        }
        byte[] data = pageImpl.getData();
        // Cleanup scheduling looks at the stored page data before any copy is made.
        BTreeIndex.scheduleCleanupIfNeeded(this, data, pageid);
        // If the LSN read from the page is below oldestUndoLsn, no record in the undo range
        // touched the page, so the stored page is returned unchanged.
        long lsn = BTreeIndex.getPrevPageLSN(data);
        if (lsn < oldestUndoLsn) {
            return pageImpl;
        }
        long protoLSN = CachedPage.readLsn(data);
        // Undo is applied only to this copy, so the buffered page itself never holds rolled-back
        // data.
        CachedPage copy = getBufferPool().copyPage(pageid, pageImpl, (Page) null);
        // The copy's LSN is the page's proto LSN with the top bit set, which keeps it apart from
        // the LSN of the live page.
        copy.restoreLsn(protoLSN | 0x8000000000000000L);
        data = copy.getData();
        // Each record links to the previous record for the same page, so only this page's history
        // is walked, newest first. For example, with oldestUndoLsn 500 and a chain 900, 700, 400,
        // records 900 and 700 are looked at and 400 ends the loop.
        do {
            byte[] log = getLogManager().readLogRecord(lsn);
            // A record the snapshot can already see is not undone, but the walk still follows its
            // link to older records.
            if (mustUndo(lsn, log)) {
                LogRecord.undo(lsn, log, data);
            }
            lsn = BtreeLogRecord.getPrevPageLSN(log);
        } while (lsn >= oldestUndoLsn);
        return copy;
    }

    /**
     * Builds the version of a page that this read-only session's snapshot should see. The latch is
     * held only while the original page is read and copied. The first pass passes null data to
     * undoPageImage, so it only walks the record chain and decides whether a copy is needed. The
     * records are then applied to the private copy after the latch is released.
     */
    private CachedPage getReadOnlyPage(long pageid) {
        assert getReadOnlyMode();
        // The read latch on the page id is held while the stored page and its LSN are read and, if
        // needed, copied.
        LatchTable.Latch latch = server.getLatchTable().acquireRead(pageid);
        byte[] log;
        CachedPage copy;
        try {
            CachedPage pageImpl = getBufferPool().readPage(server, pageid, getContext());
            if (getKernelServer().isReadOnly()) {
                return pageImpl;
            }
            // The walk starts from the LSN stamped on the stored page, which is its newest change.
            long pageLSN = pageImpl.getLsn();
            do {
                // The stored page is good enough as soon as its newest remaining change is below
                // the undo range or the next record needs no undo.
                if (pageLSN < oldestUndoLsn) {
                    return pageImpl;
                }
                log = getLogManager().readLogRecord(pageLSN);
                if (!mustUndo(pageLSN, log)) {
                    return pageImpl;
                }
                // Any result other than 0 and -1 is taken as the next LSN in the chain and is
                // checked again on the next pass.
                pageLSN = LogRecord.undoPageImage(log, null);
                // A zero LSN ends the chain before the snapshot point. This is expected only for a
                // session named "debug", so the unchanged page is returned.
                if (pageLSN == 0L) {
                    assert "debug".equals(getSessionName()) : "pageid: " + pageid + "oldestUndoLSN: " + oldestUndoLsn;
                    return pageImpl;
                }
            } while (pageLSN != -1L);
            // This point is reached only when undoPageImage returned -1. The copy then takes the
            // records, starting from the last record read.
            copy = getBufferPool().copyPage(pageid, pageImpl, (Page) null);
        } finally {
            // The latch is released before any record is applied. log still holds the record read
            // last under the latch, and the second loop starts from it.
            latch.release();
        }
        long pageLSN;
        do {
            // Each step applies one record to the copy and gets the LSN to continue from. The walk
            // stops below oldestUndoLsn or at the first record the snapshot does not need undone.
            pageLSN = LogRecord.undoPageImage(log, copy.getData());
            if (pageLSN == 0L) {
                assert "debug".equals(getSessionName());
                return copy;
            }
            // The copy's LSN follows the last record applied, so it shows how far back the rebuild
            // went.
            copy.restoreLsn(pageLSN);
            if (pageLSN < oldestUndoLsn) {
                return copy;
            }
            log = getLogManager().readLogRecord(pageLSN);
        } while (mustUndo(pageLSN, log));
        return copy;
    }

    // A record must be undone if it is newer than the snapshot or belongs to a transaction active in it.
    private boolean mustUndo(long pageLSN, byte[] log) {
        // For example, with a snapshot LSN of 1000, a record at 1200 is always undone. A record at
        // 800 is undone only if its transaction was still active when the snapshot was taken.
        boolean mustUndo = pageLSN >= snapshot.getSnapshotLSN() || snapshot.contains(LogRecord.getTransactionId(log));
        // A segment-init or library-create record that must be undone means the snapshot is older
        // than a logging switch-off. The log cannot rebuild the state before it, so the read
        // fails.
        if (mustUndo && isNoLoggingRecord(log)) {
            throw new MinetraException(MinetraException.SNAPSHOT_TOO_OLD, "there are no log records to reconstruct a snapshot");
        }
        return mustUndo;
    }

    /**
     * True only for segment-init and library-create records, the two record types switchOffLogging
     * writes.
     */
    private boolean isNoLoggingRecord(byte[] log) {
        if (LogRecord.getType(log) != SegmentInitLog.SEGMENT_INIT_TYPE && LogRecord.getType(log) != LibraryCreateLog.LIBRARY_CREATE_TYPE) {
            return false;
        }
        return true;
    }

    /**
     * Page reads in exclusive mode, or by read-only sessions on read-only segments, skip both
     * snapshot building and locking. Other read-only sessions get their snapshot version. Updating
     * sessions lock the page's owner after reading the page.
     */
    @Override
    CachedPage findReadOnlyPageImpl(long pageid, int lockType) {
        // Access checks run on every path, including the plain reads that take no lock and build
        // no snapshot.
        checkSegmentAccess(pageid);
        CachedPage p;
        // The test reads: the server is writable, and either the session updates or the page is
        // not in a read-only segment. For example, a read-only session reading a READ_ONLY segment
        // on a writable server falls to the plain read at the end.
        if (!server.isReadOnly() && (!getReadOnlyMode() || !isReadOnlySegmentPage(pageid))) {
            if (getReadOnlyMode()) {
                p = getReadOnlyPage(pageid);
            } else {
                p = getBufferPool().getPage(server, pageid, getContext());
                // Locks are taken on the page's owner rather than on the page, so all pages of one
                // owner share one lock.
                long ownerId = Page.getOwnerId(p.getData());
                // A true result from lock makes the page be read again, because the copy read
                // before locking may be out of date.
                if (lock(ownerId, lockType)) {
                    p = getBufferPool().getPage(server, pageid, getContext());
                }
            }
        } else {
            p = getBufferPool().getPage(server, pageid, getContext());
        }
        return p;
    }

    /**
     * RAM segment pages are not checked. A read-only session may not touch a segment that was
     * being detached when its transaction began, because the map is the copy taken in doBegin.
     * Temporary segments are never checked for binding.
     */
    private void checkSegmentAccess(long pageid) {
        if (!isRamSegmentPage(pageid)) {
            Segment segment = server.getDataFile(pageid).getSegment();
            // containsValue searches the ids under every key, so a segment counts as detaching
            // whichever detach point listed it.
            if (getReadOnlyMode() && getDetachingSegmentsSnapshot().containsValue(segment.getId())) {
                throw new MinetraException(MinetraException.SEGMENT_BEING_DETACHED,
                        "Cannot access a segment which is currently being detached by another transaction");
            }
            // A local copy, so the exception for temporary segments does not change the
            // session-wide flag.
            boolean checkBinding = this.checkBinding;
            if (segment.isTemporary()) {
                checkBinding = false;
            }
            segment.checkAccessible(checkBinding, checkUsability);
        }
    }

    /**
     * RAM segment pages never count as read-only here. Only a segment state of READ_ONLY does.
     */
    private boolean isReadOnlySegmentPage(long pageid) {
        boolean result = false;
        if (!isRamSegmentPage(pageid)) {
            Segment segment = server.getDataFile(pageid).getSegment();
            if (segment.getState() == MinetraSegmentIf.SegmentState.READ_ONLY) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Temporary pages (page type 1) are written with no log record. NO_LOGGING pages also get no
     * log record, but pages of segments switched off in this session carry the no-logging LSN.
     * Updated pages log a delta against the stored version and have an undo record. New pages log
     * a full image, which is only allowed with FULL_LOGGING.
     */
    @Override
    void flushWritablePage(CachedPage pageImpl, boolean updated) {
        long pageid = pageImpl.getPageId();
        byte[] data = pageImpl.getData();
        int type = Page.readPageType(data);
        // Temporary pages are handed back to the pool without being marked dirty and without an
        // undo record.
        boolean temporaryPage = type == 1;
        boolean hasUndoRecord;
        if (temporaryPage) {
            hasUndoRecord = false;
        } else {
            // Every non-temporary page is marked dirty in this session before any log record is
            // written for it.
            getBufferPool().markDirtyInSession(this, pageImpl, 0L);
            Session.LoggingOptions options = pageImpl.getLoggingOption();
            if (options == Session.LoggingOptions.NO_LOGGING) {
                hasUndoRecord = false;
                String segmId = getSegmentRefForPage(pageid).getId();
                if (isNoLoggingSegment(segmId)) {
                    // Only segments switched off in this session are stamped with the no-logging
                    // LSN. Other NO_LOGGING pages keep the LSN they already had.
                    pageImpl.updateLsn(getNoLoggingLsn());
                }
            } else {
                if (updated) {
                    // The delta is computed against the version readPage returns from storage, so
                    // it covers every change made since the page was last written.
                    CachedPage oldpage = getBufferPool().readPage(server, pageid, getContext());
                    long lsn = logPageDelta(pageid, data, oldpage.getData());
                    pageImpl.updateLsn(lsn);
                } else {
                    if (options != Session.LoggingOptions.FULL_LOGGING) {
                        throw new MinetraException(MinetraException.INTERNAL_ERROR, "options: " + options);
                    }
                    long lsn = logFullPage(pageid, data);
                    pageImpl.updateLsn(lsn);
                }
                // Only logged updates carry an undo record into the buffer pool. New pages and
                // unlogged pages pass false.
                hasUndoRecord = updated;
            }
        }
        getBufferPool().replacePageInSession(this, pageid, pageImpl, hasUndoRecord);
        // Only a new, non-temporary page reaches this step. Its owner entry was added when the
        // page was allocated, so it is removed now that the page is written.
        if (!updated && !temporaryPage) {
            PageOwnerMap ownerCache = server.getPageAccessor();
            boolean removed = ownerCache.remove(pageid);
            assert removed : "pageid = " + pageid + " ownerCache = " + ownerCache;
        }
    }

    /**
     * A new wrapper bound to this session is created on every call.
     */
    public LocalSegment getSegmentRefForPage(long pageid) {
        Segment segment = server.getDataFile(pageid).getSegment();
        return new LocalSegment(segment, this);
    }

    private Database2 getSegmentDatabase(DatabaseImpl dbRef) {
        if (dbRef == null) {
            return null;
        }
        long dbPage = dbRef.getPageid();
        return getDatabaseForPage(dbPage);
    }

    /**
     * The database is found through the segment that holds the database page, not by name.
     */
    private Database2 getDatabaseForPage(long dbPage) {
        DataFile datafile = server.getDataFile(dbPage);
        Segment segment = datafile.getSegment();
        return segment.getDatabase();
    }

    /**
     * With useDefault, an unknown id resolves to the database's default segment instead of
     * failing. Without it, the call throws SEGMENT_ID_UNKNOWN.
     */
    public LocalSegment findSegmentRef(DatabaseImpl database, String id, boolean useDefault) {
        Database2 db = getSegmentDatabase(database);
        Segment segment = db.getSegment(id);
        if (segment == null) {
            if (!useDefault) {
                throw new MinetraException(MinetraException.SEGMENT_ID_UNKNOWN, id);
            }
            segment = db.getDefaultSegment();
        }
        return new LocalSegment(segment, this);
    }

    @Override
    AbstractDataFile getDatafileRef(long pageid) {
        DataFile file = server.getDataFile(pageid);
        return new LocalDatafileRef(file, this);
    }

    /**
     * The segment list is read under the segments read lock, but iteration happens after the lock
     * is released.
     */
    @Override
    IterableIterator<LocalSegment> getSegments(DatabaseImpl database) {
        Database2 db = getSegmentDatabase(database);
        Collection<Segment> segments;
        try (LocalServer.LockHandle lock = getKernelServer().readLock()) {
            segments = db.getSegments();
        }
        Iterator<Segment> iterator = segments.iterator();
        return new AbstractIterableIterator() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public LocalSegment next() {
                return new LocalSegment(iterator.next(), TransactionSession.this);
            }
        };
    }

    /**
     * Returns null when the segment has no object page recorded (page id 0). Otherwise the list
     * object is read from slot 0 of that page.
     */
    public LuceneIndexListSegment getSegmentObjRef(SegmentBase segment) {
        long pageid = segment.getSegment().getSegmentPageRef(this);
        if (pageid == 0L) {
            return null;
        }
        Page page = getPage(pageid);
        return new LuceneIndexListSegment(page, 0);
    }

    /**
     * Skips unusable, detached and detach-point segments. hasNext keeps the next match in pending,
     * so calling it more than once does not skip entries.
     */
    @Override
    IterableIterator<LocalSegment> getAttachedAndUsableSegments(DatabaseImpl database) {
        Database2 db = getSegmentDatabase(database);
        Collection<Segment> segments;
        try (LocalServer.LockHandle lock = getKernelServer().readLock()) {
            segments = db.getSegments();
        }
        Iterator<Segment> iterator = segments.iterator();
        return new AbstractIterableIterator() {
            private Segment pending;

            @Override
            public boolean hasNext() {
                if (pending == null) {
                    while (iterator.hasNext()) {
                        // A rejected candidate is dropped by setting pending back to null. Once
                        // the source iterator is used up, pending stays null and hasNext returns
                        // false.
                        pending = iterator.next();
                        if (pending.isUsable() && pending.getState() != MinetraSegmentIf.SegmentState.DETACHED
                                && pending.getState() != MinetraSegmentIf.SegmentState.DETACH_POINT) {
                            break;
                        }
                        pending = null;
                    }
                }
                if (pending != null) {
                    return true;
                }
                return false;
            }

            @Override
            public LocalSegment next() {
                // next calls hasNext itself, so it also works without a separate hasNext call.
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                LocalSegment ref = new LocalSegment(pending, TransactionSession.this);
                pending = null;
                return ref;
            }
        };
    }

    /**
     * Returns 0 when the segment has no index list, the same case getSegmentObjRef reports as
     * null.
     */
    @Override
    public long getSegmentLIListId(SegmentBase segment) {
        LuceneIndexListSegment segmentObjectRef = getSegmentObjRef(segment);
        if (segmentObjectRef == null) {
            return 0L;
        }
        return segmentObjectRef.getLIListId();
    }

    /**
     * Temporary segments are dropped. The result is a new list the caller may change.
     */
    Collection<LocalSegment> getPersistentSegments(DatabaseImpl database) {
        Collection<LocalSegment> segments = Lists.newArrayList();
        for (LocalSegment segmRef : getSegments(database)) {
            if (!segmRef.isTemporary()) {
                segments.add(segmRef);
            }
        }
        return segments;
    }

    /**
     * Collects the distinct library paths of detachable root segments bound to nodeName. The name
     * test compares each segment's database with the one the segments came from. A null or empty
     * library path is skipped.
     */
    @Override
    Collection<String> getAllLibraries(DatabaseImpl database, String nodeName) {
        Database2 db = getSegmentDatabase(database);
        String dbName = db.getName();
        Collection<Segment> segments;
        try (LocalServer.LockHandle lock = getKernelServer().readLock()) {
            segments = db.getSegments();
        }
        Collection<String> libPaths = Sets.newHashSet();
        for (Segment segment : segments) {
            if (segment.getDatabase().getName().equals(dbName)
                    && segment.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT
                    && segment.getBindingNodes().contains(nodeName) && segment.getLibraryPath() != null
                    && !segment.getLibraryPath().isEmpty()) {
                libPaths.add(segment.getLibraryPath());
            }
        }
        return libPaths;
    }

    @Override
    String getDatabaseName(DatabaseImpl database) {
        Database2 db = getSegmentDatabase(database);
        return db.getName();
    }

    @Override
    void renameDatabase(DatabaseImpl database, String newDatabaseName) {
        Database2 db = getSegmentDatabase(database);
        db.renameDatabase(newDatabaseName, 0L);
    }

    @Override
    String getAddressForNode(String nodeName, boolean ssl) {
        return getKernelServer().getAddressForNode(nodeName, ssl);
    }

    public long getOldestUndoLSN() {
        return oldestUndoLsn;
    }

    /**
     * Asks the server for the named node's next LSN. The no-argument version below reads the local
     * log instead.
     */
    @Override
    public long getNextLSN(String nodeName) {
        return server.getNextLSN(nodeName);
    }

    public long getNextLSN() {
        return getLogManager().getNextLSN();
    }

    public long getLastLsn() {
        return lastLsn;
    }

    /**
     * Written by appendLogRecord for each new record, by redo for each replayed one, and reset to
     * 0 by finishTransaction.
     */
    void setLastLsn(long lsn) {
        lastLsn = lsn;
    }

    long getFirstLsn() {
        return firstLsn;
    }

    /**
     * Only the reference changes here. Usage counts are taken in doBegin and released in
     * finishTransaction.
     */
    private void setPrimaryDatabase(Database2 db) {
        primaryDatabase = db;
    }

    /**
     * A secondary database joins the running transaction straight away. The set and the session's
     * secondary map must stay the same size.
     */
    private void addSecondaryDatabase(Database2 db) {
        // A secondary database can only join after a primary database is set.
        assert primaryDatabase != null;
        if (db != null) {
            secondaryDatabases.add(db);
            db.acquireUsage();
        }
        assert secondaryDatabases.size() == getSecondaryDBMap().size();
    }

    /**
     * Read-only transactions take their snapshot while holding the server's detach lock, after new
     * read-only transactions are allowed again. The detaching-segment map is copied at this point,
     * so checkSegmentAccess works against the state as it was at begin. The snapshot is taken and
     * the session registered inside the coordinator's monitor, so no transaction can start or end
     * between the two steps. An updating transaction only records the next LSN as its oldest undo
     * LSN.
     */
    @Override
    void doBegin() {
        // Pending deletes and the segment-info generation left by an earlier transaction are
        // dropped before anything else happens.
        filesToDelete.clear();
        segmentInfoGeneration = -1;
        // A usage count is taken on every database the transaction may touch. finishTransaction
        // releases each one, so the two loops must stay in step.
        if (primaryDatabase != null) {
            primaryDatabase.acquireUsage();
        }
        for (Database2 db : secondaryDatabases) {
            assert db != null;
            db.acquireUsage();
        }
        // Both LSNs start at 0, so finishTransaction can tell whether this transaction logged
        // anything.
        lastLsn = 0L;
        firstLsn = 0L;
        if (server.isReadOnly()) {
            // On a read-only server every transaction gets id 1 and generation 0, and nothing is
            // registered with the coordinator.
            setTransactionId(1L);
            resetSegmentInfoGeneration();
        } else {
            if (getReadOnlyMode()) {
                // The suspend lock is released in finally, even if the wait or the snapshot
                // throws.
                server.getSuspendLock().lock();
                try {
                    server.awaitReadOnlyResumed();
                    detachingSegments.clear();
                    // The copy is rebuilt key by key at each begin, so segments that finished
                    // detaching since the last transaction no longer block access.
                    for (Long key : server.getDetachPoints().keySet()) {
                        detachingSegments.putAll(key, server.getDetachPoints().get(key));
                    }
                    synchronized (getTransactionCoordinator()) {
                        snapshot = getTransactionCoordinator().takeSnapshot();
                        oldestUndoLsn = snapshot.getOldestUndoLSN();
                        getTransactionCoordinator().register(this, true, -1);
                    }
                } finally {
                    server.getSuspendLock().unlock();
                }
            } else {
                // For an updating transaction the undo range starts at the log end at begin, so
                // only records written from now on fall inside it.
                oldestUndoLsn = getLogManager().getNextLSN();
                getTransactionCoordinator().register(this, true, -1);
            }
            // The data files of segments that are unusable at begin are flagged for the whole
            // transaction.
            if (primaryDatabase != null) {
                for (Segment segment : primaryDatabase.getSegments()) {
                    if (!segment.isUsable()) {
                        for (DataFile datafile : segment.getDataFiles()) {
                            unusableSegmentFiles.set(datafile.getFileId());
                        }
                    }
                }
            }
        }
    }

    /**
     * Closes the transaction log-wise. If nothing was logged (lastLsn is 0), no end record is
     * written and the transaction is never weakly committed. With commitOption 2 the end record is
     * forced and replicated before returning. With 1 it is flushed, and with any other value it is
     * only appended. Only options 1 and other values leave the transaction weakly committed.
     * Cached extents are released and the no-logging bootstrap is saved while the transaction id
     * is still set; writeLogRecord requires a non-zero id.
     */
    private void finishTransaction(boolean committed, int commitOption) {
        // Parallel query results and cached repair tools are dropped before anything is logged or
        // released.
        closeAndRemoveAllParallelResults();
        repairTools.clear();
        releaseFreeExtents();
        saveNoLoggingBootstrap();
        boolean weaklyCommitted;
        // lastLsn is 0 only when this transaction logged nothing.
        if (lastLsn == 0L) {
            weaklyCommitted = false;
        } else {
            // committed tells logCommit which outcome to record. The returned LSN is what the
            // flush and the replication wait below work up to.
            long nextLSN = CommitLogRecord.logCommit(this, committed);
            if (commitOption == 2) {
                getLogManager().flushToLSN(nextLSN);
                server.waitForReplication(nextLSN);
                weaklyCommitted = false;
            } else {
                if (commitOption == 1) {
                    getLogManager().flushBufferTo(nextLSN);
                }
                weaklyCommitted = true;
            }
        }
        // A read-only server registered nothing in doBegin, so there is nothing to unregister.
        if (!server.isReadOnly()) {
            unregisterTransaction(weaklyCommitted);
        }
        // The id, LSNs and per-database transactions are reset only after the end record is
        // written and the transaction is unregistered.
        clearTransactionSetIds();
        setLastLsn(0L);
        oldestUndoLsn = 0L;
        firstLsn = 0L;
        setTransactionId(0L);
        if (primaryDatabase != null) {
            primaryDatabase.releaseUsage();
        }
        for (Database2 db : secondaryDatabases) {
            assert db != null;
            db.releaseUsage();
        }
        // The no-logging set is still filled at this point. Callers clear it afterwards with
        // clearJoinedSegments.
        restoreNoLoggingSegments();
        // Counted once per ended transaction, whether by commit, rollback or checkpoint.
        getSessionMonitor().decrementTransactions();
    }

    /**
     * weakly is the value finishTransaction computed: true when an end record was written without
     * commitOption 2.
     */
    public void unregisterTransaction(boolean weakly) {
        getTransactionCoordinator().unregister(this, weakly);
    }

    @Override
    public void addTransactionToSet(String nodeName, AbstractObjectId setId) {
        // Only the local node may be named; any other name fails with error 9506. Adding a set
        // this transaction is already in does nothing.
        checkInTransaction();
        checkJoined();
        Assert.paramNotNull(setId, "setId");
        Assert.isTrue(nodeName.equals(getKernelServer().getNodeName()), 9506);
        if (isTransactionInSet(setId)) {
            return;
        }
        getKernelServer().addToSet(this, setId);
        addTransactionSetId(setId);
    }

    /**
     * A checkpoint commits the current work and starts a new transaction on the same session.
     * Locks are downgraded only between the locked and unlocked external-index post-processing,
     * and only outside exclusive mode.
     */
    @Override
    void doCheckpoint(boolean downgradeLocks, int commitOption) {
        // The end record is written and the transaction unregistered first, so the work so far is
        // durable according to commitOption before any lock changes.
        finishTransaction(true, commitOption);
        // The recorded detach and relocation changes are dropped without being undone, so the
        // checkpoint keeps them.
        detachStateChanges = null;
        previousSegmentStates = null;
        relocatedSegments = null;
        postEndWithLocks(MinetraExternalIndexTransactionalIf.EndOperationType.CHECKPOINT);
        if (downgradeLocks && !server.isReadOnly()) {
            getLockManager().downgradeLocks(this);
        }
        postEndWithoutLocks(MinetraExternalIndexTransactionalIf.EndOperationType.CHECKPOINT);
        server.incrementCheckpoints();
        clearJoinedSegments();
        // No locks are released on this path. The new transaction starts holding what the old one
        // held, downgraded if asked.
        begin();
    }

    @Override
    void doCleanupTransaction(boolean commit, int commitOption) {
        if (!server.isReadOnly()) {
            // Locks are ended in two steps: releaseLocks here, before anything is logged, and
            // endTransaction after the locked post-processing of external indexes.
            getLockManager().releaseLocks(this);
        }
        if (getXaOption() && preparedTimeoutTask != null) {
            // cancel(false) lets a prepared-timeout task that is already running finish.
            preparedTimeoutTask.cancel(false);
        }
        // The id is read before finishTransaction sets it to 0, because releaseLocks below needs
        // the id of the transaction that owns the locks.
        long id = getTransactionId();
        finishTransaction(commit, commitOption);
        // The snapshot, prepare LSN and XA flag are reset only after the end record exists and the
        // transaction is unregistered.
        snapshot = null;
        setPrepareLsn(0L);
        setXaOption(false);
        // On rollback, the bootstrap is saved and then detach-state and relocation changes made
        // during the transaction are undone in memory. A segment whose state only moved within
        // read-only/read-write, or within detach-point/detached, is left as it is.
        if (!commit && (detachStateChanges != null || relocatedSegments != null)) {
            server.saveBootstrap(false, (Set<String>) null);
            if (detachStateChanges != null) {
                for (Pair<Segment, Boolean> segmentPair : detachStateChanges) {
                    if (detachStateChanged(segmentPair.first)) {
                        // Each segment gets back the detach-point flag recorded when it changed.
                        // Pairs live in a set, so a segment changed both ways appears twice.
                        segmentPair.first.applyDetachState(segmentPair.second.booleanValue(), 0L, getContext());
                    }
                }
            }
            if (relocatedSegments != null) {
                for (Quadruple<Segment, Database2, String, Boolean> segmentQuadruple : relocatedSegments) {
                    assert primaryDatabase != null;
                    assert !primaryDatabase.getName().equals(segmentQuadruple.second);
                    // A segment still in its recorded database was not moved, and only the
                    // assertions look at it. Otherwise it is taken out of its current database,
                    // given back its old id, and added to its old database.
                    if (segmentQuadruple.first.getDatabase().getName().equals(segmentQuadruple.second.getName())) {
                        assert segmentQuadruple.first.getId().equals(segmentQuadruple.third);
                        assert segmentQuadruple.second.getSegment(segmentQuadruple.third) != null;
                    } else {
                        assert segmentQuadruple.first.getDatabase().getName().equals(primaryDatabase.getName());
                        assert primaryDatabase.getSegment(segmentQuadruple.first.getId()) != null;
                        assert segmentQuadruple.second.getSegment(segmentQuadruple.third) == null;
                        segmentQuadruple.first.getDatabase().removeSegment(segmentQuadruple.first);
                        segmentQuadruple.first.setId(segmentQuadruple.third);
                        segmentQuadruple.first.setDatabase(segmentQuadruple.second);
                        segmentQuadruple.second.addSegment(segmentQuadruple.first);
                    }
                    // If the segment is still detached after the relocation is undone, the loop
                    // moves on without restoring its detach state; otherwise the state is restored
                    // from the recorded detach-point flag.
                    if (segmentQuadruple.first.getState() == MinetraSegmentIf.SegmentState.DETACH_POINT
                            || segmentQuadruple.first.getState() == MinetraSegmentIf.SegmentState.DETACHED) {
                        continue;
                    }
                    segmentQuadruple.first.applyDetachState(segmentQuadruple.fourth.booleanValue(), 0L, getContext());
                }
            }
        }
        detachStateChanges = null;
        previousSegmentStates = null;
        relocatedSegments = null;
        // External indexes get their locked post-processing before the locks are released, and
        // their unlocked post-processing after.
        MinetraExternalIndexTransactionalIf.EndOperationType type = commit
                ? MinetraExternalIndexTransactionalIf.EndOperationType.COMMIT
                : MinetraExternalIndexTransactionalIf.EndOperationType.ROLLBACK;
        postEndWithLocks(type);
        if (!server.isReadOnly()) {
            getLockManager().endTransaction(this, id);
        }
        // The shared segment lock ends with the transaction. The next transaction must call
        // acquireSegmentLock again.
        sharedSegmentLockId = 0L;
        postEndWithoutLocks(type);
        // Lucene segments queued for deletion are deleted only on commit. On rollback the queue is
        // simply cleared.
        deleteLuceneSegmentsOnEnd(commit, true);
        if (commit) {
            server.incrementCommits();
        } else {
            server.incrementRollbacks();
        }
        // Secondary databases are dropped only here and not at checkpoints, so a checkpoint's new
        // transaction keeps them.
        secondaryDatabases.clear();
        clearCachedConsistencyCheckers();
        // Files queued by externalIndexDelete are removed from disk only on commit, and the queue
        // is cleared either way.
        deletePendingFiles(commit);
        clearJoinedSegments();
        resetLuceneLocals();
        // The transaction manager is told last, after every resource of the transaction has been
        // released.
        getKernelServer().getTransactionManager().transactionEnded(this);
        unmarkTransaction();
    }

    /**
     * A change between read-only and read-write, or between detach-point and detached, does not
     * count as a detach-state change. A segment with no recorded previous state always counts as
     * changed.
     */
    private boolean detachStateChanged(Segment segment) {
        if (previousSegmentStates != null) {
            MinetraSegmentIf.SegmentState currentSegmentState = segment.getState();
            MinetraSegmentIf.SegmentState previousSegmentState = previousSegmentStates.get(segment.getId());
            if (previousSegmentState != null) {
                if (currentSegmentState == previousSegmentState) {
                    return false;
                }
                // For example, READ_ONLY before and READ_WRITE now gives false. READ_WRITE before
                // and DETACHED now gives true.
                if ((currentSegmentState == MinetraSegmentIf.SegmentState.READ_ONLY
                        || currentSegmentState == MinetraSegmentIf.SegmentState.READ_WRITE) && (previousSegmentState
                        == MinetraSegmentIf.SegmentState.READ_ONLY
                        || previousSegmentState == MinetraSegmentIf.SegmentState.READ_WRITE)) {
                    return false;
                }
                if ((currentSegmentState == MinetraSegmentIf.SegmentState.DETACH_POINT
                        || currentSegmentState == MinetraSegmentIf.SegmentState.DETACHED) && (previousSegmentState
                        == MinetraSegmentIf.SegmentState.DETACH_POINT
                        || previousSegmentState == MinetraSegmentIf.SegmentState.DETACHED)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The ids are copied and the queue cleared before any deletion, so the queue is empty
     * afterwards even if deleting throws.
     */
    private void deleteLuceneSegmentsOnEnd(boolean commit, boolean inTransaction) {
        Collection<String> ids = Lists.newArrayList(getLuceneDeleteSegments());
        clearLuceneDeleteSegments();
        if (commit && !ids.isEmpty()) {
            deleteLuceneSegments(ids, inTransaction);
        }
    }

    /**
     * Frees the unused rest of each cached segment extent and object extent, and each pending run
     * of released pages, back to their segments.
     */
    private void releaseFreeExtents() {
        releaseExtents(freeExtents);
        releaseObjectExtents(objectFreeExtents);
        releaseExtents(releasedExtents);
    }

    private void releaseExtents(Map<Segment, Segment.Extent> freePages) {
        for (Map.Entry<Segment, Segment.Extent> entry : freePages.entrySet()) {
            Segment segment = entry.getKey();
            if (!segment.isTemporary()) {
                Segment.Extent extent = entry.getValue();
                segment.freeExtent(this, extent);
            }
        }
        // Each map is cleared after its loop, so a second call frees nothing twice.
        freePages.clear();
    }

    /**
     * The segment is found from the page part of the object id. Entries whose extent ran out (null
     * first) have nothing to free.
     */
    private void releaseObjectExtents(Map<Long, Pair<Segment.Extent, Integer>> freePages) {
        for (Map.Entry<Long, Pair<Segment.Extent, Integer>> entry : freePages.entrySet()) {
            long pageid = StoredObject.getPageidFromPS(entry.getKey().longValue());
            Segment segment = getSegmentRefForPage(pageid).getSegment();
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
        // Only the joined thread may park. unpark wakes that thread.
        checkJoined();
        // The loop repeats LockSupport.park because it can return without unpark being called.
        // Only wakeUp ends the wait.
        while (!wakeUp) {
            LockSupport.park();
        }
    }

    /**
     * The wait is measured against a fixed deadline, so a spurious wake-up does not make it
     * longer. The result is the time left: 0 or less means timed out. For example, with millis 100
     * and unpark after 30 ms, about 70 is returned.
     */
    long parkMillis(long millis) {
        checkJoined();
        long m = millis;
        long deadline = System.currentTimeMillis() + millis;
        for (; !wakeUp && m > 0L; m = deadline - System.currentTimeMillis()) {
            LockSupport.parkUntil(deadline);
        }
        return m;
    }

    /**
     * wakeUp is set before LockSupport.unpark, so the woken thread sees it on its next check. An
     * unpark that comes before park also works, because park then returns at once and the flag
     * ends the loop.
     */
    void unpark() {
        wakeUp = true;
        LockSupport.unpark(getJoinedThread());
    }

    /**
     * This must be called before park or parkMillis. It clears wakeUp, so an earlier unpark does
     * not end the coming wait. It also raises a pending interrupt now instead of waiting for it.
     */
    void prepareWait() {
        checkJoined();
        wakeUp = false;
        if (interruptCount.get() > 0) {
            throwInterrupt();
        }
    }

    /**
     * The server checks the password. prechecked and secondaryDatabase are passed through
     * unchanged.
     */
    @Override
    void doAuthenticate(String userName, String password, String databaseName, boolean prechecked,
            boolean secondaryDatabase) {
        server.authenticate(userName, password, databaseName, this, prechecked, secondaryDatabase);
    }

    /**
     * Logs in through the server's JAAS configuration, with this session as a public credential. A
     * separate system session then makes the database user and its groups match the subject. The
     * user is created if missing, groups not in the subject are removed, and missing groups are
     * created and added. That transaction is retried until it ends without a deadlock. The session
     * is finally authenticated without a password check.
     */
    @Override
    String doJaasConnect(String databaseName, CallbackHandler callbackHandler) {
        Configuration configuration = server.getJavaConfiguration();
        String entry = server.getJavaConfigurationEntry();
        Subject subject = new Subject();
        MinetraDatabasePrincipal principal = new MinetraDatabasePrincipal(databaseName);
        subject.getPrincipals().add(principal);
        // Adding the session as a public credential lets the login modules configured for the
        // entry reach it.
        subject.getPublicCredentials().add(this);
        try {
            LoginContext context = new LoginContext(entry, subject, callbackHandler, configuration);
            context.login();
        } catch (LoginException le) {
            throw new MinetraException(MinetraException.AUTHENTICATION_ERROR, le);
        }
        MinetraNameHandlerIf handler = server.getNameHandler();
        // This check runs after the login succeeded. Without a name handler, the user and group
        // names cannot be taken from the subject.
        if (handler == null) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "JAAS not enabled on this server");
        }
        String userName = handler.getUserName(subject);
        Set<String> groupNames = handler.getGroupNames(subject);
        Database2 db = server.getDatabaseOrFail(databaseName);
        long databasePage = db.getDatabasePage();
        TransactionSession session = server.newTransactionSession();
        session.setSessionName("JAAS login");
        // The helper session logs into the same database as a system user with uid 0 and no
        // groups, outside a transaction.
        session.setPrimaryDatabaseAndUser(databasePage, 0, null, true, false);
        boolean deadlock;
        do {
            deadlock = false;
            session.begin();
            try {
                DatabaseImpl dbRef = session.getDatabaseInternal();
                MinetraUserListIf userlist = dbRef.getUserList();
                MinetraUserIf user = userlist.getUser(userName);
                if (user == null) {
                    // JAAS users are authenticated externally, the stored password is never used
                    user = userlist.addUser(userName, UUID.randomUUID().toString());
                }
                // A null group set leaves the user's existing groups unchanged. An empty set
                // removes all of them.
                if (groupNames != null) {
                    LinkedHashSet<String> desired = new LinkedHashSet<>(groupNames);
                    Iterator<? extends MinetraGroupIf> groups = user.groups();
                    while (groups.hasNext()) {
                        MinetraGroupIf group = groups.next();
                        // remove returns false for a group the subject does not list, and that
                        // group is dropped from the user. Groups that stay are removed from
                        // desired, so desired ends up holding only the groups still to add.
                        if (!desired.remove(group.getName())) {
                            groups.remove();
                        }
                    }
                    if (!desired.isEmpty()) {
                        MinetraGroupListIf grouplist = dbRef.getGroupList();
                        for (String groupName : desired) {
                            MinetraGroupIf group = grouplist.getGroup(groupName);
                            // Groups unknown to the database are created on demand before the user
                            // joins them.
                            if (group == null) {
                                group = grouplist.addGroup(groupName);
                            }
                            user.addGroup(group);
                        }
                    }
                }
                session.commit();
            } catch (MinetraDeadlockException e1) {
                deadlock = true;
            } finally {
                // If commit was not reached, including after a deadlock, the attempt is rolled
                // back before the retry.
                if (session.isOpen()) {
                    session.rollback();
                }
            }
        } while (deadlock);
        // The connecting session is authenticated with an empty password and prechecked true, so
        // the random stored password is never compared.
        server.authenticate(userName, "", databaseName, this, true, false);
        return userName;
    }

    @Override
    public boolean lock(long id, int lockType) {
        // Requests for the shared segment lock return false at once, without touching the lock
        // manager, because the owner's lock already covers them.
        if (sharedSegmentLockId != 0L && id == sharedSegmentLockId) {
            return false;
        }
        // The page id becomes a long resource id, and lockResource then checks and acquires it.
        LockManager.ResourceId rid = getLockManager().createLongId(id);
        return lockResource(rid, lockType);
    }

    /**
     * Lock type 0 is never taken in exclusive mode (false is returned). Types 1 and 2 need an
     * operational server and a writable segment. Any other type is rejected with error 100.
     */
    public boolean lockResource(LockManager.ResourceId rid, int lockType) {
        switch (lockType) {
            case 0:
                if (server.isReadOnly()) {
                    return false;
                }
                break;
            case 1:
            case 2:
                server.checkStarted();
                // The writable check looks at the resource's root page. RAM-segment pages, and any
                // page while skipWritableCheck is set, pass it.
                checkSegmentWritable(rid.getRoot(), checkBinding);
                break;
            default:
                throw new MinetraException(MinetraException.INVALID_PARAMETER, "Lock mode = " + lockType);
        }
        // The acquire result is passed up. findReadOnlyPageImpl reads the page again when it is
        // true.
        return getLockManager().acquire(this, rid, lockType, waitOption);
    }

    /**
     * Whether this session holds the segment lock: the write lock on the segment's super page,
     * which owns the segment's structure pages.
     */
    public boolean holdsSegmentLock(String segmentId) {
        // Only this session's write locks are searched, so a read lock on the super page does not
        // count.
        LockManager.ResourceId rid = getLockManager().createLongId(getSuperPageId(segmentId));
        return getLockManager().listWriteLocks(this).contains(rid);
    }

    /**
     * The lock owner of this session: locks are held per session.
     */
    public TransactionSession getLockOwner() {
        return this;
    }

    /**
     * Takes the segment lock under the owner's hold: while the owner holds it, this session's
     * requests for it are granted through the owner until this transaction ends; otherwise it is
     * taken as a write lock of this session.
     */
    public void acquireSegmentLock(String segmentId, TransactionSession owner) {
        // The super page id is found in the owner's database, and the else branch locks that same
        // page for this session.
        long superPageId = owner.getSuperPageId(segmentId);
        if (owner.holdsSegmentLock(segmentId)) {
            sharedSegmentLockId = superPageId;
        } else {
            lock(superPageId, 1);
        }
    }

    /**
     * An unknown segment id throws SEGMENT_ID_UNKNOWN, since no default segment is used here.
     */
    private long getSuperPageId(String segmentId) {
        return findSegmentRef(getDatabase(), segmentId, false).getSegment().getSuperPageId();
    }

    /**
     * Whoever latches a segment's super page sets this flag and clears it again, and isLatched
     * reports it.
     */
    void markSuperblockLatched() {
        superblockLatched = true;
    }

    void unmarkSuperblockLatched() {
        superblockLatched = false;
    }

    boolean isLatched() {
        return superblockLatched;
    }

    /**
     * Takes a lock again during recovery, for a transaction the checkpoint record lists, without
     * the started and writable checks of lockResource.
     */
    void addWriteLock(LockManager.ResourceId rid, int lockType) {
        getLockManager().acquire(this, rid, lockType, waitOption);
    }

    /**
     * skipWritableCheck switches this check off for every page while it is set; the pageid passed
     * to setSkipWritableCheck is ignored.
     */
    private void checkSegmentWritable(long pageid, boolean checkBinding) {
        if (!skipWritableCheck && !isRamSegmentPage(pageid)) {
            Segment segment = server.getDataFile(pageid).getSegment();
            segment.checkWritable(checkBinding);
        }
    }

    /**
     * Ends the lock manager's record for the current transaction id without the rest of the
     * cleanup done in doCleanupTransaction.
     */
    public void releaseAllLocks() {
        getLockManager().endTransaction(this, getTransactionId());
    }

    /**
     * The record is stamped with this transaction's id before it is appended. firstLsn keeps the
     * first LSN written in the transaction, and lastLsn always holds the newest.
     */
    public long appendLogRecord(byte[] record, int length) {
        long transId = getTransactionId();
        assert transId != 0L;
        // The transaction id is written into the caller's record bytes, so the buffer is changed
        // in place before it is appended.
        LogRecord.setTransactionId(record, transId);
        long lsn = getLogManager().addLogRecord(record, length);
        setLastLsn(lsn);
        // firstLsn keeps the first value until finishTransaction resets it, while lastLsn follows
        // every record.
        if (firstLsn == 0L) {
            firstLsn = lsn;
        }
        return lsn;
    }

    /**
     * The record is built in the shared logRecordBuffer, so it must be logged before another
     * record is built. The previous LSN links this transaction's records into the chain that
     * rollbackAllUpdates follows. Segments with logging switched off in this session are not
     * logged; they get the no-logging LSN.
     */
    private long logFullPage(long pageid, byte[] newdata) {
        String segmId = getSegmentRefForPage(pageid).getId();
        if (isNoLoggingSegment(segmId)) {
            // Returning the no-logging LSN makes the page carry the switch-off point instead of a
            // new record.
            return getNoLoggingLsn();
        }
        byte[] record = logRecordBuffer;
        LogRecord.setPrevLsn(record, lastLsn);
        PageLogRecord.setPageId(record, pageid);
        // encodeRecord fills the body after the header fields set above and returns the total
        // length to append.
        int length = PageOwnerLogRecord.encodeRecord(record, newdata);
        return PageLogRecord.appendRecord(record, length, this, pageid);
    }

    /**
     * Same layout as logFullPage, but the body holds only the differences between the new and the
     * stored page contents.
     */
    private long logPageDelta(long pageid, byte[] newdata, byte[] olddata) {
        String segmId = getSegmentRefForPage(pageid).getId();
        if (isNoLoggingSegment(segmId)) {
            return getNoLoggingLsn();
        }
        byte[] record = logRecordBuffer;
        LogRecord.setPrevLsn(record, lastLsn);
        PageLogRecord.setPageId(record, pageid);
        int length = PageDeltaLogRecord.logDelta(record, newdata, olddata);
        return PageLogRecord.appendRecord(record, length, this, pageid);
    }

    /**
     * Requests that fit get the shared per-session buffer, which a later call will overwrite.
     * Larger requests get a new array.
     */
    public byte[] getLogRecordBuffer(int size) {
        if (size <= logRecordBuffer.length) {
            return logRecordBuffer;
        }
        return new byte[size];
    }

    /**
     * Walks this transaction's records from newest to oldest through their previous-LSN links,
     * undoing each. A record of type 5 stops the walk. A record that belongs to another
     * transaction, or one whose undo fails, is reported as corruption at that LSN. The cached
     * extents are dropped without being freed to their segments.
     */
    @Override
    void rollbackAllUpdates(boolean forceRecovery) {
        freeExtents.clear();
        objectFreeExtents.clear();
        releasedExtents.clear();
        long undoLSN = lastLsn;
        // An LSN of 0 ends the chain, so a transaction that logged nothing undoes nothing.
        while (undoLSN != 0L) {
            byte[] record = getLogManager().readLogRecord(undoLSN);
            long id = LogRecord.getTransactionId(record);
            if (id != getTransactionId()) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR,
                        "Log record " + Long.toHexString(undoLSN) + " has transaction id " + id + " expected "
                        + getTransactionId());
            }
            // A commit-type record ends the walk, so nothing older than it is undone.
            if (LogRecord.getType(record) == CommitLogRecord.COMMIT_TYPE) {
                break;
            }
            long prevLSN = LogRecord.getPrevLsn(record);
            try {
                // rollback gets both this record's LSN and the one before it, and the loop moves
                // on only if it succeeds. Any exception is wrapped with the LSN in hex.
                LogRecord.rollback(this, record, undoLSN, prevLSN, forceRecovery);
                undoLSN = prevLSN;
            } catch (Exception e) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, e, "Corrupt log record at lsn " + Long.toHexString(undoLSN));
            }
        }
    }

    /**
     * The return values follow the XAResource codes: 3 (XA_RDONLY) when the transaction logged
     * nothing, and 0 (XA_OK) once the prepare record is forced to disk.
     */
    @Override
    int doXaPrepare(Xid xid) {
        this.xid = xid;
        // Cached extents are freed first, while the transaction can still log, so freeing them is
        // part of the prepared work.
        releaseFreeExtents();
        if (lastLsn == 0L) {
            return 3;
        }
        // The prepare LSN is stored before the flush, so it is already set even if the flush
        // throws.
        long lsn = PrepareLog.logPrepare(this, xid);
        setPrepareLsn(lsn);
        getLogManager().flushToLSN(lsn);
        return 0;
    }

    @Override
    public void setXaOption(boolean option) {
        // Only the joined thread may change the XA flag. doCloneSessionFrom refuses a source that
        // has it set.
        checkJoined();
        xaOption = option;
    }

    @Override
    public boolean getXaOption() {
        return xaOption;
    }

    public void setPrepareLsn(long lsn) {
        prepareLsn = lsn;
    }

    long getPrepareLsn() {
        return prepareLsn;
    }

    Xid getXid() {
        return xid;
    }

    public void setXid(Xid xid) {
        this.xid = xid;
    }

    @Override
    public void setWaitInPreparedStateTimeout(long timeout) {
        waitInPreparedStateTimeout = timeout;
    }

    @Override
    public long getWaitInPreparedStateTimeout() {
        return waitInPreparedStateTimeout;
    }

    /**
     * doCleanupTransaction cancels this task when an XA transaction ends.
     */
    void setPreparedTimeoutTask(ScheduledFuture<?> task) {
        preparedTimeoutTask = task;
    }

    /**
     * lastLsn follows each replayed record, so a rollback after redo begins at the newest one.
     */
    boolean redo(long lsn, byte[] record, boolean forceRecovery, MinetraFederationFactoryIf.PathMapper mapper) {
        setLastLsn(lsn);
        try {
            // The path mapper is passed through to the record's redo. Any failure is wrapped with
            // the LSN in hex.
            return LogRecord.redoWithMapper(this, record, lsn, forceRecovery, mapper);
        } catch (Exception e) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, e, "Recovery redo error at lsn " + Long.toHexString(lsn));
        }
    }

    /**
     * Creation requires a started server that is neither read-only nor a replica, and an open
     * transaction on this session.
     */
    private SegmentBase createSegmentInternal(String nodeName, DatabaseImpl database, String segmentId, String path,
            long maxSize, boolean temporary, int segmType, boolean forceCreateOnPrimary) {
        server.checkStarted();
        server.checkNotReadOnly();
        server.checkNotReplica();
        checkInTransaction();
        Database2 db = getSegmentDatabase(database);
        Segment segment = db.createSegment(nodeName, this, segmentId, path, maxSize, temporary, 0L, segmType,
                forceCreateOnPrimary);
        return new LocalSegment(segment, this);
    }

    /**
     * Creates persistent segments only. Temporary ones go through createTemporaryDataSegment.
     */
    @Override
    SegmentBase createSegment(String nodeName, DatabaseImpl database, String segmentId, String path, long maxSize,
            int segmType, boolean forceCreateOnPrimary) {
        return createSegmentInternal(nodeName, database, segmentId, path, maxSize, false, segmType,
                forceCreateOnPrimary);
    }

    /**
     * While the internal structures are built, the segment's allocation extent size is 1 page;
     * afterwards it is set back to 8. With inNewTransaction the work runs in its own system
     * transaction, which takes over the caller's no-logging segments and LSN. That transaction is
     * rolled back if it does not commit.
     */
    @Override
    public void createSegmentInternalStructures(SegmentBase segment, boolean liSegm, boolean inNewTransaction) {
        // By default the work runs in the session that owns the segment reference, which need not
        // be this one.
        TransactionSession session2 = (TransactionSession) segment.getSession();
        if (inNewTransaction) {
            session2 = server.newTransactionSession();
            session2.setSessionName("segment");
            // The helper logs into this session's database as a system user, outside a
            // transaction, and then begins its own transaction.
            session2.setPrimaryDatabaseAndUser(getDatabasePage(), 0, null, true, false);
            session2.begin();
            TransactionSession callingSession = (TransactionSession) segment.getSession();
            // Copying the no-logging set makes the helper stamp those segments' pages with the
            // caller's no-logging LSN instead of writing records. The loop runs only for a
            // non-empty set, so the assertion in getNoLoggingLsn holds.
            for (String id : callingSession.getNoLoggingSegmentIds()) {
                session2.addNoLoggingSegment(id, callingSession.getNoLoggingLsn());
            }
        }
        try {
            String segId = segment.getId();
            session2.setAllocationExtentSize(segId, 1);
            // The structures are built through a reference to the segment's super page, bound to
            // the working session.
            SegmentBase segment2 = session2.getSegmentRefForPage(segment.getSegment().getSuperPageId());
            LuceneIndexListSegment.create(segment2, liSegm);
            session2.setAllocationExtentSize(segId, 8);
            if (inNewTransaction) {
                session2.commit();
            }
            // Segment pages are flushed after the structures are committed.
            getKernelServer().getBufferPool().flushSegments(Sets.newHashSet(new String[]{segment.getId()}));
        } finally {
            if (inNewTransaction && session2.isOpen()) {
                // If commit threw, the helper is still open, so it is rolled back here and the
                // exception carries on.
                session2.rollback();
            }
        }
    }

    /**
     * Temporary data segments are always created under the node name primary, with type 1, and
     * never forced onto the primary.
     */
    @Override
    SegmentBase createTemporaryDataSegment(DatabaseImpl database, String segmentId, String path, long maxSize) {
        return createSegmentInternal("primary", database, segmentId, path, maxSize, true, 1, false);
    }

    /**
     * Writes one text block per session. Lock details are printed only for updating sessions,
     * since read-only mode takes no locks.
     */
    void printInformation(PrintWriter pw, Session printSession) {
        pw.println("Session " + getSessionName());
        SocketRequestHandler receiver = getReceiver();
        if (receiver != null) {
            receiver.printSessionInformation(pw);
        }
        pw.println("Connected as " + getCurrentUserName() + " to " + getCurrentDatabaseName());
        Thread joinedThread = getJoinedThread();
        pw.println(joinedThread == null ? "Not joined by a thread" : "Joined by thread " + joinedThread);
        pw.println("Transaction id = " + getTransactionId());
        pw.println("OldestUndoLSN = " + oldestUndoLsn);
        boolean romode = getReadOnlyMode();
        if (romode) {
            pw.println("read only mode (no locks)");
        } else {
            LockManager.printLocks(this, pw, printSession, getBufferPool());
        }
    }

    /**
     * XA sessions cannot be cloned. A clone of an open transaction shares the source's snapshot
     * and oldest undo LSN. It is registered under the same segment-info generation only in
     * read-only mode.
     */
    @Override
    void doCloneSessionFrom(Session sourceSession) {
        TransactionSession source = (TransactionSession) sourceSession;
        if (source.xaOption) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "The clone operation is not allowed for XA transactions");
        }
        // Mode, wait option, primary database and name are copied even when the source has no open
        // transaction.
        setReadOnlyModeInternal(source.getReadOnlyMode());
        waitOption = source.waitOption;
        primaryDatabase = source.primaryDatabase;
        sessionName = source.sessionName;
        if (source.isOpen()) {
            if (primaryDatabase != null) {
                // The clone holds its own usage count on the shared primary database, which is
                // released when its transaction finishes.
                primaryDatabase.acquireUsage();
            }
            if (!server.isReadOnly()) {
                // The clone reads with the same snapshot and undo bound, so it sees the same page
                // versions as its source.
                snapshot = source.snapshot;
                oldestUndoLsn = source.oldestUndoLsn;
                getTransactionCoordinator().register(this, true, getReadOnlyMode() ? source.segmentInfoGeneration : -1);
            } else {
                assert source.segmentInfoGeneration == 0;
                resetSegmentInfoGeneration();
            }
        }
    }

    /**
     * Superuser only. A new federation wrapper is built on every call.
     */
    @Override
    public FederationBase getFederation() {
        checkSuperUser();
        return new LocalFederation(this);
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

    /**
     * Returns false only when read-write mode is asked for on a writable server. Read-only mode is
     * always accepted, and read-write mode is accepted on a read-only server.
     */
    @Override
    boolean doSetReadOnlyMode(boolean mode) {
        if (!mode && !server.isReadOnly()) {
            return false;
        }
        return true;
    }

    /**
     * Allowed only outside a transaction. After this, getKernelServer fails the not-terminated
     * check.
     */
    @Override
    public void terminate() {
        checkNotInTransaction();
        getSessionMonitor().decrementSessions();
        server = null;
    }

    @Override
    public void interruptInternal() {
        // Raises the three interrupt counters that clearServerSideInterruptStatus lowers, then
        // wakes the session if it is parked in park or parkMillis.
        incrementSessionInterrupted();
        getLockManager().incrementInterrupts(this);
        interruptCount.incrementAndGet();
        unpark();
    }

    @Override
    public MinetraSessionIf.TimeStamp getUpdateTimeStamp() {
        // The time stamp wraps the log's bump LSN. waitForTimeStamp later waits until that LSN is
        // applied.
        long lsn = getLogManager().getBumpLSN();
        return new Session.TimeStampImpl(lsn);
    }

    /**
     * Only the node named "primary" is served locally. Other names get a null time stamp, and
     * waiting for them returns true at once.
     */
    @Override
    public MinetraSessionIf.TimeStamp getUpdateTimeStamp(String nodeName) {
        if (nodeName.equals("primary")) {
            return getUpdateTimeStamp();
        }
        return null;
    }

    @Override
    public boolean waitForTimeStamp(MinetraSessionIf.TimeStamp timeStamp, long timeout) {
        // Only time stamps made by this class can be passed, since the cast to TimeStampImpl fails
        // for any other kind.
        Session.TimeStampImpl ts = (Session.TimeStampImpl) timeStamp;
        long lsn = ts.longValue();
        return server.waitUntilApplied(lsn, timeout);
    }

    @Override
    public boolean waitForTimeStamp(String nodeName, MinetraSessionIf.TimeStamp timeStamp, long timeout) {
        if (nodeName.equals("primary")) {
            return waitForTimeStamp(timeStamp, timeout);
        }
        return true;
    }

    @Override
    public long createExternalIndexStructures(SegmentBase segment, ExternalIndex.ExternalStructureType type,
            MinetraExternalIndexConfigurationIf config, UUID uuid) {
        // Each tested type has its own creator, and config is used only for CONFIG_DOC, whose
        // result is the document's page-and-slot. Any other type falls through to the compression
        // mapping, the only branch that uses uuid.
        checkWritable();
        if (type == ExternalIndex.ExternalStructureType.BLACK_LIST) {
            return LsnIndex.createRootPage(segment);
        }
        if (type == ExternalIndex.ExternalStructureType.INFO_RECORD) {
            return ExternalIndexInfoRecord.createIndex(segment);
        }
        if (type == ExternalIndex.ExternalStructureType.LUCENE_INDEXES_LIST) {
            return SearchIndexRegistry.createRegistryIndex(segment);
        }
        if (type == ExternalIndex.ExternalStructureType.CONFIG_DOC) {
            DomDocument doc = SubPathXmlConfiguration.buildConfigDocument(segment, config);
            return doc.getPageAndSlot();
        }
        return CompressionMapping.createMapping(segment, uuid);
    }

    @Override
    public List<Pair<String, String>> externalIndexCreateStorageLayout(SegmentBase segment, String liName,
            String tempFilesPath, List<String> paths, int useFinalIndexesNum) {
        // The temporary directory is created when missing. An existing path must be a directory.
        if (tempFilesPath != null) {
            File file = new File(tempFilesPath);
            if (file.exists()) {
                if (!file.isDirectory()) {
                    throw new MinetraException(MinetraException.IO_ERROR, "path: " + tempFilesPath + " is not a directory");
                }
            } else if (!file.mkdirs()) {
                throw new MinetraException(MinetraException.IO_ERROR, "could not create temp directory: " + tempFilesPath);
            }
        }
        // Layout: one master segment, plus 2 × finalIndexNum sub-index segments. For example, with
        // finalIndexNum 3 and name "li" the ids are "li-master" and "li-luceneblobs-1" to
        // "li-luceneblobs-6". The first path goes to the master. Later paths go to the sub-indexes
        // in order, and any sub-index without a path uses the master path.
        int finalIndexNum = useFinalIndexesNum == -1 ? getDefaultFinalIndexesNumber() : useFinalIndexesNum;
        int totalSegmentNum = 2 * finalIndexNum + 1;
        List<Pair<String, String>> result = Lists.newArrayList();
        // A null paths list gives every segment, master included, a null path. Otherwise poll
        // returns null once the queue is empty, and the master path is used instead.
        Queue<String> pathsQueue = paths != null ? new LinkedList<>(paths) : null;
        String masterPath = pathsQueue != null ? pathsQueue.poll() : null;
        String additionalStructuresSegmId = segmentIdFor(liName, "master");
        result.add(new Pair<>(additionalStructuresSegmId, masterPath));
        for (int i = 1; i < totalSegmentNum; i++) {
            String subIndexPath = paths != null ? pathsQueue.poll() : null;
            if (subIndexPath == null) {
                subIndexPath = masterPath;
            }
            String id = segmentIdFor(liName, "luceneblobs-" + i);
            result.add(new Pair<>(id, subIndexPath));
        }
        return result;
    }

    /**
     * The default count comes from the server's Lucene settings and is used when the caller passes
     * -1.
     */
    private int getDefaultFinalIndexesNumber() {
        return getKernelServer().getLuceneSettings().getFinalIndexSize();
    }

    private String segmentIdFor(String liName, String suffix) {
        return liName + "-" + suffix;
    }

    /**
     * The B-tree is built in the referenced segment. The returned root page is what
     * getConcurrentIndex later opens.
     */
    @Override
    public long createConcurrentIndex(SegmentBase segmentRef, int valuesize, int options, boolean lockData) {
        checkWritable();
        Segment segment = segmentRef.getSegment();
        return BTreeIndex.create(this, segment, valuesize, options, lockData);
    }

    /**
     * Opening needs no writable check; only creating does.
     */
    @Override
    public AbstractIndex getConcurrentIndex(long rootpage, boolean lockData) {
        return new BTreeIndex(this, rootpage, lockData);
    }

    /**
     * Returns the page ids produced by NameCodeTree.createTree. getConcurrentNamebase opens the
     * tree again from its root page.
     */
    @Override
    public long[] createConcurrentNamebase(SegmentBase segmentRef) {
        checkWritable();
        Segment segment = segmentRef.getSegment();
        return NameCodeTree.createTree(this, segment);
    }

    @Override
    public NameTable getConcurrentNamebase(long rootpage) {
        return new NameCodeTree(this, rootpage);
    }

    @Override
    public String getSessionName() {
        return sessionName;
    }

    @Override
    public void setSessionName(String name) {
        sessionName = name;
        createContext();
    }

    @Override
    protected String getSessionNameInternal() {
        return sessionName;
    }

    /**
     * Requires that no transaction be active and that the cleaners and Lucene be idle. The check
     * runs in a transaction that is always rolled back.
     */
    @Override
    public void checkCleanliness(boolean objectLevel) {
        // The disk writer's indexes are closed and the segment cleanup runs before idleness and
        // open transactions are checked.
        server.getDiskWriter().closeAllIndexes(false);
        server.getSegmentCleaner().runCleanup(server);
        server.getCleaner().checkIdle();
        StringBuilder transactionInfo = new StringBuilder();
        // dumpTransactions fills transactionInfo and returns true when a transaction is active.
        // That text is added to the error message.
        if (getTransactionCoordinator().dumpTransactions(transactionInfo)) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Active transaction in cleanliness checker" + transactionInfo.toString());
        }
        CleanlinessChecker checker = new CleanlinessChecker(this);
        begin();
        try {
            checker.check(objectLevel);
        } finally {
            // The rollback sits in finally, so the check leaves no changes behind even when it
            // throws.
            rollback();
        }
    }

    /**
     * prepareSwitchOffLogging calls this before flushing a segment's pages.
     */
    public void waitForSegmentCleaner() {
        server.getSegmentCleaner().runCleanup(server);
    }

    @Override
    public void waitForSegmentCleanerEmptyQueue() {
        server.getSegmentCleaner().runCleanup(server);
    }

    /**
     * Local sessions need no extra update check, so this hook is empty.
     */
    @Override
    public void checkUpdate(long pageid) {}

    /**
     * Commits or rolls back every index opened in this transaction. The open set is left for
     * postEndWithoutLocks to clear.
     */
    @Override
    public void endLuceneIndexesInternal(boolean commit) {
        if (commit) {
            commitExternalIndexes();
        } else {
            rollbackExternalIndexes();
        }
    }

    private void deletePendingFiles(boolean commit) {
        if (commit) {
            for (String filePath : filesToDelete) {
                File file = new File(filePath);
                FileUtils2.deleteEntry(file, true);
            }
        }
        filesToDelete.clear();
    }

    /**
     * Runs before the lock manager ends the transaction, so index post-processing still holds the
     * transaction's locks.
     */
    private void postEndWithLocks(MinetraExternalIndexTransactionalIf.EndOperationType type) {
        for (MinetraExternalIndexTransactionalIf luceneIndex : openExternalIndexes.values()) {
            luceneIndex.postEndProcessingWithLocks(type);
        }
    }

    /**
     * Indexes that ended in this transaction are kept in endedExternalIndexes across checkpoints;
     * the first instance per name is kept. Only a commit or rollback gives them the final callback
     * and clears the set. The open set is cleared on every end, so the next transaction opens
     * indexes again.
     */
    void postEndWithoutLocks(MinetraExternalIndexTransactionalIf.EndOperationType type) {
        for (MinetraExternalIndexTransactionalIf luceneIndex : openExternalIndexes.values()) {
            luceneIndex.postEndProcessingWithoutLocks(type);
            String liName = luceneIndex.getLIName();
            if (!endedExternalIndexes.containsKey(liName)) {
                endedExternalIndexes.put(liName, luceneIndex);
            }
        }
        openExternalIndexes.clear();
        if (type != MinetraExternalIndexTransactionalIf.EndOperationType.CHECKPOINT) {
            for (MinetraExternalIndexTransactionalIf luceneIndex : endedExternalIndexes.values()) {
                luceneIndex.postEndProcessingWithoutLocksAfterCommitRollback(type);
            }
            endedExternalIndexes.clear();
        }
    }

    /**
     * The first index that fails stops the loop with IO_ERROR. Indexes after it in map order are
     * not committed.
     */
    private void commitExternalIndexes() {
        for (MinetraExternalIndexTransactionalIf luceneIndex : openExternalIndexes.values()) {
            try {
                luceneIndex.commit();
            } catch (IOException e) {
                throw new MinetraException(MinetraException.IO_ERROR, e, "failed to commit into index: " + luceneIndex.getLIName());
            }
        }
    }

    /**
     * Only runtime failures are wrapped. The first one stops the loop, and the indexes after it
     * are not rolled back.
     */
    private void rollbackExternalIndexes() {
        for (MinetraExternalIndexTransactionalIf luceneIndex : openExternalIndexes.values()) {
            try {
                luceneIndex.rollback();
            } catch (RuntimeException e) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, e, "failed to rollback index " + luceneIndex.getLIName());
            }
        }
    }

    /**
     * Indexes marked corrupt on the server are refused before opening. An unusable index is
     * reported to the server each time it is requested.
     */
    private MinetraExternalIndexIf getExternalIndex(ExternalIndexDescriptor liCtx) {
        String liName = liCtx.getLIName();
        if (server.isIndexOffline(liName)) {
            throw new MinetraException(MinetraException.EXTERNAL_INDEX_OFFLINE, liName);
        }
        MinetraExternalIndexIf index = openExternalIndex(liCtx);
        if (index == null) {
            throw new MinetraException(MinetraException.EXTERNAL_FAILED_TO_RETURN_INDEX, liName);
        }
        if (index instanceof CorruptedExternalIndex) {
            // The placeholder is still returned after it is reported.
            reportIndexFailure(liName, ((CorruptedExternalIndex) index).getException());
        }
        return index;
    }

    /**
     * Each index is opened once per transaction and cached by name. An open failure with error
     * 8011 is rethrown. Any other failure caches an unusable placeholder and marks the index
     * unusable in the database, so later calls in this transaction fail through getExternalIndex
     * instead of opening again.
     */
    private MinetraExternalIndexIf openExternalIndex(ExternalIndexDescriptor liCtx) {
        String liName = liCtx.getLIName();
        MinetraExternalIndexTransactionalIf transactionIndex = openExternalIndexes.get(liName);
        if (transactionIndex != null) {
            return transactionIndex;
        }
        try {
            // getOrOpenIndex returns the manager's index object. The transactional wrapper gets
            // false here and true in externalIndexCreate.
            LuceneExternalIndex externalIndex = getLuceneManager().getOrOpenIndex(liCtx, this);
            transactionIndex = new TransactionalLuceneIndex(externalIndex, false, this, liCtx);
            openExternalIndexes.put(liName, transactionIndex);
        } catch (RuntimeException e) {
            if (e instanceof MinetraException) {
                MinetraException ex = (MinetraException) e;
                // An interrupt is passed through without marking the index unusable or caching a
                // placeholder.
                if (ex.getErrorCode() == MinetraException.INTERRUPTED) {
                    throw e;
                }
            }
            LuceneExternalIndex.LOGGER.error("Failed to open index " + liName, e);
            transactionIndex = new CorruptedExternalIndex("Failed to open " + liName, e, liCtx);
            transactionIndex.setUnusable();
            markIndexUnusable(liCtx);
            openExternalIndexes.put(liName, transactionIndex);
        }
        return transactionIndex;
    }

    /**
     * Writes the unusable flag in a separate system transaction. If the list segment is read-only,
     * it is made read-write for the write and set back to read-only afterwards. A read-only or
     * exclusive-mode server only logs a warning.
     */
    private void markIndexUnusable(ExternalIndexDescriptor liCtx) {
        if (!getKernelServer().isReadOnly() && !getKernelServer().isReadOnly()) {
            TransactionSession session2 = getKernelServer().newTransactionSession();
            session2.setPrimaryDatabaseAndUser(getDatabasePage(), 0, null, true, false);
            session2.begin();
            try {
                SegmentBase segmRef = liCtx.getIndexSegment(session2);
                MinetraSegmentIf.SegmentState state = segmRef.getState();
                if (state == MinetraSegmentIf.SegmentState.READ_ONLY) {
                    segmRef.setState(MinetraSegmentIf.SegmentState.READ_WRITE);
                }
                liCtx.getIndexesList(session2).setUsable(liCtx.getLIName(), false);
                if (state == MinetraSegmentIf.SegmentState.READ_ONLY) {
                    segmRef.setState(MinetraSegmentIf.SegmentState.READ_ONLY);
                }
                // The state change and the unusable flag are committed together. If anything
                // throws, finally rolls back both.
                session2.commit();
            } finally {
                if (session2.isOpen()) {
                    session2.rollback();
                }
            }
            return;
        }
        LuceneExternalIndex.LOGGER.warn("Attempt to mark index as unusable failed because this federation is read-only");
    }

    public void reportIndexFailure(String indexName, Throwable exception) {
        server.takeIndexOffline(indexName, exception);
    }

    /**
     * On a read-only server, sessions not in read-only mode use their oldest undo LSN as the index
     * transaction id.
     */
    public long getIndexTransactionId() {
        if (server.isReadOnly() && !getReadOnlyMode()) {
            return getOldestUndoLSN();
        }
        return getTransactionId();
    }

    @Override
    public void externalIndexCreate(ExternalIndexDescriptor liCtx, String rootSegment, long ownerid) {
        ExternalIndexManager luceneManager = getLuceneManager();
        // The index manager's monitor is held while the index is created, so calls through this
        // method create indexes one at a time. The new index is registered as open in this
        // transaction.
        synchronized (luceneManager) {
            try {
                LuceneExternalIndex index = luceneManager.createIndex(this, liCtx, rootSegment, ownerid);
                MinetraExternalIndexTransactionalIf transactionIndex = new TransactionalLuceneIndex(index, true, this,
                        liCtx);
                openExternalIndexes.put(index.getLIName(), transactionIndex);
            } catch (IOException e) {
                throw new MinetraException(MinetraException.IO_ERROR, e, "failed to create external index " + liCtx.getName());
            }
        }
    }

    @Override
    public void externalIndexUpdateName(SegmentBase segment, ExternalIndexDescriptor newCtx) {
        getExternalIndex(newCtx).updateName();
    }

    /**
     * The index is closed first. Every segment whose id contains the index name is marked for
     * deletion, and only segments not already marked are returned and queued. A legacy file-based
     * index is deleted as a folder after commit. Corruption while reading the info record is only
     * logged.
     */
    @Override
    public Collection<String> externalIndexDelete(SegmentBase segment, ExternalIndexDescriptor liCtx) {
        String liName = liCtx.getLIName();
        List<String> retIds = Lists.newArrayList();
        // The manager closes the index before any segment is marked.
        getLuceneManager().closeIndex(liName, false);
        for (LocalSegment segmRef : getSegments(getDatabase())) {
            String segmtId = segmRef.getId();
            // Matching is by substring, so every segment whose id contains the index name is
            // affected. For example, index li matches li-master and li-luceneblobs-1 from the
            // storage layout.
            if (segmtId.contains(liName)) {
                LuceneIndexListSegment objRef = getSegmentObjRef(segmRef);
                if (objRef.getDeleteMarker() == 0) {
                    addLuceneSegmentDelete(segmtId);
                    // Segments already marked for deletion are marked again but are not returned.
                    retIds.add(segmtId);
                }
                objRef.setDeleteMarker(1);
            }
        }
        // The list segment passed in must not be one of the segments whose id starts with EI-.
        assert !segment.getId().startsWith("EI-");
        getLuceneIndexList(segment).removeIndexInfo(liName);
        getLuceneManager().remove(liName);
        openExternalIndexes.remove(liName);
        if (server.isIndexOffline(liName)) {
            server.removeOfflineIndex(liName);
        }
        String legacyIndexFolder = null;
        try {
            // The entries are read through the descriptor's own info record after the index has
            // left the list and the manager.
            IterableIterator<LuceneIndexEntry> entries = liCtx.getIndexInfoRecord(this).iterateAll();
            for (LuceneIndexEntry entry : entries) {
                if (entry.getSubIndexType() == LuceneIndexEntry.SubIndexType.FILE_BASED) {
                    String liFolder = ((FileBasedLuceneIndexEntry) entry).getFilePath();
                    File folder = new File(liFolder);
                    legacyIndexFolder = folder.getParent();
                    // The folder kept is the parent of the last file-based entry's path. It is
                    // deleted only on commit, through filesToDelete.
                    continue;
                }
                // Segment-based entries delete their storage among the configured index segments
                // and report the ids they deleted, which join the result.
                Set<String> ids = Sets.newHashSet(liCtx.getConfiguration(this).getIndexSegmentIds());
                Collection<String> deletedIds = entry.delete(this, ids);
                retIds.addAll(deletedIds);
            }
        } catch (Exception e1) {
            LOGGER.warn("Failed to find legacy lucene index {} because of data corruption.", liName);
        }
        if (legacyIndexFolder != null) {
            filesToDelete.add(legacyIndexFolder);
        }
        return retIds;
    }

    @Override
    public void externalIndexUpgrade(SegmentBase segment, ExternalIndexDescriptor liCtx) {
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "not supported yet");
    }

    @Override
    public void externalIndexCloseAllOnSegment(SegmentBase segment) {
        // Detached, detach-point and unbound segments are left alone.
        if (segment.getState() != MinetraSegmentIf.SegmentState.DETACHED
                && segment.getState() != MinetraSegmentIf.SegmentState.DETACH_POINT
                && segment.getSegment().isBoundTo(getKernelServer().getNodeName())) {
            getKernelServer().getDiskWriter().closeIndexesForSegment(this, segment.getId());
        }
    }

    @Override
    public List<Long> getExternalIndexStructuresAllPages(ExternalIndexDescriptor liCtx) {
        // Collects every page of the index's stored structures: black lists, info record,
        // compression map, the config document and its name base, and then each segment-based
        // sub-index's file table.
        List<Long> result = new ArrayListLong();
        result.addAll(liCtx.getBlackLists(this).listPages());
        result.addAll(liCtx.getIndexInfoRecord(this).listPages());
        result.addAll(liCtx.getCompressMap(this).getAllPages());
        result.addAll(liCtx.getConfigDocument(this).getAllOwnerPages());
        result.addAll(liCtx.getConfigDocument(this).getNameBase().getAllPages());
        ExternalIndexInfoRecord infoRecordRef = liCtx.getIndexInfoRecord(this);
        for (LuceneIndexEntry entry : infoRecordRef.listAll()) {
            // Only segment-based sub-indexes add pages here.
            if (entry.getSubIndexType() == LuceneIndexEntry.SubIndexType.SEGMENT_BASED) {
                FileTable obj = ((SegmentBasedLuceneIndexEntry) entry).getDirObj(this);
                obj.collectPages(result);
            }
        }
        return result;
    }

    @Override
    public void externalIndexAddEntry(SegmentBase segment,
            Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> tree, long value, ComparableRange<Date> dateRange,
            boolean noLogging, int indexOptions, ExternalIndexDescriptor liCtx) {
        updateExternalIndexEntry(tree, value, true, dateRange, liCtx);
    }

    /**
     * Shared by add and remove. A remove passes no date range.
     */
    private void updateExternalIndexEntry(Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> tree,
            long value, boolean add, ComparableRange<Date> dateRange, ExternalIndexDescriptor liCtx) {
        MinetraExternalIndexIf index = getExternalIndex(liCtx);
        if (index == null) {
            throw new MinetraException(MinetraException.EXTERNAL_FAILED_TO_RETURN_INDEX, liCtx.getName());
        }
        if (add) {
            index.addEntry(tree, value, dateRange);
        } else {
            index.removeEntry(tree, value, dateRange);
        }
    }

    @Override
    public long getExternalIndexNumberOfKeys(SegmentBase segment, ExternalIndexDescriptor liCtx) {
        return getExternalIndex(liCtx).getNumberOfKeys();
    }

    @Override
    public long getExternalIndexNumberOfValues(SegmentBase segment, ExternalIndexDescriptor liCtx) {
        return getExternalIndex(liCtx).getNumberOfValues();
    }

    @Override
    public void externalIndexRemoveAllKeys(SegmentBase segment, ExternalIndexDescriptor liCtx) {
        MinetraExternalIndexIf index = getExternalIndex(liCtx);
        index.deleteAllEntries();
    }

    @Override
    public void externalIndexAddIndex(SegmentBase segmentRef, SegmentBase segmentRef2, ExternalIndexDescriptor liCtx,
            ExternalIndexDescriptor liCtx2) {
        MinetraExternalIndexIf indexToBeAdded = getExternalIndex(liCtx2);
        getExternalIndex(liCtx).addIndex(indexToBeAdded);
    }

    @Override
    public long externalIndexGetStorageSize(SegmentBase segment, ExternalIndexDescriptor liCtx) {
        return getExternalIndex(liCtx).getStorageSize();
    }

    @Override
    public void externalIndexRemoveEntry(SegmentBase segment,
            Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> tree, long value, int indexOptions,
            ExternalIndexDescriptor liCtx) {
        updateExternalIndexEntry(tree, value, false, null, liCtx);
    }

    @Override
    public void externalIndexAddSubPath(SegmentBase segment, String path, MinetraSubPathIf config,
            ExternalIndexDescriptor liCtx, boolean checkConsistency) {
        if (config == null) {
            return;
        }
        getExternalIndex(liCtx).addSubPath(path, config, checkConsistency);
    }

    @Override
    public void externalIndexSetFinalMergeSchedule(SegmentBase segment, String schedule, ExternalIndexDescriptor liCtx) {
        getExternalIndex(liCtx).setFinalMergeSchedule(schedule);
    }

    @Override
    public void externalIndexSetFinalMergeNoLogging(SegmentBase segment, ExternalIndexDescriptor liCtx,
            MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions value) {
        getExternalIndex(liCtx).setFinalMergeNoLogging(value);
    }

    @Override
    public MinetraExternalIndexConfigurationIf externalIndexGetConfig(ExternalIndexDescriptor liCtx) {
        return liCtx.getConfiguration(this);
    }

    @Override
    public void externalIndexSetConcurrent(SegmentBase segmentRef, ExternalIndexDescriptor liCtx, boolean isConcurrent) {
        getExternalIndex(liCtx).setConcurrent(isConcurrent);
    }

    @Override
    public boolean externalIndexIsCorrupt(SegmentBase segmentRef, ExternalIndexDescriptor liCtx) {
        return server.isIndexOffline(liCtx.getLIName());
    }

    @Override
    public void externalIndexWarmup(ExternalIndexDescriptor liCtx, Collection<String> extensions, PrintWriter pw) {
        getExternalIndex(liCtx).warmupIndex(extensions, pw);
    }

    /**
     * All five basic structure checks always run, even after one of them fails. With basicCheck,
     * only those checks decide the result. Otherwise the Lucene internal check and a check of
     * every indexed node id also run.
     */
    @Override
    public boolean externalIndexCheckConsistency(SegmentBase segmentRef, Set<Integer> acceptedNodeTypes,
            ReportPrinter pw, int indexOptions, boolean basicCheck, ExternalIndexDescriptor liCtx) {
        LOGGER.info("Start external index basic check");
        long begin = System.currentTimeMillis();
        // Each check prints its own findings to pw. The results are combined only afterwards,
        // which is why all five run.
        boolean infoRecordConsistency = liCtx.getIndexInfoRecord(this).checkConsistency(pw, acceptedNodeTypes);
        boolean blackListsConistsency = liCtx.getBlackLists(this).checkConsistency(pw, acceptedNodeTypes);
        boolean mappingsConsistency = liCtx.getCompressMap(this).checkConsistency(pw);
        boolean liListConsistency = liCtx.getIndexesList(this).checkConsistency(pw, acceptedNodeTypes);
        boolean configConsistency = liCtx.getConfigDocument(this).checkDomNodeConsistency(null, pw);
        boolean basicConsistencyResult = infoRecordConsistency && blackListsConistsency && mappingsConsistency
                && liListConsistency && configConsistency;
        long end = System.currentTimeMillis();
        LOGGER.info("End external index basic check, consumed(ms) {}", Long.valueOf(end - begin));
        // The index is opened even for a basic check, so an offline or unopenable index fails the
        // call here.
        MinetraExternalIndexIf index = getExternalIndex(liCtx);
        boolean internalConsistencyResult = true;
        if (basicCheck) {
            if (basicConsistencyResult) {
                // Basic mode prints only a success line. Failures appear in what the checks
                // themselves printed.
                pw.print("basic external index structure is consistent");
            }
        } else {
            LOGGER.info("Start external index lucene internal check");
            begin = System.currentTimeMillis();
            ExternalIndexConsistencyResultIf result = index.checkIndexConsistency();
            pw.print(result.getConsistencyReport());
            internalConsistencyResult = result.isConsistent();
            end = System.currentTimeMillis();
            LOGGER.info("End external index lucene internal check, consumed(ms) {}", Long.valueOf(end - begin));
        }
        boolean nodeIdsConsistency = true;
        if (!basicCheck) {
            LOGGER.info("Start external index node check");
            begin = System.currentTimeMillis();
            int count = 0;
            Iterator<String> nodeIds = index.getAllValues();
            while (nodeIds.hasNext()) {
                String nodeid = nodeIds.next();
                count++;
                // Each indexed value is parsed as a long node id and checked against the stored
                // node. One failure turns the result false, but the loop keeps going so every
                // value is checked.
                nodeIdsConsistency = !StoredObject.checkIndexValueConsistency(this, Long.parseLong(nodeid), pw,
                        acceptedNodeTypes, liCtx.getName(), indexOptions, true) ? false : nodeIdsConsistency;
            }
            end = System.currentTimeMillis();
            LOGGER.info("End external index node(count-{}) check, consumed(ms) {}", Integer.valueOf(count),
                    Long.valueOf(end - begin));
        }
        if (internalConsistencyResult && nodeIdsConsistency && basicConsistencyResult) {
            return true;
        }
        return false;
    }

    /**
     * Only the child's full path is passed on, and statistics are printed for that path.
     */
    @Override
    public void doLibraryIndexAction(DomLibraryChild child, boolean recursive, boolean allEntries,
            List<MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions> statisticsOptions,
            ReportPrinter printWriter) {
        printLibraryStatistics(child.getFullPath(), recursive, allEntries, statisticsOptions, printWriter);
    }

    public void printLibraryStatistics(String path, boolean recursive, boolean allEntries,
            List<MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions> statisticsOptions,
            ReportPrinter printWriter) {
        IndexStatisticsTool statisticsTool = new IndexStatisticsTool(this, path, recursive, allEntries);
        statisticsTool.print(statisticsOptions, printWriter);
    }

    /**
     * A repair tool is created for each call, read-only for statistics; the repairTools map is
     * only read here.
     */
    @Override
    public void doStatisticsIndexAction(Object option, long blackLists,
            Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> params, ReportPrinter pw,
            ExternalIndexDescriptor liCtx) {
        String liName = liCtx.getLIName();
        IndexRepairTool repairTool;
        if (repairTools.containsKey(liName)) {
            repairTool = repairTools.get(liName);
        } else {
            repairTool = new IndexRepairTool(this, false, liCtx);
        }
        // option must be a DatabaseStatisticsOptions; the cast fails for any other type.
        MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions statisticsOption = (MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions) option;
        if (statisticsOption
                == MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_TOTAL_DOCUMENTS_NUMBER) {
            repairTool.printTotalDocumentsNumber(pw);
        } else if (statisticsOption
                == MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_LUCENE_PARAMS) {
            repairTool.printLuceneParams(pw);
        } else if (statisticsOption
                == MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_LUCENE_LIST) {
            repairTool.printLuceneList(pw);
        } else if (statisticsOption
                == MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_LUCENE_RETURNABLE_FIELDS) {
            repairTool.printReturnableFields(pw);
        } else if (statisticsOption
                == MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_SIZE_INFO) {
            repairTool.printSizeInfo(pw);
        } else if (statisticsOption
                == MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_LIST_OVERALL_INFO) {
            String luceneIndexName = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.STATISTICS_INDEX_NAME);
            String nodeId = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.STATISTICS_NODEID);
            String fieldName = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.STATISTICS_FIELDNAME);
            String queryField = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.STATISTICS_QUERYFIELD);
            String query = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.STATISTICS_QUERY);
            String queryParams = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.STATISTICS_QUERY_ADDITIONAL_PARAMS);
            // Extra query parameters are appended after a single space. For example, query a:b
            // with parameters x=1 becomes "a:b x=1".
            String queryWithParams = queryParams == null ? query : query + " " + queryParams;
            repairTool.printListOverallInfo(pw, luceneIndexName, nodeId, fieldName, queryField, queryWithParams);
        } else if (statisticsOption
                == MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_BLACKLISTS) {
            String lsn = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.STATISTICS_BLACKLISTS_LSN);
            repairTool.printBlackLists(pw, lsn);
        } else {
            // Any other option fails, except the compression mapping size, which is handled last.
            if (statisticsOption
                    != MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_COMPRESSION_MAPPING_SIZE) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "unknown index statistics/repair option: " + statisticsOption);
            }
            repairTool.printCompressionMappingSize(pw);
        }
    }

    /**
     * Available only when the server runs in repair mode. Some options are refused with error 2 as
     * no longer supported.
     */
    @Override
    public void doRepairIndexAction(Object option, long blackLists,
            Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> params, ReportPrinter pw,
            ExternalIndexDescriptor liCtx) {
        if (!server.isRepairMode()) {
            throw new MinetraException(MinetraException.NOT_SUPPORTED,
                    "Index repair functionality only available when the xDB server runs in repair mode");
        }
        String liName = liCtx.getLIName();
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
        } else {
            if (repairOption
                    == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_INDEX_FILE_FROM_DB_RECORD) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "the option is not supported since 10.3 version");
            }
            if (repairOption
                    == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_DB_RECORD_FROM_INDEX_FILE) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "the option is not supported since 10.3 version");
            }
            if (repairOption
                    == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_REMOVE_ENTRY_FROM_INDEX_RECORD) {
                repairTool.removeEntryFromIndexRecord();
            } else if (repairOption
                    == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_CHECK_AND_FIX_BLACKLISTS) {
                String library = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.REPAIR_INDEX_LIBRARY);
                String repairNodes = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.REPAIR_PERFORM_FIX_ACTIVITIES);
                // Boolean.valueOf gives false for anything but a case-insensitive "true",
                // including null.
                boolean repairVal = Boolean.valueOf(repairNodes);
                repairTool.checkAndFixBlackLists(pw, library, repairVal);
            } else if (repairOption
                    == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_CHECK_AND_FIX_FILE_MAPPING) {
                repairTool.checkAndFixFileMapping(pw);
            } else if (repairOption == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_ADD_BLACKNODE) {
                String nodeVal = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.REPAIR_INDEX_BLACKNODE_VALUE);
                // Long.valueOf throws NumberFormatException for a missing or malformed node id.
                long nodeid = Long.valueOf(nodeVal);
                repairTool.addBlackNode(pw, blackLists, nodeid);
            } else if (repairOption
                    == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_REMOVE_BLACKNODE) {
                String nodeVal = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.REPAIR_INDEX_BLACKNODE_VALUE);
                long nodeid = Long.valueOf(nodeVal);
                String lsnVal = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.REPAIR_INDEX_BLACKNODE_LSN);
                repairTool.removeBlackNode(pw, blackLists, nodeid, lsnVal);
            } else {
                if (repairOption == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_INDEX_SYNC_ENTRY) {
                    throw new MinetraException(MinetraException.INTERNAL_ERROR, "the option is not supported since 10.3 version");
                }
                if (repairOption
                        == MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_INDEX_SHRINK_SEGMENTS) {
                    repairTool.shrinkSegments();
                } else {
                    // REPAIR_LUCENE_INDEX_SET_USABLE is the last option tested. Anything else is
                    // rejected as unknown.
                    if (repairOption
                            != MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_INDEX_SET_USABLE) {
                        throw new MinetraException(MinetraException.INTERNAL_ERROR, "unknown index repair option: " + repairOption);
                    }
                    String setUsable = params.get(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.REPAIR_PERFORM_SET_USABLE);
                    boolean setUsableVal = Boolean.valueOf(setUsable);
                    repairTool.setUsable(setUsableVal);
                }
            }
        }
    }

    @Override
    public boolean externalIndexIsUsable(SegmentBase segmentRef, ExternalIndexDescriptor liCtx) {
        return getExternalIndex(liCtx).isUsable();
    }

    /**
     * Binding checks are off while library segments are collected, and are turned back on in the
     * finally block. If they were on before, bindings are checked again. Libraries containing
     * file-based indexes, or data files with incorrect names, are refused before anything is
     * written.
     */
    @Override
    public void backupLibrary(Collection<MinetraLibraryIf> libraries, WritableByteChannel out) {
        assert !libraries.isEmpty();
        // Only the node named primary may back up libraries.
        assert "primary".equals(getKernelServer().getNodeName());
        boolean checkBinding = getCheckBinding();
        Collection<MinetraSegmentIf> allLibSegments = Sets.newLinkedHashSet();
        // The bootstrap is persisted before the backup reads any segment state.
        syncBootstrap();
        try {
            setCheckBinding(false);
            // The database name is taken from the first library only.
            String database = libraries.iterator().next().getDatabase().getName();
            Collection<LibraryBackupInfo> backupInfoSet = Sets.newHashSet();
            for (MinetraLibraryIf library : libraries) {
                LibraryBackupInfo libraryBackupInfo = new LibraryBackupInfo();
                libraryBackupInfo.libraryPath = library.getSegment().getLibraryPath();
                Collection<LocalSegment> libSegments = Sets.newLinkedHashSet();
                // Each id is resolved without a default segment, so an unknown id fails the backup
                // before anything is written.
                Collection<String> libSegmentIds = ((DomLibrary) library).getAllSegmentIdsInternal(false);
                for (String id : libSegmentIds) {
                    LocalSegment seg = findSegmentRef(getDatabase(), id, false);
                    libSegments.add(seg);
                    allLibSegments.add(seg);
                }
                libraryBackupInfo.segments = libSegments;
                libraryBackupInfo.bindingNodes = library.getBindingNodes(true);
                backupInfoSet.add(libraryBackupInfo);
            }
            checkNoFileBasedIndexes(allLibSegments);
            checkDatafileNames(allLibSegments);
            server.backupLibrary(out, database, backupInfoSet);
        } finally {
            setCheckBinding(checkBinding);
            if (checkBinding) {
                getKernelServer().cleanFileIds();
            }
        }
    }

    @Override
    public void lockFinalMergesOnCommit() {
        getKernelServer().getDiskWriter().lockFinalMergesOnCommit();
    }

    @Override
    public void unlockFinalMergesOnCommit() {
        getKernelServer().getDiskWriter().unlockFinalMergesOnCommit();
    }

    /**
     * Walks every index of every segment's index list. The first file-based sub-index fails the
     * backup with FULL_LUCENE_FILES_UPGRADE_IS_REQUIRED, naming the index.
     */
    private void checkNoFileBasedIndexes(Collection<MinetraSegmentIf> allLibSegments) {
        for (MinetraSegmentIf segment : allLibSegments) {
            SegmentBase segm = (SegmentBase) segment;
            SearchIndexRegistry liList = getLuceneIndexList(segm);
            if (liList == null) {
                continue;
            }
            for (ExternalIndexDescriptor liCtx : liList.getIndexes()) {
                for (LuceneIndexEntry subIndex : liCtx.getIndexInfoRecord(this).listAll()) {
                    if (subIndex.getSubIndexType() == LuceneIndexEntry.SubIndexType.FILE_BASED) {
                        throw new MinetraException(MinetraException.FULL_LUCENE_FILES_UPGRADE_IS_REQUIRED, " index: " + liCtx.getName());
                    }
                }
            }
        }
    }

    /**
     * All offending file ids are gathered before failing, so one error lists every file to fix.
     * For example, ids 3 and 7 appear as [3, 7] in the message.
     */
    private void checkDatafileNames(Collection<MinetraSegmentIf> allLibSegments) {
        List<Integer> violations = Lists.newLinkedList();
        for (MinetraSegmentIf segment : allLibSegments) {
            LocalSegment segRef = (LocalSegment) segment;
            for (DataFile df : segRef.getSegment().getDataFiles()) {
                if (!df.hasConventionalName()) {
                    violations.add(Integer.valueOf(df.getFileId()));
                }
            }
        }
        if (!violations.isEmpty()) {
            throw new MinetraException(MinetraException.INVALID_DATA_FILE_NAME,
                    "Cannot back up the library until a system reboot fixes the naming problems for files of id: "
                    + violations);
        }
    }

    @Override
    public ClosableIterator externalIndexExecute(SegmentBase segment, boolean requiresScore, boolean orderByScore,
            List<ExternallyOptimizableConditionIf> conditions, List<OrderByClauseIf> clauses,
            List<List<PathStep>> indexPathsValues, int resultsWindowSize, ExternalOptimizerDebugIf debug,
            boolean needParallelism, ExternalIndexDescriptor liCtx,
            ComparableRange<Date> dateRestriction) {
        MinetraExternalIndexIf index = getExternalIndex(liCtx);
        // The query is an anonymous view over this method's arguments, read by the index as it
        // needs them.
        MinetraIndexQueryResultIf res = index.executeExternally(new MinetraIndexQueryIf() {
            @Override
            public boolean requiresScore() {
                return requiresScore;
            }

            @Override
            public boolean orderByScore() {
                return orderByScore;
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

            @Override
            public ComparableRange<Date> getDateRestriction() {
                return dateRestriction;
            }
        }, debug);
        // A null result becomes the shared empty scored iterator, so callers always get an
        // iterator.
        if (res == null) {
            return EmptyIterators.emptyScoredIterator;
        }
        return new ExternalIndexResultReader(res);
    }

    /**
     * Pairs are kept in a set, so the same segment with the same flag is stored once, and the same
     * segment with both flags is stored twice.
     */
    void registerDetachStateChange(Segment segment, boolean isDetachPoint) {
        if (detachStateChanges == null) {
            detachStateChanges = Sets.newHashSet();
        }
        detachStateChanges.add(Pair.of(segment, isDetachPoint));
    }

    @Override
    public void registerModifiedSegment(String segmentId, MinetraSegmentIf.SegmentState previousSegmentState) {
        if (previousSegmentStates == null) {
            previousSegmentStates = new HashMap<>();
        }
        // Only the first state per id is kept, so the value is the state before the transaction's
        // first change.
        if (!previousSegmentStates.containsKey(segmentId)) {
            previousSegmentStates.put(segmentId, previousSegmentState);
        }
    }

    public void registerRelocatedSegment(Segment segment, boolean detachPoint) {
        if (relocatedSegments == null) {
            relocatedSegments = Sets.newHashSet();
        }
        // The database and id are read at call time. Rollback moves a segment back only when its
        // current database differs from the one recorded here.
        relocatedSegments.add(new Quadruple<>(segment, segment.getDatabase(), segment.getId(), detachPoint));
    }

    boolean isRelocatedSegment(Segment seg) {
        // Matches by object identity, not by segment id.
        for (Quadruple<Segment, Database2, String, Boolean> q : relocatedSegments) {
            if (seg == q.first) {
                return true;
            }
        }
        return false;
    }

    @Override
    public KernelConsistencyChecker getConsistencyCheckerInternal(DatabaseImpl database) {
        return new LocalConsistencyChecker(database, this);
    }

    @Override
    public void setCheckBinding(boolean value) {
        checkBinding = value;
    }

    @Override
    public boolean getCheckBinding() {
        return checkBinding;
    }

    void setCheckUsability(boolean value) {
        checkUsability = value;
    }

    /**
     * Publishes this session's private segment-id overrides as a new shared map based on the
     * current generation. A null private value means the key was removed. After that, the
     * generation this session held is released. A session with no generation (-1) or no database
     * publishes nothing.
     */
    void publishSegmentIdsMaps() {
        long dbPage = getDatabasePage();
        if (dbPage != 0L && segmentInfoGeneration != -1) {
            if (!getPrivateSegmentIdsMap().isEmpty() || !getPrivateDescendantSegmentIdsMap().isEmpty()) {
                // The new maps start from the newest generation, not the session's own. Changes
                // other sessions published since are kept, except for the keys this session
                // overrides.
                int currentSegmInfoGen = getKernelServer().currentGeneration(dbPage);
                SegmentListMap newSegmentIdsMap = SegmentListMap.copyExcluding(
                        getKernelServer().getSegmentIdsMap(dbPage, currentSegmInfoGen, false),
                        getPrivateSegmentIdsMap().keySet());
                SegmentListMap newDescendantSegmentIdsMap = SegmentListMap.copyExcluding(
                        getKernelServer().getDescendantSegmentIdsMap(dbPage, currentSegmInfoGen, false),
                        getPrivateDescendantSegmentIdsMap().keySet());
                if (!getPrivateSegmentIdsMap().isEmpty()) {
                    for (String key : getPrivateSegmentIdsMap().keySet()) {
                        // copyExcluding dropped every private key, so no key can be in both maps
                        // here.
                        assert !newSegmentIdsMap.containsKey(key);
                        Collection<String> segs = getPrivateSegmentIdsMap().get(key);
                        if (segs == null) {
                            newSegmentIdsMap.remove(key);
                            continue;
                        }
                        assert !segs.isEmpty();
                        newSegmentIdsMap.put(key, segs);
                    }
                }
                if (!getPrivateDescendantSegmentIdsMap().isEmpty()) {
                    for (String key : getPrivateDescendantSegmentIdsMap().keySet()) {
                        assert !newDescendantSegmentIdsMap.containsKey(key);
                        Collection<String> segs = getPrivateDescendantSegmentIdsMap().get(key);
                        if (segs == null) {
                            newDescendantSegmentIdsMap.remove(key);
                            continue;
                        }
                        newDescendantSegmentIdsMap.put(key, segs);
                    }
                }
                // Both maps must end with the same key set before they are registered as a new
                // generation.
                assert newSegmentIdsMap.keySet().equals(newDescendantSegmentIdsMap.keySet());
                getKernelServer().registerGeneration(dbPage, newSegmentIdsMap, newDescendantSegmentIdsMap);
            }
            // The pinned generation is released even when there was nothing to publish.
            getKernelServer().releaseGeneration(dbPage, segmentInfoGeneration);
        }
    }

    /**
     * RPC tracing cannot be set on a local session, so both tracing calls always throw.
     */
    @Override
    public void enableRPCTracing(boolean isPlainFormat, boolean isStandardMode, PrintWriter writer) {
        throw new MinetraException(MinetraException.RPC_TRACING_SETTING_UNSUPPORTED);
    }

    @Override
    public void disableRPCTracing() {
        throw new MinetraException(MinetraException.RPC_TRACING_SETTING_UNSUPPORTED);
    }

    @Override
    public void setSkipWritableCheck(boolean skip, long pageid) {
        skipWritableCheck = skip;
    }

    @Override
    public boolean getSkipDistributedDeadlockDetection() {
        return true;
    }

    /**
     * Collects, under the segments read lock, the library paths of unusable detachable roots that
     * are still attached. Every such root must have a library path.
     */
    @Override
    Collection<String> getAllUnusableLibraries(DatabaseImpl database) {
        Database2 db = getSegmentDatabase(database);
        Collection<String> libraries = Sets.newLinkedHashSet();
        try (LocalServer.LockHandle lock = getKernelServer().readLock()) {
            for (Segment segment : db.getSegments()) {
                if (!segment.isUsable() && segment.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT
                        && segment.getState() != MinetraSegmentIf.SegmentState.DETACH_POINT
                        && segment.getState() != MinetraSegmentIf.SegmentState.DETACHED) {
                    String libPath = segment.getLibraryPath();
                    assert libPath != null;
                    libraries.add(libPath);
                }
            }
        }
        return libraries;
    }

    @Override
    Collection<MinetraExternalIndexInfoIf> getAllUnusableExternalIndexesInternal() {
        List<MinetraExternalIndexInfoIf> infos = Lists.newArrayList();
        // Usability checks are switched off for the scan, so segments that are not usable can
        // still be read.
        setCheckUsability(false);
        for (SegmentBase segmentRef : getPersistentSegments(getDatabase())) {
            String nodeName = getKernelServer().getNodeName();
            MinetraSegmentIf.SegmentState state = segmentRef.getState();
            // Reserved, unbound, detach-point and detached segments are skipped, and so are
            // segments without an index list.
            if (!segmentRef.isReserved() && segmentRef.getBindingNodes().contains(nodeName)
                    && state != MinetraSegmentIf.SegmentState.DETACH_POINT
                    && state != MinetraSegmentIf.SegmentState.DETACHED) {
                SearchIndexRegistry list = getLuceneIndexList(segmentRef);
                if (list == null) {
                    continue;
                }
                infos.addAll(list.getUnusableIndexInfos());
            }
        }
        setCheckUsability(true);
        return infos;
    }

    /**
     * Unlike the unusable scan, this one leaves usability checks on and also requires the segment
     * itself to be usable. Each id must exist, since no default segment is used.
     */
    private Collection<ExternalIndexDescriptor> getUsableIndexContexts(Collection<String> segments) {
        Collection<ExternalIndexDescriptor> indexes = Lists.newArrayList();
        for (String segmId : segments) {
            String nodeName = getKernelServer().getNodeName();
            SegmentBase segmentRef = findSegmentRef(getDatabase(), segmId, false);
            MinetraSegmentIf.SegmentState state = segmentRef.getState();
            if (segmentRef.getBindingNodes().contains(nodeName) && state != MinetraSegmentIf.SegmentState.DETACH_POINT
                    && state != MinetraSegmentIf.SegmentState.DETACHED && segmentRef.isUsable()) {
                SearchIndexRegistry list = getLuceneIndexList(segmentRef);
                if (list == null) {
                    continue;
                }
                indexes.addAll(list.getIndexes());
            }
        }
        return indexes;
    }

    @Override
    IterableIterator<LocalSegment> getReservedSegments(DatabaseImpl database) {
        Database2 db = getSegmentDatabase(database);
        Set<Segment> segments;
        try (LocalServer.LockHandle lock = getKernelServer().readLock()) {
            // Sets.filter returns a live filtered view of a copy made under the lock. The
            // predicate is evaluated as the iterator advances, after the lock is released.
            segments = Sets.filter(Sets.newLinkedHashSet(db.getSegments()), new Predicate<Segment>() {
                @Override
                public boolean apply(Segment segment) {
                    return segment.isReserved();
                }
            });
        }
        Iterator<Segment> iterator = segments.iterator();
        return new AbstractIterableIterator() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public LocalSegment next() {
                return new LocalSegment(iterator.next(), TransactionSession.this);
            }
        };
    }

    /**
     * Reserved segments, filtered by library path when one is given, are deleted under the
     * segments write lock. The bootstrap is flushed after the lock is released.
     */
    @Override
    Collection<String> removeReservedSegments(DatabaseImpl database, String libraryPath) {
        checkSuperUserOrAdministrator();
        Database2 db = getSegmentDatabase(database);
        Set<String> deleted = Sets.newLinkedHashSet();
        try (LocalServer.LockHandle lock = getKernelServer().writeLock()) {
            for (Segment segment : db.getSegments()) {
                if (segment.isReserved() && (libraryPath == null || libraryPath.equals(segment.getLibraryPath()))) {
                    // Each matching segment is flushed with these fixed flags and its id recorded.
                    // A null libraryPath matches every reserved segment.
                    segment.flushSegment(this, false, false, true, 0L, false);
                    deleted.add(segment.getId());
                }
            }
        }
        getKernelServer().persistBootstrap(false);
        return deleted;
    }

    /**
     * Returns null when the segment has no index list. Callers skip such segments.
     */
    public SearchIndexRegistry getLuceneIndexList(SegmentBase segment) {
        long rootpage = getSegmentLIListId(segment);
        if (rootpage == 0L) {
            return null;
        }
        return SearchIndexRegistry.open(this, rootpage);
    }

    /**
     * Keeps only the segments of the primary database that are bound to this node. Every id must
     * exist there.
     */
    private Set<String> filterBoundSegments(Collection<String> segments) {
        // A Set is used as it is. Any other collection is copied into an immutable set, which
        // drops duplicates.
        Set<String> segs = segments instanceof Set ? (Set<String>) segments : ImmutableSet.copyOf(segments);
        String node = getKernelServer().getNodeName();
        // Sets.filter gives a lazy view, so the binding test and its assertions run only when the
        // result is iterated.
        return Sets.filter(segs, new Predicate<String>() {
            @Override
            public boolean apply(String segmentId) {
                assert primaryDatabase != null;
                Segment segment = primaryDatabase.getSegment(segmentId);
                assert segment != null;
                return segment.isBoundTo(node);
            }
        });
    }

    @Override
    public void setExternalIndexState(Collection<String> segments, MinetraSegmentIf.SegmentState newState,
            Map<String, MinetraSegmentIf.SegmentState> oldStates) {
        // For each usable index in the bound segments, the descriptor is set to its config
        // segment's old state, and the index is told about the change from the old to the new
        // state.
        for (ExternalIndexDescriptor liCtx : getUsableIndexContexts(filterBoundSegments(segments))) {
            SegmentBase segm = liCtx.getConfigSegment(this);
            // oldStates is keyed by the config segment's id. A missing entry passes null as the
            // old state.
            MinetraSegmentIf.SegmentState oldState = oldStates.get(segm.getId());
            liCtx.setState(oldState);
            getExternalIndex(liCtx).setIndexState(oldState, newState);
        }
    }

    /**
     * Exactly one of include and exclude must be given. It has to agree with this node, either by
     * naming it as include or by not naming it as exclude.
     */
    @Override
    public void closeExternalIndexes(Collection<String> segments, String include, String exclude) {
        assert include == null && exclude != null || include != null && exclude == null;
        assert include != null && getKernelServer().getNodeName().equals(include)
                || exclude != null && !getKernelServer().getNodeName().equals(exclude);
        for (ExternalIndexDescriptor liCtx : getUsableIndexContexts(filterBoundSegments(segments))) {
            getLuceneManager().closeIndex(liCtx.getLIName(), true);
        }
    }

    @Override
    public Multimap<String, Pair<String, String>> upgradeExternalIndexesDuringAttach(String node, String database,
            Set<String> segments) {
        // Runs under the segments write lock. Only segments bound to this node are passed to the
        // upgrader, which is given the bootstrap file name.
        assert isConnected();
        Set<String> segmentsSet = Sets.newHashSet(segments);
        assert database.equals(primaryDatabase.getName());
        try (LocalServer.LockHandle lock = getKernelServer().writeLock()) {
            return ExternalIndexUpgrader.upgradeExternalIndexes(server.getBootstrapFilename(), server, this,
                    Sets.filter(segmentsSet, new Predicate<String>() {
                        @Override
                        public boolean apply(String segmentId) {
                            // Every id must exist in the primary database for this lookup.
                            return primaryDatabase.getSegment(segmentId).isBoundTo(getKernelServer().getNodeName());
                        }
                    }), false);
        }
    }

    @Override
    void setSessionAsAdminToTheDatabase(String dbName, Session session) {
        // Superuser only. The other session is moved to the named database with uid 0, no groups,
        // not as a system user, and outside a transaction.
        checkSuperUser();
        long dbPage = session.getServer().getDatabasePageByDbName(dbName);
        session.setPrimaryDatabaseAndUser(dbPage, 0, null, false, false);
    }

    @Override
    long getDatabasePageByDbName(String dbName) {
        return getKernelServer().getDatabasePageByDbName(dbName);
    }

    /**
     * Returns the live map, not a copy. It changes at the next read-only begin.
     */
    Multimap<Long, String> getDetachingSegmentsSnapshot() {
        return detachingSegments;
    }

    /**
     * doBegin's awaitReadOnlyResumed is where a read-only begin waits until the matching resume.
     */
    @Override
    public void suspendNewReadOnlyTransactions(String nodeName) {
        getKernelServer().suspendNewReadOnlyTransactions(nodeName);
    }

    @Override
    public void resumeNewReadOnlyTransactions(String nodeName, String detachPoint) {
        // The current transaction id is passed along with the detach point.
        getKernelServer().resumeNewReadOnlyTransactions(nodeName, getTransactionId(), detachPoint);
    }

    /**
     * The index manager is the server's disk writer.
     */
    ExternalIndexManager getLuceneManager() {
        return getKernelServer().getDiskWriter();
    }

    @Override
    public MultiPathConfigurationDocument externalIndexGetConfigurationDocument(ExternalIndexDescriptor liContext,
            DomDocument doc) {
        // An index open in this transaction answers from its own view of the document. Otherwise
        // the configuration is read from doc.
        MinetraExternalIndexTransactionalIf index = openExternalIndexes.get(liContext.getLIName());
        if (index == null) {
            return SubPathXmlConfiguration.readConfiguration(doc);
        }
        return index.getConfigDoc(doc);
    }

    public MinetraExternalIndexTransactionalIf getOpenExternalIndex(String liName) {
        return openExternalIndexes.get(liName);
    }

    /**
     * Gathers index information from every persistent segment bound to this node that has an index
     * list.
     */
    public Collection<SearchIndexRegistry.IndexInfo> getIndexInfos() {
        List<SearchIndexRegistry.IndexInfo> infos = Lists.newArrayList();
        for (SegmentBase segmRef : getPersistentSegments(getDatabase())) {
            String nodeName = getKernelServer().getNodeName();
            if (segmRef.getSegment().isBoundTo(nodeName)) {
                SearchIndexRegistry liList = getLuceneIndexList(segmRef);
                if (liList != null) {
                    infos.addAll(getLuceneIndexList(segmRef).getIndexInfos());
                }
            }
        }
        return infos;
    }

    @Override
    public List<Pair<String, String>> getAllIndexNamesAndSegmIds() {
        List<Pair<String, String>> result = Lists.newArrayList();
        for (SegmentBase segmRef : getPersistentSegments(getDatabase())) {
            String nodeName = getKernelServer().getNodeName();
            if (!segmRef.isReserved() && segmRef.getSegment().isBoundTo(nodeName)) {
                SearchIndexRegistry liList = getLuceneIndexList(segmRef);
                if (liList == null) {
                    continue;
                }
                // Each node id packs a page and a slot. The index is opened from that page and
                // slot only to read its name.
                List<Long> nodeids = getLuceneIndexList(segmRef).getIndexNodeIds();
                for (Long indexNodeid : nodeids) {
                    long pageid = StoredObject.getPageidFromPS(indexNodeid);
                    int slot = StoredObject.getSlotFromPS(indexNodeid);
                    Page page = getPage(pageid);
                    MinetraIndex minetraIndex = MinetraIndex.openIndex(page, slot);
                    result.add(new Pair<>(minetraIndex.getName(), segmRef.getId()));
                }
            }
        }
        return result;
    }

    /**
     * allocateSegmentPage looks this size up by segment id whenever it starts a new extent.
     */
    @Override
    void setAllocationExtentSize(String segId, int size) {
        allocationExtentSizeMap.put(segId, size);
    }

    /**
     * Adding stores the page with false as the first pair value; removing drops the entry.
     */
    @Override
    void setSegmentPagesMap(String segId, Page p, boolean add) {
        if (add) {
            segmentSecondPagesMap.put(segId, new Pair<>(false, p));
        } else {
            segmentSecondPagesMap.remove(segId);
        }
    }

    /**
     * Records the page in the superblock of the segment that holds it. getSegmentObjRef later
     * reads it back.
     */
    @Override
    public void setSegmnetObjectRefPageIdInSuperblock(long pageid) {
        getSegmentRefForPage(pageid).getSegment().setSegmentPageRef(this, pageid);
    }

    /**
     * A new wrapper is built on every call. Each index-in-construction method below builds one and
     * makes a single call on it.
     */
    public LocalIndexInConstruction getIndexInConstructionImpl(long iicPageSlot) {
        return new LocalIndexInConstruction(this, iicPageSlot);
    }

    @Override
    public void indexInConstructionUpdateToBackLog(long iicPageSlot, long lcPageSlot,
            MinetraIndexInConstruction.InConstructionChange change, byte nodeType) {
        LocalIndexInConstruction indexInConstruction = getIndexInConstructionImpl(iicPageSlot);
        indexInConstruction.applyChange(lcPageSlot, change, nodeType);
    }

    @Override
    public List<Pair<Long, Byte>> indexInConstructionGetNextBatch(long iicPageSlot, int n) {
        LocalIndexInConstruction indexInConstruction = getIndexInConstructionImpl(iicPageSlot);
        return indexInConstruction.pendingChanges(n);
    }

    @Override
    public long indexInConstructionGetBackLogCount(long iicPageSlot, boolean oldestOnly) {
        LocalIndexInConstruction indexInConstruction = getIndexInConstructionImpl(iicPageSlot);
        return indexInConstruction.getBackLogCount(oldestOnly);
    }

    @Override
    public long indexInConstructionGetNodesToIndexCount(long iicPageSlot) {
        LocalIndexInConstruction indexInConstruction = getIndexInConstructionImpl(iicPageSlot);
        return indexInConstruction.getNodesToIndexCount();
    }

    @Override
    public void indexInConstructionRelease(long iicPageSlot) {
        LocalIndexInConstruction indexInConstruction = getIndexInConstructionImpl(iicPageSlot);
        indexInConstruction.release();
    }

    /**
     * Taking a generation drops the private overrides and pins that generation on the server until
     * publishSegmentIdsMaps releases it.
     */
    void setSegmentInfoGeneration(int generation) {
        segmentInfoGeneration = generation;
        assert getDatabasePage() != 0L;
        // The private overrides are cleared before updateGeneration, so no override made against
        // an older generation carries over.
        getPrivateSegmentIdsMap().clear();
        getPrivateDescendantSegmentIdsMap().clear();
        getKernelServer().updateGeneration(getDatabasePage(), generation);
    }

    /**
     * In exclusive mode a session always uses generation 0 and has no private overrides.
     */
    void resetSegmentInfoGeneration() {
        assert getKernelServer().isReadOnly();
        segmentInfoGeneration = 0;
        assert getPrivateSegmentIdsMap().isEmpty();
        assert getPrivateDescendantSegmentIdsMap().isEmpty();
    }

    /**
     * The private map wins over the shared map of the session's generation. A key mapped to null
     * in the private map counts as removed even if the shared map still has it.
     */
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
        return getKernelServer().getSegmentIdsMap(getDatabasePage(), segmentInfoGeneration, true).containsKey(key);
    }

    @Override
    public boolean keyExistsInDescendantSegmentIdsMap(String key) {
        // Same private-first rule as keyExistsInSegmentIdsMap, but without the non-empty
        // assertion, since descendant lists may be empty.
        if (getPrivateDescendantSegmentIdsMap().containsKey(key)) {
            Collection<String> segs = getPrivateDescendantSegmentIdsMap().get(key);
            if (segs != null) {
                return true;
            }
            return false;
        }
        return getKernelServer().getDescendantSegmentIdsMap(getDatabasePage(), segmentInfoGeneration, true)
                .containsKey(key);
    }

    @Override
    public Collection<String> getSegmentIds(String key) {
        Collection<String> segs;
        // The key must exist and map to a non-empty list in whichever map holds it.
        if (getPrivateSegmentIdsMap().containsKey(key)) {
            segs = getPrivateSegmentIdsMap().get(key);
        } else {
            segs = getKernelServer().getSegmentIdsMap(getDatabasePage(), segmentInfoGeneration, true).get(key);
        }
        assert segs != null;
        assert !segs.isEmpty();
        return segs;
    }

    @Override
    public Collection<String> getDescendantSegmentIds(String key) {
        Collection<String> segs;
        // Same lookup order. Only null is ruled out; an empty list is allowed.
        if (getPrivateDescendantSegmentIdsMap().containsKey(key)) {
            segs = getPrivateDescendantSegmentIdsMap().get(key);
        } else {
            segs = getKernelServer().getDescendantSegmentIdsMap(getDatabasePage(), segmentInfoGeneration, true)
                    .get(key);
        }
        assert segs != null;
        return segs;
    }

    /**
     * Copy-on-write: the first change to a key copies its shared values into the private map
     * before the change is applied there.
     */
    @Override
    public void addToSegmentIds(String key, String id) {
        if (getPrivateSegmentIdsMap().containsKey(key)) {
            Collection<String> segs = getPrivateSegmentIdsMap().get(key);
            assert segs != null && !segs.isEmpty();
            getPrivateSegmentIdsMap().add(key, id);
        } else {
            // For example, with shared key k holding [s1, s2], adding s3 stores [s1, s2, s3]
            // privately and leaves the shared map as it was.
            Collection<String> segs = getKernelServer().getSegmentIdsMap(getDatabasePage(), segmentInfoGeneration,
                    true).get(key);
            assert segs != null && !segs.isEmpty();
            getPrivateSegmentIdsMap().putAll(key, segs);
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
            // Same copy-on-write as addToSegmentIds, applied to the descendant map.
            Collection<String> segs = getKernelServer().getDescendantSegmentIdsMap(getDatabasePage(),
                    segmentInfoGeneration, true).get(key);
            assert segs != null;
            getPrivateDescendantSegmentIdsMap().putAll(key, segs);
            getPrivateDescendantSegmentIdsMap().add(key, id);
        }
    }

    /**
     * Writes straight into the private map without first copying the shared values.
     */
    @Override
    public void addAllToSegmentIds(String key, Collection<String> ids) {
        getPrivateSegmentIdsMap().putAll(key, ids);
    }

    @Override
    public void addAllToDescendantSegmentIds(String key, Collection<String> ids) {
        // Only for keys in neither map, so there are no shared values to copy.
        assert !getKernelServer().getDescendantSegmentIdsMap(getDatabasePage(), segmentInfoGeneration, true)
                .containsKey(key);
        assert !getPrivateDescendantSegmentIdsMap().containsKey(key);
        getPrivateDescendantSegmentIdsMap().putAll(key, ids);
    }

    /**
     * A null value marks the key as removed. Lookups treat it as absent, and publishSegmentIdsMaps
     * removes it from the new shared map.
     */
    @Override
    public void removeAllFromSegmentIds(String key) {
        getPrivateSegmentIdsMap().put(key, null);
    }

    @Override
    public void removeAllFromDescendantSegmentIds(String key) {
        getPrivateDescendantSegmentIdsMap().put(key, null);
    }

    @Override
    public void removeFromSegmentIds(String key, String id) {
        // Removing one id copies the shared list first. For example, removing s1 from shared [s1,
        // s2] leaves [s2] in the private map.
        if (getPrivateSegmentIdsMap().containsKey(key)) {
            Collection<String> segs = getPrivateSegmentIdsMap().get(key);
            assert segs != null;
            getPrivateSegmentIdsMap().remove(key, id);
        } else {
            Collection<String> segs = getKernelServer().getSegmentIdsMap(getDatabasePage(), segmentInfoGeneration,
                    true).get(key);
            assert segs != null;
            getPrivateSegmentIdsMap().putAll(key, segs);
            getPrivateSegmentIdsMap().remove(key, id);
        }
    }

    /**
     * Same copy-on-write removal, applied to the descendant map.
     */
    @Override
    public void removeFromDescendantSegmentIds(String key, String id) {
        if (getPrivateDescendantSegmentIdsMap().containsKey(key)) {
            Collection<String> segs = getPrivateDescendantSegmentIdsMap().get(key);
            assert segs != null;
            getPrivateDescendantSegmentIdsMap().remove(key, id);
        } else {
            Collection<String> segs = getKernelServer().getDescendantSegmentIdsMap(getDatabasePage(),
                    segmentInfoGeneration, true).get(key);
            assert segs != null;
            getPrivateDescendantSegmentIdsMap().putAll(key, segs);
            getPrivateDescendantSegmentIdsMap().remove(key, id);
        }
    }

    /**
     * Any private values for the key are dropped and the given ids put in. Shared values are not
     * copied.
     */
    @Override
    public void replaceValuesInDescendantSegmentIds(String key, Collection<String> ids) {
        getPrivateDescendantSegmentIdsMap().remove(key);
        getPrivateDescendantSegmentIdsMap().putAll(key, ids);
    }

    /**
     * A key found only in the shared map is hidden when the private map holds that key, because
     * such a key was removed in this session.
     */
    @Override
    public String findKeyInSegmentIdsMap(String value) {
        // Private overrides are searched first, so a value this session added is found before it
        // is published.
        String key = getPrivateSegmentIdsMap().keyContaining(value);
        if (key != null) {
            return key;
        }
        SegmentListMap map = getKernelServer().getSegmentIdsMap(getDatabasePage(), segmentInfoGeneration, true);
        key = map.keyContaining(value);
        if (key == null) {
            return null;
        }
        if (getPrivateSegmentIdsMap().containsKey(key)) {
            assert getPrivateSegmentIdsMap().get(key) == null;
            return null;
        }
        return key;
    }

    /**
     * Each change is one of three forms. A path to path pair renames that library path and every
     * path under it. For example, "/a" to "/b" turns "/a/c" into "/b/c" and leaves "/ab"
     * unchanged. A segment id to path pair sets that segment's path. A segment id to segment id
     * pair copies the second segment's path to the first. Only detachable segments are affected by
     * path renames, and the method does nothing when the database has no detachable segments.
     */
    @Override
    public void libraryChangeSegmentsLibraryPath(DatabaseImpl dbRef, Collection<Pair<String, String>> changeList) {
        Database2 db = getSegmentDatabase(dbRef);
        Set<Segment> detachableSegments = Sets.newLinkedHashSet();
        for (Segment seg : db.getSegments()) {
            MinetraSegmentIf.SegmentUsage segUsage = seg.getUsage();
            if (segUsage != MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT
                    && segUsage != MinetraSegmentIf.SegmentUsage.DETACHABLE) {
                continue;
            }
            detachableSegments.add(seg);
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
                            continue;
                        }
                        if (libPath.startsWith(change.first + "/")) {
                            // For example, a rename of /a to /b on /a/c/d gives /b/c/d: the part
                            // after "/a/" is appended to "/b/".
                            segRef.setLibraryPath(change.second + "/"
                                    + libPath.substring((change.first + "/").length()));
                        }
                    }
                }
                continue;
            }
            // Segment-id changes look the segment up in the whole database, not only among
            // detachable segments. An unknown id is ignored.
            if (change.second.startsWith("/")) {
                Segment seg = db.getSegment(change.first);
                if (seg != null) {
                    LocalSegment segRef = new LocalSegment(seg, this);
                    segRef.setLibraryPath(change.second);
                }
                continue;
            }
            Segment seg = db.getSegment(change.first);
            Segment seg2 = db.getSegment(change.second);
            // Both ids must exist; otherwise the change is skipped.
            if (seg != null && seg2 != null) {
                LocalSegment segRef = new LocalSegment(seg, this);
                segRef.setLibraryPath(seg2.getLibraryPath());
            }
        }
    }

    /**
     * Sets the library id of each named segment. Unknown segment ids are skipped.
     */
    @Override
    public void librarySetSegmentsLibraryId(DatabaseImpl dbRef, Collection<Pair<String, Long>> changeList) {
        Database2 db = getSegmentDatabase(dbRef);
        for (Pair<String, Long> entry : changeList) {
            Segment seg = db.getSegment(entry.first);
            if (seg != null) {
                LocalSegment segRef = new LocalSegment(seg, this);
                segRef.setLibraryId(entry.second.longValue());
            }
        }
    }

    /**
     * Detaching a root segment also removes its entries from both private segment-id maps.
     */
    @Override
    public void detachSegments(DatabaseImpl dbRef, Collection<Pair<String, Boolean>> list) {
        Database2 db = getSegmentDatabase(dbRef);
        for (Pair<String, Boolean> entry : list) {
            String segId = entry.first;
            Segment seg = db.getSegment(segId);
            // Unknown segment ids are skipped.
            if (seg != null) {
                LocalSegment segRef = new LocalSegment(seg, this);
                segRef.detach(entry.second.booleanValue());
                if (segRef.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT) {
                    removeAllFromSegmentIds(segId);
                    removeAllFromDescendantSegmentIds(segId);
                }
            }
        }
    }

    @Override
    public void externalIndexRemoveSubPath(SegmentBase segment, String path, ExternalIndexDescriptor liCtx,
            boolean checkConsistency) {
        getExternalIndex(liCtx).removeSubPath(path, checkConsistency);
    }

    /**
     * The mapping is opened from its id alone and counts as mergeable exactly when it is shared.
     */
    @Override
    public boolean externalIndexIsCompressionMappingMergeable(SegmentBase segmentRef, long compressMap) {
        return CompressionMapping.open(this, compressMap).isShared();
    }

    @Override
    public MinetraMultiPathIndexIf.TaskOpCode externalIndexControlTask(MinetraMultiPathIndexIf.TaskType type,
            SegmentBase segment, ExternalIndexDescriptor liCtx, boolean trigger, boolean synchronous) {
        // trigger true starts the task and passes synchronous on. False stops the task, and
        // synchronous is not used.
        return trigger ? getExternalIndex(liCtx).startTask(type, synchronous) : getExternalIndex(liCtx).stopTask(type);
    }

    @Override
    public Collection<MinetraMultiPathIndexTaskStatsIf> externalIndexGetTaskStats(SegmentBase segment,
            ExternalIndexDescriptor liCtx, MinetraMultiPathIndexIf.TaskType type) {
        return getExternalIndex(liCtx).getTaskStats(type);
    }

    /**
     * The mark is cleared by doReinitialize and at the end of doCleanupTransaction.
     */
    void markTransaction() {
        transactionMarked = true;
    }

    void unmarkTransaction() {
        transactionMarked = false;
    }

    boolean isTransactionMarked() {
        return transactionMarked;
    }

    /**
     * Only the local node's own name counts as alive. Every other name gives false.
     */
    @Override
    public boolean isNodeAlive(String nodeName) {
        boolean result = false;
        if (nodeName.equals(getKernelServer().getNodeName())) {
            result = true;
        }
        return result;
    }

    /**
     * Hands the two thread-locals to the registry. setLuceneLocals and cleartLuceneLocals later
     * act on what it holds, and resetLuceneLocals empties it at transaction end.
     */
    public void captureLocals(ThreadLocal<FileTable> dirObjLocal,
            ThreadLocal<Map<String, MinetraLuceneDirectory.FileInfo>> dirMapLocal) {
        luceneLocals.captureLocals(dirObjLocal, dirMapLocal);
    }

    public void resetLuceneLocals() {
        luceneLocals.clearLocals();
    }

    @Override
    void cleartLuceneLocals() {
        luceneLocals.cleartLuceneLocals();
    }

    @Override
    void setLuceneLocals() {
        luceneLocals.setLuceneLocals();
    }

    /**
     * On this server the bootstrap is written straight away. SyncBootstrap sends this same call to
     * the primary when it runs elsewhere.
     */
    @Override
    void syncBootstrap() {
        getKernelServer().persistBootstrap(false);
    }

    /**
     * The named node's log directories are disabled in the local server's bootstrap.
     */
    @Override
    void syncBootstrapLogDirsUnusable(String nodeName, Integer[] dirs) {
        getKernelServer().disableLogDirectories(nodeName, dirs);
    }

    /**
     * Logging can be switched off only before this transaction has logged anything. The library's
     * root segment gets a library record, and every other segment of the library gets a plain
     * segment record.
     */
    @Override
    void switchOffLibraryLoggingInternal(MinetraLibraryIf library) {
        if (getLastLsn() != 0L) {
            throw new MinetraException(MinetraException.TRANSACTION_ALREADY_MODIFIED_DATA, "transaction already updated data before");
        }
        DomLibrary lib = (DomLibrary) library;
        String rootLibSegmId = lib.getSegment().getId();
        // The root segment is handled first, together with the library object. The rest follow in
        // getAllSegmentIds order, with the root id removed.
        switchOffLogging(rootLibSegmId, lib, false);
        Collection<String> restSegms = Lists.newArrayList(library.getAllSegmentIds());
        restSegms.remove(rootLibSegmId);
        for (String id : restSegms) {
            switchOffLogging(id, null, false);
        }
    }

    /**
     * Order matters: the segment stops logging and its pages are flushed first. The bootstrap is
     * saved next, and then the no-logging record is written and forced. Only after that is the
     * segment registered with the record's LSN, which later page writes use.
     */
    public void switchOffLogging(String segmId, DomLibrary lib, boolean isLuceneSegment) {
        // The server may refuse the switch outright, before any segment is touched.
        getKernelServer().checkLoggingSwitchAllowed();
        LocalSegment segmRef = findSegmentRef(getDatabase(), segmId, false);
        // The record names the segment by its super page id.
        long superid = segmRef.getSegment().getSuperPageId();
        prepareSwitchOffLogging(segmId);
        getKernelServer().saveBootstrap(false, (Set<String>) null);
        long lsn;
        if (isLuceneSegment) {
            lsn = SegmentInitLog.logSegmentInit(this, superid);
        } else {
            lsn = LibraryCreateLog.logLibraryCreate(this, superid, lib.getOptions(), lib.getId(),
                    lib.getParentNode().getPageAndSlot(), lib.getLibraryChildContext(), lib.getName());
        }
        forceLog(lsn);
        addNoLoggingSegment(segmId, lsn);
    }

    /**
     * The segment cleaner is waited on before the flush. The index cleaner stops covering the
     * segment and is briefly suspended until idle, so no running work still writes the segment
     * with logging.
     */
    private void prepareSwitchOffLogging(String segmId) {
        LocalSegment segmRef = findSegmentRef(getDatabase(), segmId, false);
        // The segment is marked busy first. restoreNoLoggingSegments clears the flag at
        // transaction end for version-1 segments.
        segmRef.getSegment().setBusy(true);
        waitForSegmentCleaner();
        segmRef.getSegment().flushPages();
        IndexCleaner indexCleaner = server.getCleaner();
        indexCleaner.addExcludedSegment(segmId);
        // suspend, waitForIdle and resume run back to back, so the cleaner pauses only until its
        // current work is done.
        indexCleaner.suspend();
        indexCleaner.waitForIdle();
        indexCleaner.resume();
    }

    /**
     * Passed straight to the server's driver.
     */
    @Override
    public void enableStatistics(StatisticsConstants.Permission permission, String sessionContext, String category,
            boolean enable) {
        getKernelServer().getDriver().enableStatistics(permission, sessionContext, category, enable);
    }

    /**
     * The primary database object is replaced only outside a transaction. A zero page clears it.
     */
    @Override
    public void setPrimaryDatabaseAndUser(long dbPage, int uid, int[] gid, boolean system, boolean inTransaction) {
        super.setPrimaryDatabaseAndUser(dbPage, uid, gid, system, inTransaction);
        if (!inTransaction) {
            if (dbPage == 0L) {
                setPrimaryDatabase((Database2) null);
            } else {
                // The database is found through the segment holding the database page.
                setPrimaryDatabase(server.getDataFile(dbPage).getSegment().getDatabase());
            }
        }
    }

    @Override
    void setSecondaryDatabaseAndUser(String databaseName, String userName, long dbPage, int uid, int[] gid,
            boolean system) {
        super.setSecondaryDatabaseAndUser(databaseName, userName, dbPage, uid, gid, system);
        // The secondary database joins the set after the base class has recorded it, which the
        // size assertion in addSecondaryDatabase relies on.
        addSecondaryDatabase(server.getDataFile(dbPage).getSegment().getDatabase());
    }

    @Override
    public IndexChangeLog getIndexInConstruction(long pageSlot) {
        return getIndexInConstructionImpl(pageSlot);
    }

    @Override
    public SegmentBase getSegmentRef(DatabaseImpl database, String segmentId, boolean useDefault) {
        return findSegmentRef(database, segmentId, useDefault);
    }

    @Override
    public SegmentBase getSegmentRef(long pageid) {
        return getSegmentRefForPage(pageid);
    }

    /**
     * Goes through getKernelServer, so it fails after terminate.
     */
    @Override
    public LocalServer getServer() {
        return getKernelServer();
    }
}
