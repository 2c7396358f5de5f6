/*
 * Manages one Lucene-backed external index. At construction it can create final sub-index entries
 * in empty segments, then registers the existing entries, opens the sub-path index and picks the
 * active segment. Readers and merges coordinate through two fair read/write locks, always taken
 * merge lock first and task lock second, plus a separate session lock. Waits that belong to a task
 * or session poll the lock so that interrupts are noticed. Background clean-index,
 * blacklist-clean, clean-merge and final-merge tasks are scheduled under scheduleLock on the
 * manager's executors and tracked per type in a TaskControl, which also holds the manual run
 * started by runTask and stopped by killTask or stopAllTasks. The class also keeps a lazily
 * counted document total, writable sub-path snapshots that are merged back on release, and a
 * CheckIndex-based consistency check.
 */
package com.minetra.lucene.executor;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.core.Loggers;
import com.minetra.core.StoredObject;
import com.minetra.core.index.NamedIndex;
import com.minetra.core.index.external.SubPathXmlConfiguration;
import com.minetra.core.index.external.schema.MultiPathConfigurationDocument;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentState;
import com.minetra.core.util.AbstractObjectId;
import com.minetra.core.util.LongObjectId;
import com.minetra.dom.DomDocument;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf.TaskOpCode;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf.TaskType;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf.ExecutionStatus;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf.InitiationType;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf.TaskStat;
import com.minetra.index.interfaces.MinetraScoreCustomizerIf;
import com.minetra.kernel.AbstractDataFile;
import com.minetra.kernel.DatabaseImpl;
import com.minetra.kernel.LocalSegment;
import com.minetra.kernel.LocalServer;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.LocalDatafileRef;
import com.minetra.kernel.Session;
import com.minetra.kernel.Session.LoggingOptions;
import com.minetra.kernel.TransactionSession;
import com.minetra.lucene.interfaces.ExternalIndexConsistencyResultIf;
import com.minetra.lucene.merge.AsyncLuceneTask;
import com.minetra.lucene.merge.BlackListCleanTask;
import com.minetra.lucene.merge.CleanIndexTask;
import com.minetra.lucene.merge.CleanMergeSelector;
import com.minetra.lucene.merge.FinalMergeSelector;
import com.minetra.lucene.merge.IndexMerger;
import com.minetra.lucene.merge.LITaskStats;
import com.minetra.lucene.merge.LuceneMergeTask;
import com.minetra.lucene.merge.MergeSelector;
import com.minetra.lucene.merge.OptimizeMergeTask;
import com.minetra.lucene.merge.TaskTypeInternal;
import com.minetra.lucene.store.ExternalIndexInfoRecord;
import com.minetra.lucene.store.FileTable;
import com.minetra.lucene.store.MinetraLuceneDirectory;
import com.minetra.lucene.subpath.SubPathIndex;
import com.minetra.lucene.subpath.SubPathManager;
import com.minetra.util.CronTabExpression;
import com.minetra.util.Pair;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;
import com.minetra.xDB_10_5_11.ExternalIndexManager;
import com.minetra.xDB_10_5_11.IntervalExpression;
import com.minetra.xDB_10_5_11.LuceneSettings;
import com.minetra.xDB_10_5_11.LuceneWriterFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import org.apache.lucene.index.CheckIndex;
import org.apache.lucene.index.CheckIndex.Status;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;

/**
 * Lucene based external index.
 * The class manages the Lucene sub-indexes of the index, the locks guarding them
 * and the scheduled and manual merge and clean tasks.
 */
public class LuceneExternalIndex implements NamedIndex
{

    public static final Logger LOGGER = Loggers.getIndexingLogger();
    
    public static final Logger detailLogger = Loggers.getMergingLogger();
    
    public static final int ATTEMPT_LIMIT = 100;
    
    /**
     * Used only by isRecentlyActive to build its 24-hour window.
     */
    public static final int HOURS_IN_DAY = 24;
    
    // registry
    private final SubIndexRegistry entryRegistry = new SubIndexRegistry(); 
    
    /**
     * Holds the mergers currently registered through addMerge and removeMerge. A
     * ConcurrentLinkedQueue lets merge threads add and remove entries without extra locking, and
     * getMerges hands out this live queue.
     */
    private final Collection<IndexMerger> mergeQueue = new ConcurrentLinkedQueue<>();

    // lock and monitors
    private final ReentrantReadWriteLock taskLock = new ReentrantReadWriteLock(true);

    /**
     * Fair lock, so queued writers are not starved by a stream of readers. acquireReadLocks and
     * acquireWriteLocks both take it before taskLock, and the release methods free taskLock first,
     * so the two locks are always nested in the same order.
     */
    private final ReentrantReadWriteLock mergeLock = new ReentrantReadWriteLock(true);

    /**
     * Independent of the merge and task locks and not fair. It is taken only through
     * lockWithSession, which polls it so a waiting session can still be interrupted.
     */
    private final ReentrantReadWriteLock sessionLock = new ReentrantReadWriteLock();

    /**
     * Guards the TaskControl entries in runTask, killTask and getTaskStats. runTask waits on it in
     * one-second steps, and killTask waits on it with no timeout, so killTask wakes only when some
     * thread notifies this monitor.
     */
    private final Object taskMonitor = new Object();

    private final Object commitMonitor = new Object();

    // index configuration
    private final ExternalIndexDescriptor descriptor;
      
    /**
     * Supplies the merge and cleanup executors that tasks run on, and is asked to drop this index
     * when its segment is detached.
     */
    private final ExternalIndexManager externalIndexManager;
    
    /**
     * Master sub-path index that snapshots are derived from and merged back into. It is null when
     * opening failed in repair mode (see openSubPathIndex).
     */
    private final SubPathIndex  subPathIndex;
    
    /**
     * Writable snapshots that are still open. A set backed by ConcurrentHashMap allows concurrent
     * adds under the snapshot read lock, and releaseSnapshot walks it to spread changes to the
     * remaining snapshots.
     */
    private final Set<SubPathIndex> openSnapshots = 
            Collections.newSetFromMap(new ConcurrentHashMap<SubPathIndex, Boolean>());
    
    /**
     * Read lock for taking snapshots, so many can be taken at once. Write lock for merging a
     * snapshot back or reloading sub-paths on a replica, which keeps snapshots from being taken
     * during those steps.
     */
    private final ReentrantReadWriteLock snapshotLock = new ReentrantReadWriteLock();
    
    /**
     * Child indexes closed recursively by close(halt).
     */
    private final Collection<LuceneExternalIndex> childIndexes = Lists.newArrayList();
    
    /**
     * Names of the final entries created by createFinalIndexes on this instance.
     */
    private final List<String> finalEntryNames = Lists.newArrayList();

    private final LocalServer server;

    private final String databaseName;
    
    private final String rootSegmentId;
    
    /**
     * Built from the descriptor once in the constructor and returned as is by getScoreCustomizer.
     */
    private final MinetraScoreCustomizerIf scoreCustomizer;
    
    /**
     * Filled lazily by getConfigDoc or set directly through setConfigDoc; once non-null it is
     * never re-read.
     */
    private MultiPathConfigurationDocument configDoc;

    /**
     * Either a cron or an interval expression, parsed by configureSchedule; null produces the
     * delay and interval values -1. It changes only through updateSettings when commit is true.
     */
    private String finalMergeSchedule;

    /**
     * Read and written only through the synchronized accessors, so it is guarded by this object's
     * monitor.
     */
    private String activeSegmentId;

    private String cleanupSchedule;

    // flag indicate scheduled mode
    private boolean tasksScheduled;
        
    /**
     * Guards mergeEnabled, tasksScheduled and the scheduling side of the TaskControls. runTask and
     * killTask take it before taskMonitor, and that nesting order must be kept when adding code
     * that needs both.
     */
    private final Object scheduleLock = new Object();

    /**
     * When false, scheduleCleanTasks and scheduleFinalMerge return at once and runTask reports
     * FORBIDDEN. Tasks that are already running are not touched.
     */
    private boolean mergeEnabled = true;
    
    /**
     * Starts at construction time, so a freshly opened index counts as recently active for its
     * first 24 hours.
     */
    private long lastActivityMillis = System.currentTimeMillis();
        
    private boolean forceFlag;
    
    private Query currentQuery;

     // scheduled tasks - task control
    private final Map<TaskTypeInternal, TaskControl> taskControls = Maps.newLinkedHashMap();
    /**
     * Ids of the data files in the index segments, collected once by loadFileIds. Being a set, a
     * file id listed twice is stored once.
     */
    private final Set<Integer> fileIds = Sets.newHashSet();
    // lucene index objects tracker
    private final IndexReaderCache segmentTracker;
    
    /**
     * The descriptor's index node id wrapped as a LongObjectId.
     */
    private final AbstractObjectId indexId;
    
    // additional stuff
    private final TaskCoordinator taskCoordinator;
    
    /**
     * The value -1 means the count has not been computed yet. tryInitDocCount replaces it once
     * with the snapshot's numDocs, and later deltas are added to it.
     */
    private final AtomicLong docCount = new AtomicLong(-1);
    
    /**
     * The order of steps matters. The server and descriptor are assigned before
     * createFinalIndexes, which needs them. Final entries exist before registerSubIndexes walks
     * the info record. The task controls are filled last, and every scheduling method looks them
     * up by type.
     */
    public LuceneExternalIndex(ExternalIndexManager externalIndexManager, boolean isNew,
                               final TransactionSession session, ExternalIndexDescriptor descriptor,
                               String rootSegmentId) throws IOException {
        // The anonymous object builds the configuration text only inside toString, so SLF4J reads
        // the configuration only when debug logging is on.
        LOGGER.debug("{} an lucene index with config {}", isNew ? "create" : "open",
                new Object(){
                    @Override public String toString() {
                        return descriptor.getConfiguration(session).toString();
                    }
                });
        this.externalIndexManager = externalIndexManager;
        // The reader cache size comes from the server's Lucene settings; close releases everything
        // the cache holds.
        this.segmentTracker = new IndexReaderCache(descriptor, session.getKernelServer().getLuceneSettings()
                .getIndexReaderCacheSize());
        this.taskCoordinator = new TaskCoordinator(this);
        this.descriptor = descriptor;
        this.databaseName = session.getDatabase().getName();
        this.rootSegmentId = rootSegmentId;
        this.indexId = new LongObjectId(descriptor.getIndexNodeId());
        this.server = session.getKernelServer();
        // create indexes if necessary
        if (isNew) {
            // Only a new index gets final entries, one per configured final-index count.
            createFinalIndexes(session);
        }
        // register the existing sub-indexes
        registerSubIndexes(descriptor, session);
        // May yield null in repair mode; see openSubPathIndex.
        this.subPathIndex = openSubPathIndex(session);
        this.scoreCustomizer = descriptor.createScoreCustomizer(session);
        // load the final merge schedule
        this.finalMergeSchedule = descriptor.getFinalMergeSchedule(session);
        // init active segment
        initActiveSegment(session);
        // collect the file ids of the index segments
        loadFileIds(session);
        // create task controls
        taskControls.put(TaskTypeInternal.CLEAN_INDEX, new TaskControl());
        // Every internal task type gets a control up front, because areAllTasksScheduled,
        // stopAllTasks and the lock methods call get() and use the result without a null check.
        // The linked map keeps this insertion order for iteration in stopAllTasks.
        taskControls.put(TaskTypeInternal.CLEAN_BLACK_LIST, new TaskControl());
        taskControls.put(TaskTypeInternal.CLEAN_MERGE, new TaskControl());
        taskControls.put(TaskTypeInternal.FINAL_MERGE, new TaskControl());
    }

    /**
     * Registers the name of every entry in the info record, merged or not, so the registry matches
     * the stored record.
     */
    private void registerSubIndexes(ExternalIndexDescriptor ctx, Session session) {
        for (LuceneIndexEntry subIndex : ctx.getIndexInfoRecord(session).iterateAll()) {
            this.entryRegistry.addSubIndex(subIndex.getEntryName());
        }
    }

    /**
     * Derives the active segment id once at construction; later changes go through
     * setActiveSegment.
     */
    private void initActiveSegment(TransactionSession session) {
        SegmentBase activeSegmRef = findActiveSegment(session);
        setActiveSegment(activeSegmRef.getId());
    }

    public TaskCoordinator getTaskCoordinator() {
        return taskCoordinator;
    }
    
    /**
     * Among entries that are not merged, segment based and final, picks the one with the smallest
     * max LSN. For example, max LSNs 40, 12 and 12 give the first 12 found, because only a
     * strictly smaller value replaces the current pick. Fresh final entries carry max LSN 0, so
     * they win. If there is no such entry, the first segment id containing luceneblobs is used,
     * and if there is none of those either an internal error is thrown.
     */
    public SegmentBase findActiveSegment(TransactionSession session) {
        ExternalIndexInfoRecord indexRecordRef = this.descriptor.getIndexInfoRecord(session);
        LuceneIndexEntry activeSubIndex = null;
        for (LuceneIndexEntry subIndex : indexRecordRef.iterateNotMerged()) {
            // only segment based indexes
            if (subIndex.getSubIndexType() == LuceneIndexEntry.SubIndexType.SEGMENT_BASED) {
                // pick first final index (least LSN)
                if (subIndex.isFinalIndex()
                        && (activeSubIndex == null || subIndex.getMaxLSN() < activeSubIndex
                                .getMaxLSN())) {
                    activeSubIndex = subIndex;
                }
            }
        }
        if (activeSubIndex == null) {
            // No final index available. Return any luceneblob segments, if can find.
            List<String> segmentIds = descriptor.getSegmentIds(session);
            for (String id : segmentIds) {
                if (id.contains("luceneblobs")) {
                    return session.findSegmentRef(session.getDatabase(), id, false);
                }
            }
            throw new MinetraException(MinetraException.INTERNAL_ERROR,
                    "there is no luceneblob segments in the list: " + segmentIds);
        } else {
            // The cast holds because only SEGMENT_BASED entries are picked above. The directory
            // object's page-and-slot id is reduced to a page id, and the segment that owns that
            // page is the answer.
            long pageid = StoredObject
                    .getPageidFromPS(((SegmentBasedLuceneIndexEntry) activeSubIndex)
                            .getDirObjNodeid());
            return session.getSegmentRefForPage(pageid);
        }
    }

    /**
     * Returns the context of this index
     * @return the context of this index
     */
    public ExternalIndexDescriptor getIndexContext() {
        return this.descriptor;
    }

    public LocalServer getServer() {
        return server;
    }

    /**
     * Synchronized so that a thread calling getActiveSegment sees the latest value.
     */
    public synchronized void setActiveSegment(String id) {
        this.activeSegmentId = id;
    }

    public synchronized String getActiveSegment() {
        return this.activeSegmentId;
    }

    public synchronized void setCleanupSchedule(String id) {
        this.cleanupSchedule = id;
    }

    public synchronized String getCleanupSchedule() {
        return this.cleanupSchedule;
    }
    
    /**
     * A plain, unsynchronized write; isRecentlyActive compares against it.
     */
    public void setLastActivity(long millisec) {
        lastActivityMillis = millisec;
    }
    
    /**
     * The window is 1000*60*60*24 = 86,400,000 ms, which fits in an int. The comparison is strict,
     * so activity exactly 24 hours old counts as inactive.
     */
    public boolean isRecentlyActive() {
        return System.currentTimeMillis() - lastActivityMillis < 1000*60*60*HOURS_IN_DAY; // last 24 hours
    }
    
    /**
     * For each final entry it finds an empty luceneblobs segment, writes an empty Lucene index
     * into it and records the entry. findEmptySegment is called again on every pass, so a second
     * entry lands in a different segment only if writing the first one made its segment non-empty.
     */
    private void createFinalIndexes(TransactionSession session) throws IOException {
        // create the final indexes
        int numOfFinalIndex = server.getLuceneSettings().getFinalIndexSize();
        LOGGER.debug("create the final indexes {}", numOfFinalIndex);
        List<String> segmentIds = descriptor.getSegmentIds(session);
        for (int i = 0; i < numOfFinalIndex; i++) {
            SegmentBase subIndexSegment = findEmptySegment(session, segmentIds);
            String entryName = LuceneIndexEntry.newEntryName();
            this.finalEntryNames.add(entryName);
            LuceneIndexEntry finalEntry = initFinalEntry(entryName, subIndexSegment);
            try {
                // The lock is taken inside try so that releaseWriteLocks in finally runs even if
                // acquisition stops halfway; it frees only the write locks this thread holds. A
                // null task means a plain blocking lock with no interrupt polling.
                acquireWriteLocks(null);
                this.getEntryRegistry().addSubIndex(entryName);
                getEntryRegistry().setLastModified(entryName, System.currentTimeMillis());
                descriptor.getIndexInfoRecord(session).addEntry(finalEntry);
            } finally {
                releaseWriteLocks();
            }
        }
    }

    void setConfigDoc(MultiPathConfigurationDocument cachedConfigDoc) {
        this.configDoc = cachedConfigDoc;
    }

    /*
     * Will look up the configuration document for this index (if not already done earlier),
     * and return a reference to that single document.
     */
    MultiPathConfigurationDocument getConfigDoc(DomDocument doc) {
        if (this.configDoc == null) {
            this.configDoc = SubPathXmlConfiguration.readConfiguration(doc);
        }
        return this.configDoc;
    }

    /**
     * Returns the first listed segment that is both empty and has luceneblobs in its id, and
     * throws an internal error if none qualifies. The isEmpty assertion is checked only when
     * assertions are enabled.
     */
    private SegmentBase findEmptySegment(Session session, List<String> segmentIds) {
        assert !segmentIds.isEmpty();
        DatabaseImpl db = session.getDatabase();
        for (String id : segmentIds) {
            SegmentBase candidateSegm = session.getSegmentRef(db, id, false);
            if (candidateSegm.isEmpty()) {
                if (id.contains("luceneblobs")) { 
                    return candidateSegm;
                }
            }
        }
        // there is no empty segment
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                                 "there is no empty segment for final index in the list: " + segmentIds);
    }

    /**
     * Creates the entry and its directory object, then opens and closes an index writer on it. The
     * logging mode follows the session's no-logging decision for the index options. The entry is
     * marked final with LSN range 0..0 and a last-merge time of now, which makes it a candidate in
     * findActiveSegment.
     */
    private LuceneIndexEntry initFinalEntry(String entryName, SegmentBase segment) throws IOException {
        Session session = segment.getSession();
        LuceneIndexEntry finalEntry = createIndexEntry(entryName, segment);
        // initial write, filling directory object with the lucene files
        boolean noLogging = session.noLogging(getIndexContext().getIndexOptions());
        LoggingOptions option = noLogging ? LoggingOptions.NO_LOGGING : LoggingOptions.FULL_LOGGING;
        Directory dir = finalEntry.openDirectory(session, this.getIndexContext(), option, false);
        IndexWriter iw = LuceneWriterFactory.createIndexWriter(dir, session.getServer().getLuceneSettings(), false, true);
        iw.close();
        finalEntry.setFinalIndex(true);
        finalEntry.setMaxLSN(0L);
        finalEntry.setMinLSN(0L);
        finalEntry.setLastMergeTime(System.currentTimeMillis());
        return finalEntry;
    }

    /**
     * The entry's min LSN is the next LSN of the segment's session, which must be a
     * TransactionSession or the cast fails. The max LSN is left unset here.
     */
    public LuceneIndexEntry newEntryAtLsn(String entryName, SegmentBase segment) {
        LuceneIndexEntry entry = createIndexEntry(entryName, segment);
        long minLSN = ((TransactionSession)segment.getSession()).getNextLSN();
        entry.setMinLSN(minLSN);
        return entry;
    }

    /**
     * Allocates a new FileTable in the segment and points the entry at its page and slot. The
     * entry starts as not final, and callers such as initFinalEntry change that.
     */
    public SegmentBasedLuceneIndexEntry createIndexEntry(String entryName, SegmentBase segment) {
        LOGGER.debug("create new index entry for transactionID={} for lucene index name={} ",
                 segment.getSession().getTransactionId(),
                 getName());
        FileTable dirObj = FileTable.createForSegment(segment);
        SegmentBasedLuceneIndexEntry newEntry = new SegmentBasedLuceneIndexEntry(entryName, dirObj.getPageAndSlot());
        // set dummy values until actual values are known
        newEntry.setFinalIndex(false);
        LOGGER.trace("created lucene index {}", newEntry.getEntryName());
        return newEntry;
    }
    
    /**
     * Acquires the merge read lock and the task read lock.
     */
    public void acquireReadLocks(AsyncLuceneTask task) {
        lockForTask(this.mergeLock.readLock(), task);
        lockForTask(this.taskLock.readLock(), task);
    }
    
    /**
     * Takes only the task read lock and blocks without interrupt polling. Pair it with
     * releaseRegularReadLock, not releaseReadLocks.
     */
    public void acquireRegularReadLock() {
        this.taskLock.readLock().lock();
    }
    
    /**
     * Invoked after read operations completed
     */
    public void releaseReadLocks() {
        // Each lock is released only if this thread holds it, so this can run from a finally block
        // after a failed or partial acquisition. A hold count above one is expected only to trip
        // the assertion; with assertions off, just one hold is released.
        int holdCount = this.taskLock.getReadHoldCount();
        if (holdCount > 0) {
            assert (holdCount == 1);
            this.taskLock.readLock().unlock();
        }
        holdCount = this.mergeLock.getReadHoldCount();
        if (holdCount > 0) {
            assert (holdCount == 1);
            this.mergeLock.readLock().unlock();
        }
    }
    
    /**
     * Invoked after read operations completed
     */
    public void releaseRegularReadLock() {
        this.taskLock.readLock().unlock();
    }

    /**
     * Invoked to acquire a write lock by merge operations
     * This invocation waits until no readers hold the locks
     */
    public void acquireWriteLocks(AsyncLuceneTask task) {
        lockForTask(this.mergeLock.writeLock(), task);
        lockForTask(this.taskLock.writeLock(), task);
    }

    /**
     * Acquires the session read lock
     */
    public void acquireSessionReadLock(Session session) {
        lockWithSession(this.sessionLock.readLock(), session);
    }
    
    /**
     * Acquires the session write lock
     */
    public void acquireSessionWriteLock(Session session) {
        lockWithSession(this.sessionLock.writeLock(), session);
    }
    
    /**
     * Releases the session read lock, if held
     */
    public void releaseSessionReadLock() {
        int holdCount = this.sessionLock.getReadHoldCount();
        if (holdCount > 0) {
            assert (holdCount == 1) : holdCount;
            this.sessionLock.readLock().unlock();
        }
    }
    
    public boolean isSessionReadLocked() {
        return this.sessionLock.getReadHoldCount() >= 1;
    }
    
    public boolean isSessionWriteLocked() {
        return this.sessionLock.isWriteLockedByCurrentThread();
    }

    /**
     * Release write lock
     */
    public void releaseSessionWriteLock() {
        // Unlike the read variant, this unlocks without checking; if the current thread does not
        // hold the lock, ReentrantReadWriteLock throws IllegalMonitorStateException.
        assert (this.sessionLock.isWriteLockedByCurrentThread());
        this.sessionLock.writeLock().unlock();
    }
    
    /**
     * Acquire a lock for a certain session
     */
    private void lockWithSession (Lock lock, Session session) {
        // With a session, the lock is tried for 100 ms at a time and checkInterrupt runs between
        // tries, so a cancelled session stops waiting by the exception checkInterrupt throws. With
        // a null session the wait is an uninterruptible lock(). An InterruptedException from
        // tryLock is rethrown as a MinetraException with code INTERRUPTED.
        try {
            if (session != null) {
                // poll the lock so that interrupts of the session are noticed
                while (!lock.tryLock(100, TimeUnit.MILLISECONDS)) {
                    session.checkInterrupt();
                }
            } else {
                lock.lock();
            }
        } catch (InterruptedException e) {
            throw new MinetraException(MinetraException.INTERRUPTED, e);
        }
    }

    /**
     * Releases all holds of the merge write lock by the current thread
     */
    public void releaseManualLocks() {
        // Loops because the write lock is reentrant: every hold the current thread has on the
        // merge write lock is dropped. The task lock is not touched.
        WriteLock lock = this.mergeLock.writeLock();
        while (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    /**
     * Releases the task and merge write locks held by the current thread.
     * If no locks are held, nothing happens.
     */
    public void releaseWriteLocks() {
        // Releases one hold of each write lock if the current thread holds it, task lock first,
        // the reverse of the order in which they were taken.
        if (this.taskLock.isWriteLockedByCurrentThread()) {
            this.taskLock.writeLock().unlock();
        }
        if (this.mergeLock.isWriteLockedByCurrentThread()) {
            this.mergeLock.writeLock().unlock();
        }
    }

    public void releaseRegularWriteLock() {
        if (this.taskLock.isWriteLockedByCurrentThread()) {
            this.taskLock.writeLock().unlock();
        }
    }

    /**
     * Waits for given lock. With a task, the lock is polled in growing intervals
     * and the task is checked for interrupts between the attempts.
     * 
     * @param lock
     * @param task
     */
    public void lockForTask (Lock lock, AsyncLuceneTask task) {
        // With a task, the n-th try waits n*100 ms and the task is checked for interrupts between
        // tries. After the 600th try, which waits 60 s, the count starts again at 1. One full
        // cycle of waits is 100 ms * (1+2+...+600) = 100 * 180,300 ms = 18,030 s, about five
        // hours, before the short waits come back.
        if (task == null) {
            lock.lock();
        } else
            try {
                int i = 1;
                while (!lock.tryLock(i*100, TimeUnit.MILLISECONDS)) {
                    // check interrupted - throws exception
                    task.checkInterrupt();
                    // wait intervals grow up to one minute
                    if(++i > 600) {
                        i = 1;
                    }
                }
            } catch (InterruptedException e1) {
                throw new MinetraException(MinetraException.INTERRUPTED, e1);
            }
    }

    /**
     * Generic form of releaseRegularWriteLock for any ReentrantReadWriteLock; it does nothing if
     * the current thread does not hold the write lock.
     */
    public void releaseWriteLock(ReentrantReadWriteLock lock) {
        if (lock.isWriteLockedByCurrentThread()) {
            lock.writeLock().unlock();
        }
    }

    /**
     * @return the registry of the sub-indexes.
     */
    public SubIndexRegistry getEntryRegistry() {
        return this.entryRegistry;
    }
    
    public void addMerge (IndexMerger merge) {
        this.mergeQueue.add(merge);
    }
    
    public void removeMerge (IndexMerger merge) {
        this.mergeQueue.remove(merge);
    }
    
    /**
     * Returns the live queue, not a copy. Its iterators are weakly consistent, so iteration sees
     * some concurrent adds and removes but never fails because of them.
     */
    public Collection<IndexMerger> getMerges() {
        return this.mergeQueue;
    }

    
    /**
     * Sums the current sizes of all files in each listed index segment and then in the
     * configuration segment, giving a byte total across both.
     */
    public long getTotalSize(Session session) {
        long size = 0;
        List<String> segIds = getIndexContext().getSegmentIds(session);
        for (String id : segIds) {
            SegmentBase segRef = session.getDatabase().getExistingSegment(id);
            for (AbstractDataFile fileRef : segRef.getFiles()) {
                size = size + fileRef.getCurrentFileSize();
            }
        }
        SegmentBase masterRef = getIndexContext().getConfigSegment(session);
        for (AbstractDataFile fileRef : masterRef.getFiles()) {
            size = size + fileRef.getCurrentFileSize();
        }
        return size;
    }

    @SuppressWarnings("unchecked")
    Pair<BitSet, Long> getCache(String entryName) {
        SubIndexRegistry indexesInfo = getEntryRegistry();
        return indexesInfo.getBitSetCache().get(entryName);
    }

    /**
     * Keeps the entry with the larger Long in the pair. With an existing (bits, 7), a new (bits,
     * 7) is dropped and (bits, 8) replaces it. Synchronizing on the map makes the compare-and-put
     * atomic with respect to other putCache calls.
     */
    public void putCache(String entryName, Pair<BitSet, Long> newCache)
    {
        SubIndexRegistry indexesInfo = getEntryRegistry();
        synchronized (indexesInfo.getBitSetCache()) {
            Pair<BitSet, Long> oldCache
                    = indexesInfo.getBitSetCache().get(entryName);
            if (oldCache == null || oldCache.second < newCache.second) {
                indexesInfo.getBitSetCache().put(entryName, newCache);
            }
        }
    }
    
    /**
     * Returns whether or not the external index is completely merged.
     * It is acceptable to have multiple (empty or single) final index dirs
     * @param session
     * @return true or false
     */
    public boolean isFullyMerged(TransactionSession session) {
        // acquire read locks to make sure no merges start
        try {
            // The read locks keep merges from changing the entry list while it is scanned;
            // releasing in finally copes with partial acquisition.
            acquireReadLocks(null);
            boolean res = true;
            ExternalIndexInfoRecord infoRecord = getIndexContext().getIndexInfoRecord(session);
            // iterate all non-merged entries
            // they all should be final
            for (LuceneIndexEntry entry : infoRecord.iterateNotMerged()) {
                assert (!entry.isMerged());
                // The first entry that is not merged and not final makes the result false. An
                // empty iteration leaves it true.
                if (entry.isFinalIndex()) {
                    continue;
                }
                res = false;
                break;
            }
            return res;
        } finally {
            releaseReadLocks();
        }
    }

    /**
     * Does nothing if the index is already fully merged; otherwise it runs an OptimizeMergeTask by
     * calling doExecute directly instead of handing it to an executor.
     */
    public void startOptimization(TransactionSession session) {
        if (isFullyMerged(session)) {
            return;
        }
        OptimizeMergeTask optimizationTask = new OptimizeMergeTask(this, session);
        optimizationTask.doExecute();
    }
    
    public void addChildIndex(LuceneExternalIndex srcIndex) {
        this.childIndexes.add(srcIndex);
    }

    /**
     * Stop async tasks, release tracked index objects and close child indexes.
     * 
     * @throws IOException
     * @throws InterruptedException 
     */
    public void close () throws IOException, InterruptedException {
        close(false);
    }
    
    /**
     * Stops and waits for all tasks before the reader cache is released, so no task still uses a
     * cached reader. Child indexes are then closed recursively with the same halt flag; halt is
     * used only to pass it on.
     */
    public void close (boolean halt) throws IOException, InterruptedException {
        LOGGER.debug("close index: {}", descriptor.getLIName());
        stopAllTasks();
        this.segmentTracker.releaseAll();
        for (LuceneExternalIndex index : this.childIndexes) {
            index.close(halt);
        }
    }
    
    /**
     * The schedule string is stored only when it was set and commit is true. If merging was
     * disabled it is turned back on and the clean tasks are scheduled. scheduleFinalMerge is then
     * called whenever a schedule was set, commit or not, but it builds a task only when no regular
     * final merge is registered.
     */
    void updateSettings(String newFinalMergeSchedule, boolean newFinalMergeScheduleSet, boolean commit) {
        synchronized (this.scheduleLock) {
            
            if (newFinalMergeScheduleSet) {
                if (commit) {
                    this.finalMergeSchedule = newFinalMergeSchedule;
                }
            }
            
            if (!this.mergeEnabled) {
                this.mergeEnabled = true;
                scheduleCleanTasks();
            }
            
            if (newFinalMergeScheduleSet) {
                scheduleFinalMerge();
            }
        }
    }

    /**
     * Switch merge functionality on or off (affects all tasks).
     * Enable doesn't trigger execution of tasks (if necessary).
     * 
     * @param value - new value
     */
    public void setMergeEnabled(boolean value) {
        // Only changes the flag; running or scheduled tasks keep going until they are stopped.
        synchronized (this.scheduleLock) {
            this.mergeEnabled = value;
        }
    }
    
    // check for safe read
    boolean isMergeEnabled() {
        synchronized (this.scheduleLock) {
            return this.mergeEnabled;
        }
    }
    
    /**
     * Runs clean tasks regularly according to configuration
     */
    public void scheduleCleanTasks() {
        // Returns early in repair mode, on a replica, when merging is disabled, when final merges
        // are locked on the disk writer, or when tasks are already scheduled. Repeated calls
        // therefore do nothing until stopAllTasks clears tasksScheduled. Clean merge, clean index
        // and blacklist clean run on the merge executor; the final merge runs on the cleanup
        // executor.
        synchronized (this.scheduleLock) {
            // check for enable conditions
            if (this.server.isRepairMode() || this.tasksScheduled || !this.mergeEnabled
                || this.server.getDiskWriter().isFinalMergesLocked()
                || this.server.isReplica()) {
                return;
            }
            ScheduledExecutorService scheduler = this.externalIndexManager.getMergeExecutor();
            LuceneSettings props = this.server.getLuceneSettings();
            // Enable CleanMergeTask
            LuceneMergeTask cleanMergeTask = new LuceneMergeTask(this,
                                                         new CleanMergeSelector(this.entryRegistry),
                                                         this.server);
            scheduleTask(scheduler, this.taskControls.get(TaskTypeInternal.CLEAN_MERGE),
                         cleanMergeTask);
        
            CleanIndexTask cleanIndexTask = new CleanIndexTask(this, this.server);
            scheduleTask(scheduler, this.taskControls.get(TaskTypeInternal.CLEAN_INDEX),
                         cleanIndexTask);
            
            if (!props.isBlacklistsKeep()) {
                BlackListCleanTask cleanBLTask = new BlackListCleanTask(this, this.server);
                scheduleTask(scheduler, this.taskControls.get(TaskTypeInternal.CLEAN_BLACK_LIST),
                             cleanBLTask);
            } else {
                // When blacklists are kept, the blacklist control is emptied, which makes
                // areAllTasksScheduled return false in that configuration.
                this.taskControls.get(TaskTypeInternal.CLEAN_BLACK_LIST).setRegularTask(null);
                this.taskControls.get(TaskTypeInternal.CLEAN_BLACK_LIST).setRegularFuture(null);
            }
        
            // Enable FinalMergeTask independently of blacklist clean.
            // set flag
            this.tasksScheduled = true;
            // This must follow the flag assignment, because scheduleFinalMerge returns early while
            // tasksScheduled is false.
            scheduleFinalMerge();
        }    
    }
    
    /**
     * Helper method - schedule final merge task of this index.
     * 
     */
    private void scheduleFinalMerge() {
        // Re-entering scheduleLock is allowed because Java monitors are reentrant. The task is
        // built and scheduled only when the control holds no regular task, so a final merge that
        // is already scheduled keeps its old schedule.
        synchronized (this.scheduleLock) {
            // check if enabled
            if (this.server.isRepairMode() || !this.mergeEnabled || !this.tasksScheduled) {
                return;
            }
            ScheduledExecutorService scheduler = this.externalIndexManager.getCleanupExecutor();
            // get task control
            TaskControl taskControl = this.taskControls.get(TaskTypeInternal.FINAL_MERGE);
            // check if task control is empty (this might have been already done)
            if (taskControl.getRegularTask() == null) {
                LuceneMergeTask finalMergeTask = new LuceneMergeTask(this,
                                                                     new FinalMergeSelector(this.entryRegistry),
                                                                     this.server);
                configureSchedule(finalMergeTask, this.finalMergeSchedule);
                scheduleTask(scheduler, taskControl, finalMergeTask);
            }
        }
    }
    
    /**
     * Records the task and its future when the task returns a schedule. When scheduleTask returns
     * null, the control's regular task is cleared.
     */
    private static void scheduleTask (ScheduledExecutorService scheduler,
                                      TaskControl taskControl,
                                      AsyncLuceneTask task) {
        // schedule task according to defined schedule
        ScheduledFuture<?> future = task.scheduleTask(scheduler);
        // check if a schedule was returned
        if (future != null) {
            taskControl.setRegularTask(task);
            taskControl.setRegularFuture(future);
        } else {
            taskControl.setRegularTask(null);
            taskControl.setRegularTask(null);
        }
    }
    
    /**
     * A null schedule gives delay and interval -1. Otherwise the text is parsed as cron first, and
     * any Throwable from that falls back to the interval parser; if both fail an internal error
     * names the expression. For cron, the delay is the time until the next firing, clamped to at
     * least 0, and the interval is the gap between the first two firings; only that first gap is
     * passed on. For example, an hourly cron at a quarter past the hour gives a delay of 2,700,000
     * ms and an interval of 3,600,000 ms. A cron with no next firing gives -2 for both, and one
     * with exactly one firing gives interval -2.
     */
    private static void configureSchedule (AsyncLuceneTask task, String schedule) {
        long delay, interval;
        if (schedule == null) {
            delay = -1; interval = -1;
        } else {
            CronTabExpression cronExpr = null;
            IntervalExpression intervalExpr = null;
            // try to parse as cron
            try {
                cronExpr = CronTabExpression.parse(schedule);
            } catch (Throwable e1) {
                // try to parse as interval
                try {
                    intervalExpr = IntervalExpression.parse(schedule);
                } catch (Throwable e2) {
                    throw new MinetraException(MinetraException.INTERNAL_ERROR,
                        "Invalid schedule expression: " + schedule);
                }
            }
            // handle Cron Expression
            if (cronExpr != null) {
                Date now = new Date();
                Date next = cronExpr.nextTime(now);
                // check if there is a next date at all
                if (next == null) {
                    delay = -2; interval = -2;
                } else {
                    delay = Math.max(next.getTime() - now.getTime(), 0);
                    // there is a next date - get another next so we can compute the interval
                    Date next2 = cronExpr.nextTime(next);
                    if (next2 == null) {
                        // one execution only
                        interval = -2;
                    } else {
                        // interval = second start - first start
                        interval = Math.max(next2.getTime() - next.getTime(), 0);
                    }
                }
            } else { // use Interval Expression
                delay = intervalExpr.getDelay();
                interval = intervalExpr.getInterval();
            }
        }
        task.setDelay(delay);
        task.setInterval(interval);
    }
    
    /**
     * cancel(false) drops a pending run but lets a running one finish; stopping a running task is
     * left to interrupt on the task itself.
     */
    private void cancelFuture (ScheduledFuture<?> scheduledFuture) {
        if (scheduledFuture != null
            && !scheduledFuture.isDone()) {
            // don't interrupt a running thread
            scheduledFuture.cancel(false);
        }
    }

    /**
     * stopAllTasks, stopFinalMergeTask and the manual branch of killTask pass true; killTask
     * passes false for the regular task.
     */
    private void applyAllIterations (AsyncLuceneTask task, boolean allIterations) {
        if (task != null) {
            task.interrupt(allIterations);
        }        
    }
    
    private void awaitTask (AsyncLuceneTask task) throws InterruptedException {
        if (task != null) {
            task.waitWhileRunning();            
        }        
    }
    
    /**
     * True only when all four types have a regular task; that is never the case when blacklists
     * are kept, since that control is then cleared.
     */
    public boolean areAllTasksScheduled() {
        synchronized (this.scheduleLock) {
            TaskControl taskControlFM = this.taskControls.get(TaskTypeInternal.FINAL_MERGE);
            TaskControl taskControlCM = this.taskControls.get(TaskTypeInternal.CLEAN_MERGE);
            TaskControl taskControlCB = this.taskControls.get(TaskTypeInternal.CLEAN_BLACK_LIST);
            TaskControl taskControlCI = this.taskControls.get(TaskTypeInternal.CLEAN_INDEX);

            return taskControlFM.getRegularTask() != null
                   && taskControlCM.getRegularTask() != null
                   && taskControlCB.getRegularTask() != null
                   && taskControlCI.getRegularTask() != null;
        }
    }
    
    /**
     * Helper method - stop async tasks and wait until they are finished.
     * 
     * @throws InterruptedException
     */
    public void stopAllTasks() throws InterruptedException {
        // First pass: cancels every future and interrupts every task, so all of them wind down at
        // the same time. Second pass: waits for each to stop and then clears its control.
        // scheduleLock is held throughout, so runTask, updateSettings and the scheduling methods
        // block until this finishes. Clearing tasksScheduled lets scheduleCleanTasks run again.
        synchronized (this.scheduleLock) {
            // iterate tasks
            for (TaskControl taskControl : this.taskControls.values()) {
                cancelFuture(taskControl.getRegularFuture());
                applyAllIterations(taskControl.getRegularTask(), true);
                cancelFuture(taskControl.getManualFuture());
                applyAllIterations(taskControl.getManualTask(), true);
            }
            // iterate tasks again and wait for finished
            for (TaskControl taskControl : this.taskControls.values()) {
                // wait while running
                awaitTask(taskControl.getRegularTask());
                awaitTask(taskControl.getManualTask());
                // clear
                taskControl.setRegularTask(null);
                taskControl.setRegularFuture(null);
                taskControl.setManualTask(null);
                taskControl.setManualFuture(null);
            }
            this.tasksScheduled = false;
        }
    }
    
    /**
     * Stops only the regular final merge. tasksScheduled stays true, so a later
     * scheduleFinalMerge, for example through updateSettings, can schedule it again.
     */
    public void stopFinalMergeTask() throws InterruptedException {
        synchronized (this.scheduleLock) {
            TaskControl taskControl = this.taskControls.get(TaskTypeInternal.FINAL_MERGE);
            cancelFuture(taskControl.getRegularFuture());
            applyAllIterations(taskControl.getRegularTask(), true);
            awaitTask(taskControl.getRegularTask());
            taskControl.setRegularTask(null);
            taskControl.setRegularFuture(null);
        }
    }
    
    /**
     * Takes the write lock of the regular and the manual final-merge task where present, under
     * scheduleLock so the tasks cannot be swapped meanwhile. Each call must be matched by
     * unlockFinalMergesOnCommit.
     */
    public void lockFinalMergesOnCommit() {
        synchronized (this.scheduleLock) {
            TaskControl taskControl = this.taskControls.get(TaskTypeInternal.FINAL_MERGE);
            assert taskControl != null;
            lockFinalMerge(taskControl.getRegularTask());
            lockFinalMerge(taskControl.getManualTask());
        }
    }

    /**
     * The cast holds for every FINAL_MERGE task built in this class, since scheduleFinalMerge and
     * runTask both create a LuceneMergeTask for that type.
     */
    private void lockFinalMerge (AsyncLuceneTask task) {
        if (task != null) {
            assert task.getTaskType() == TaskTypeInternal.FINAL_MERGE;
            ((LuceneMergeTask)task).acquireWriteLock(null);
        }
    }
    
    public void unlockFinalMergesOnCommit() {
        synchronized (this.scheduleLock) {
            TaskControl taskControl = this.taskControls.get(TaskTypeInternal.FINAL_MERGE);
            assert taskControl != null;
            unlockFinalMerge(taskControl.getRegularTask());
            unlockFinalMerge(taskControl.getManualTask());
        }
    }
    private void unlockFinalMerge (AsyncLuceneTask task) {
        if (task != null) {
            assert task.getTaskType() == TaskTypeInternal.FINAL_MERGE;
            ((LuceneMergeTask)task).releaseWriteLock();
        }
    }
    public String getLIName() {
        return this.descriptor.getLIName();
    }
    
    
    @Override
    public String getName() {
        return descriptor.getName();
    }
    
    /**
     * Changes only the descriptor's name; the LI name used in logs and manager lookups is not
     * affected.
     */
    public void rename(String newName) {
        descriptor.setName(newName);
    }
    
    /*
     * Stop/restart the async tasks when this index segment's writable status changes
     * Unregister/Detach the index in case segment is detached
     */
    public void setIndexState(SegmentState oldState, SegmentState newState) {
        // Equal states do nothing. Going from READ_WRITE to READ_ONLY stops all tasks, and going
        // from READ_ONLY to READ_WRITE schedules them again. On DETACHED or DETACH_POINT the index
        // is removed from the manager, but close runs only when the old state was READ_ONLY;
        // coming from READ_WRITE, this method neither stops the tasks nor closes the index.
        String liName = this.descriptor.getLIName();
        if(newState.equals(oldState)) {
            return;
        }
        LOGGER.debug("change to segment state: {} for EI: {}", newState, getLIName());
        if(SegmentState.READ_ONLY.equals(newState)
           && SegmentState.READ_WRITE.equals(oldState)) {
            try {
                stopAllTasks();
                LOGGER.debug("Stopped LI tasks when segment state is changed from READ_WRITE "
                             + "to READ_ONLY for index {}", getLIName());
            } catch (InterruptedException e) {
                throw new MinetraException(MinetraException.INTERRUPTED_EXTERNAL_INDEX_MERGING, e, getLIName());
            }
        }
        if(SegmentState.READ_WRITE.equals(newState)
          && SegmentState.READ_ONLY.equals(oldState)) {
            scheduleCleanTasks();
            LOGGER.debug("Resumed LI tasks when segment state is changed from READ_ONLY to READ_WRITE "
                         + "for index {}", getLIName());
        }
        if(SegmentState.DETACHED.equals(newState)
           || SegmentState.DETACH_POINT.equals(newState)) {
            externalIndexManager.remove(liName);
            if (SegmentState.READ_ONLY.equals(oldState)) {
                try {
                    close();
                } catch (IOException e) {
                    throw new MinetraException(MinetraException.IO_ERROR,
                                             e,
                                             "error: io exception to detach external index " + getLIName());
                } catch (InterruptedException e) {
                    throw new MinetraException(MinetraException.INTERRUPTED_EXTERNAL_INDEX_MERGING, 
                                             e,
                                             getLIName());
                }
            }
        }
        
    }

    public MinetraScoreCustomizerIf getScoreCustomizer() {
        return this.scoreCustomizer;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("LuceneExternalIndex{")
                .append("indexName='").append(this.descriptor.getLIName()).append('\'').append('\'')
                .toString();
    }

    
    /**
     * Writes a header naming the database, index, config segment and node id, then runs
     * checkEntries. The result's flag and its report text come from the same StringWriter.
     */
    public ExternalIndexConsistencyResultIf checkConsistency(Session session) {
        ExternalIndexConsistencyResult result = new ExternalIndexConsistencyResult();
        StringWriter report = new StringWriter();
        PrintWriter pw = new PrintWriter(report);
        pw.append("check external index consistency [database name: " + session.getDatabase().getName()
                  + "; index name: " + this.descriptor.getName()
                  + "; segment id: " + this.descriptor.getConfigSegment(session).getId()
                  + "; minetra index id id: " + this.descriptor.getIndexNodeId()
                  + "]\n");
        
        if(!checkEntries(session, pw)) {
            result.setIsConsistent(false);
        } else {
            pw.append("external index is consistent");
            result.setIsConsistent(true);
        }
        
        result.setConsistencyReport(report.toString());
        return result;
    }
    
    /*
     * returns true if there were no consistency errors
     * else return false and write the messages to pw
     */
    private boolean checkEntries(Session session, PrintWriter pw) {
        // Runs Lucene's CheckIndex on every entry, stopping at the first one that is not clean or
        // that throws, including failures when opening the directory. CheckIndex output goes to a
        // UTF-8 PrintStream over a byte buffer, so it can be copied into the report text. An index
        // with no entries counts as consistent.
        String failMessage = "check lucene indices fail: ";
        IterableIterator<LuceneIndexEntry> entries = descriptor.getIndexInfoRecord(session).iterateAll();
        for (LuceneIndexEntry luceneEntry : entries) {
            try {
                CheckIndex checker = new CheckIndex(luceneEntry.openDirectory(session, getIndexContext(),
                                                                              LoggingOptions.FULL_LOGGING, false));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                PrintStream printStream = new PrintStream(out, true, "UTF-8");
                checker.setInfoStream(printStream);
                Status status = checker.checkIndex();
                printStream.flush();
                String msg = out.toString("UTF-8");
                
                if(!status.clean) {
                    pw.append(failMessage + "lucene index " + luceneEntry.getEntryName() + " is not consistent; ");
                    pw.append(msg);
                    return false;
                }
            } catch (Exception e) {
                pw.append(failMessage + "lucene index " + luceneEntry.getEntryName() + " is not consistent ("
                          + e.getMessage() + "); ");
                return false;
            }
        }
        return true;
    }

    public ExternalIndexManager getManager() {
        return this.externalIndexManager;
    }
    
    public String getDatabaseName() {
        return this.databaseName;
    }
    
    public String getRootSegmentId() {
        return this.rootSegmentId;
    }
    
    /**
     * Starts a manual run of one task type, or reports why it did not. Under scheduleLock and then
     * taskMonitor it checks whether the regular task is running and whether the manual task is
     * running or still queued; a manual task whose future is done is cleared first. If anything is
     * active it returns the matching code and starts nothing. Otherwise it returns FORBIDDEN when
     * merging is disabled, in repair mode, or for blacklist clean when blacklists are kept. In
     * every other case a new manual task is started, on the same executor its scheduled
     * counterpart uses.
     */
    public TaskOpCode runTask(TaskType typePublic, 
                              boolean synchronous) throws InterruptedException {         
        TaskTypeInternal type = TaskTypeInternal.fromTaskType(typePublic);
        TaskControl control = this.taskControls.get(type);
        AsyncLuceneTask task;
        TaskOpCode result;
        
        boolean regularRunning = false;
        boolean manualRunning = false;
        boolean manualWaiting = false;
        boolean waitForRegularTask = false;
        
        //synchronously inspect current task state and prepare a new task
        synchronized (this.scheduleLock){ // get outer mutex to avoid startTask during close
            synchronized (this.taskMonitor) { // inner mutex to secure task control access
                //ask for state of current regular task
                if (control.getRegularTask() != null
                    && control.getRegularTask().isRunning()) {
                    regularRunning = true;
                }
                //ask for state of manual task
                if (control.getManualTask() != null) {
                    assert control.getManualFuture() != null;
                    if (!control.getManualFuture().isDone()) {
                        if (control.getManualTask().isRunning()) {
                            manualRunning = true;
                        } else {
                            manualWaiting = true;
                        }
                    } else {
                        // clear task of previous task
                        control.setManualTask(null);
                        control.setManualFuture(null);
                    }
                }
                // we don't allow to activate manual while already running
                assert !manualRunning || !manualWaiting;
                // prepare result
                if (regularRunning) {
                    waitForRegularTask = true;
                    if (manualRunning) {                        
                        result =
                                TaskOpCode.REGULAR_AND_MANUAL_TASKS_ALREADY_RUNNING;
                    } else if (manualWaiting) {
                        result =
                                TaskOpCode.REGULAR_TASK_ALREADY_RUNNING_MANUAL_TASK_WAITING_TO_RUN;
                    } else {
                        result = TaskOpCode.REGULAR_TASK_ALREADY_RUNNING;
                    }
                } else if (manualRunning) {
                    result = TaskOpCode.MANUAL_TASK_ALREADY_RUNNING;
                } else if (manualWaiting) {
                    result = TaskOpCode.MANUAL_TASK_WAITING_TO_RUN;
                } else if (!this.mergeEnabled) {
                    return TaskOpCode.FORBIDDEN;
                } else if (this.server.isRepairMode()) {
                    return TaskOpCode.FORBIDDEN;
                } else {
                    switch (type) {
                        case CLEAN_INDEX:
                            task = new CleanIndexTask(this, this.server);
                            break;
                        case CLEAN_BLACK_LIST:
                            if (!this.server.getLuceneSettings().isBlacklistsKeep()) {
                                task = new BlackListCleanTask(this, this.server);
                                break;
                            }
                            return TaskOpCode.FORBIDDEN;
                        case CLEAN_MERGE:
                            // The manual merge selectors are built with a leading 0, the same
                            // constructors mergeIndex uses for its all-entries selectors.
                            task = new LuceneMergeTask(this,
                                                       new CleanMergeSelector(0,
                                                                              false,
                                                                              this.entryRegistry),
                                                       this.server);
                            break;
                        case FINAL_MERGE:
                            task = new LuceneMergeTask(this,
                                                       new FinalMergeSelector(0,
                                                                              this.entryRegistry),
                                                       this.server);
                            break;
                        default:
                            throw new MinetraException(MinetraException.INTERNAL_ERROR, 
                                                     "Illegal multi-path task type: " + type.toString());
                    }
                    result = TaskOpCode.TRIGGERED;
                    task.setInitiationType(InitiationType.MANUAL);
                    control.setManualTask(task);
                    if (type == TaskTypeInternal.FINAL_MERGE) {
                        control.setManualFuture(task.triggerNow(this.externalIndexManager.getCleanupExecutor()));
                    } else {
                        control.setManualFuture(task.triggerNow(this.externalIndexManager.getMergeExecutor()));
                    }
                }
            }
        }
        // ask for final state of task if requested.
        if (synchronous) {
            // Runs after scheduleLock has been released. If the regular task was found running, it
            // waits until that task's future is done or the task stops running; otherwise it waits
            // until the manual future is done. That covers both a new trigger and an already
            // active manual task. wait(1000) releases taskMonitor between checks, so task threads
            // can update it.
            synchronized (this.taskMonitor) {
                ScheduledFuture<?> future = waitForRegularTask ?  control.getRegularFuture()
                                                               : control.getManualFuture();
                AsyncLuceneTask taskRef  = waitForRegularTask ?  control.getRegularTask()
                                                               : control.getManualTask();
                if (taskRef != null) {
                    assert future != null;
                    while (!future.isDone() &&
                           ((waitForRegularTask && taskRef.isRunning()) || !waitForRegularTask)) {
                        this.taskMonitor.wait(1000);
                    }
                }
            }
        } 
        return result;
    }
    
    
    
    /**
     * Holds scheduleLock for the whole kill, so no task can be started or scheduled until it
     * returns. A pending or running manual task is cancelled, interrupted and waited for, and its
     * control is cleared even when its future was already done. A running regular task is
     * interrupted with false and waited for, but its future is not cancelled and its control stays
     * in place. The result code says which of the two were found.
     */
    public TaskOpCode killTask (TaskType typePublic)
        throws InterruptedException {

        TaskTypeInternal type = TaskTypeInternal.fromTaskType(typePublic);
        TaskControl control = this.taskControls.get(type);
        // synchronize on mutex, no more actions allowed when interrupting task
        synchronized (this.scheduleLock) {
            // synchronize on task monitor to wait for final state
            synchronized (this.taskMonitor) {
                boolean   regularFound = false;
                boolean     manualFound = false;
                // manual task
                if (control.getManualTask() != null) {
                    assert control.getManualFuture() != null;
                    if (!control.getManualFuture().isDone()) {
                        manualFound = true;
                        // cancel the future
                        cancelFuture(control.getManualFuture());
                        // interrupt task even if (may be) running
                        applyAllIterations(control.getManualTask(), true);
                        // wait for running tasks to finish
                        while (control.getManualTask().isRunning()) {
                            // wait() without a timeout releases only taskMonitor, not
                            // scheduleLock, and returns only after a notify on taskMonitor or a
                            // spurious wakeup; the loop re-checks isRunning after each return.
                            this.taskMonitor.wait();
                        }
                    }
                    // clear task of previous task
                    control.setManualTask(null);
                    control.setManualFuture(null);
                }
                // regular task
                while (control.getRegularTask() != null
                    && control.getRegularTask().isRunning()) {
                    regularFound = true;
                    // interrupt task even if (may be) running
                    applyAllIterations(control.getRegularTask(), false);
                    // wait for running tasks to finish
                    this.taskMonitor.wait();
                }
                if (regularFound && manualFound) {
                    return TaskOpCode.REGULAR_AND_MANUAL_TASKS_KILLED;
                } else if (regularFound) {
                    return TaskOpCode.REGULAR_TASK_KILLED;
                } else if (manualFound) {
                    return TaskOpCode.MANUAL_TASK_KILLED;
                } else {
                    return TaskOpCode.NO_TASK_RUNNING;
                }
            }
    
        }
    
    }
    
    
    /**
     * Releases all holds of the merge write lock by the current thread
     */
    public void releaseManualLocksAll() {
        // Only delegates to releaseManualLocks, so the effect is the same.
        releaseManualLocks();
    }
    
    public Object getCommitMonitor() {
        return this.commitMonitor;
    }
    
    /**
     * Get the version of this LuceneExternalIndex.
     * @return A string representing the version of the LuceneExternalIndex.
     */
    public String getVersion() {
        return this.descriptor.getVersion();
    }
    
    /**
     * Return the statistics of the regular and the manual task of a certain type.
     * @param typePublic
     * @return
     */
    public Collection<MinetraMultiPathIndexTaskStatsIf> getTaskStats (TaskType typePublic) {
        // Reads both controls under taskMonitor only. The regular task reports RUNNING, MERGING
        // (second phase of a merge type) or INTERRUPTED while running, and WAITING with default
        // stats otherwise. The manual task can also report FINISHED with its last stats. The
        // initiation type and status are set on the object returned by copy(). The list holds the
        // regular entry first, then the manual one, and is empty when neither exists.
        synchronized (this.taskMonitor) {
            TaskTypeInternal type = TaskTypeInternal.fromTaskType(typePublic);
            List<MinetraMultiPathIndexTaskStatsIf> statsList = Lists.newLinkedList();
            LITaskStats taskStats,regularStats,manualStats;
            AsyncLuceneTask regular, manual;
            ExecutionStatus status;
            
            regular = this.taskControls.get(type).getRegularTask();
            if (regular != null) {
                // get stats
                if(regular.isRunning()) {
                    taskStats = regular.getTaskStats();
                    if (regular.isInterrupted()) {
                        status = ExecutionStatus.INTERRUPTED;
                    } else if (regular.getTaskType() == TaskTypeInternal.FINAL_MERGE
                            || regular.getTaskType() == TaskTypeInternal.CLEAN_MERGE) {
                        status = taskStats.isSecondPhase() ? ExecutionStatus.MERGING
                                                           : ExecutionStatus.RUNNING;
                    } else {
                        status = ExecutionStatus.RUNNING;
                    }
                } else {
                    taskStats = regular.getDefaultStats();
                    status = ExecutionStatus.WAITING;
                }
                regularStats = taskStats.copy();
                regularStats.setStat(TaskStat.INITIATION_TYPE, InitiationType.REGULAR.toString());
                regularStats.setStat(TaskStat.EXECUTION_STATUS, status.toString());
                statsList.add(regularStats);
            }

            manual = this.taskControls.get(type).getManualTask();
            if (manual != null) {
                // get stats
                if(manual.isRunning()) {
                    taskStats = manual.getTaskStats();
                    if (manual.isInterrupted()) {
                        status = ExecutionStatus.INTERRUPTED;
                    } else if (manual.getTaskType() == TaskTypeInternal.FINAL_MERGE
                            || manual.getTaskType() == TaskTypeInternal.CLEAN_MERGE) {
                        status = taskStats.isSecondPhase() ? ExecutionStatus.MERGING
                                                           : ExecutionStatus.RUNNING;
                    } else {
                        status = ExecutionStatus.RUNNING;
                    }
                } else if(!manual.isFinished()) {
                    taskStats = manual.getDefaultStats();
                    status = ExecutionStatus.WAITING;
                } else {
                    taskStats = manual.getTaskStats();
                    status = ExecutionStatus.FINISHED;
                }
                manualStats = taskStats.copy();
                manualStats.setStat(TaskStat.INITIATION_TYPE, InitiationType.MANUAL.toString());
                manualStats.setStat(TaskStat.EXECUTION_STATUS, status.toString());
                statsList.add(manualStats);
            }
            return statsList;
        }
    }

    public final Object getTaskMonitor() {
        return this.taskMonitor;
    }
    
    /**
     * Run merge synchronously
     * 
     * @param finalMerge
     * @param stopAsyncTasks
     * @return
     * @throws InterruptedException 
     */
    public LITaskStats mergeIndex(boolean finalMerge, boolean stopAsyncTasks)
        throws InterruptedException {
        // Runs a clean or final merge in the calling thread through runTaskBody, using the
        // zero-argument selector in place of the default one. When stopAsyncTasks is true the
        // background tasks are stopped before the run and scheduled again after it, so nothing
        // competes for the entries.
        if (stopAsyncTasks) {
            stopAllTasks();
        }
        LuceneMergeTask task;
        task = finalMerge ?
            new LuceneMergeTask(this, new FinalMergeSelector(this.entryRegistry), this.server)
            : new LuceneMergeTask(this, new CleanMergeSelector(this.entryRegistry), this.server);
        MergeSelector oldSelector = task.getSelector();
        // set selector that accepts all entries
        MergeSelector newSelector =
            finalMerge ? new FinalMergeSelector(0, this.entryRegistry)
                       : new CleanMergeSelector(0, false, this.entryRegistry);
        task.setSelector(newSelector);
        task.finishSession();
        task.addListener(getServer().getMergeStateRelay());
        task.runTaskBody();
        // restore old selector
        task.setSelector(oldSelector);
        
        // The statistics are read after the selector is restored, and copy() is what the caller
        // receives.
        LITaskStats statistics = task.getTaskStats().copy();
        
        // restart all async tasks
        if (stopAsyncTasks) {
            scheduleCleanTasks();
        }
        return statistics;
    }
    
    
    /**
     * Run clean index synchronously
     * 
     * @param stopTasks
     * @return
     * @throws InterruptedException 
     */
    public LITaskStats cleanIndex(boolean stopTasks) throws InterruptedException {
        // Runs an index clean in the calling thread with threshold 0, then forces a server
        // checkpoint before reading the statistics. stopTasks brackets the run the same way
        // mergeIndex does.
        if(stopTasks) {
            stopAllTasks();
        }
        
        CleanIndexTask cleanIndexTask = new CleanIndexTask(this, this.server);
        // force cleanup
        cleanIndexTask.setThreshold(0);
        cleanIndexTask.runTaskBody();
        this.server.checkpointNow();
        LITaskStats statistics = cleanIndexTask.getTaskStats().copy();
        
        // restart all async tasks
        if (stopTasks) {
            scheduleCleanTasks();
        }
        return statistics;
    }

    public void setForceFlag(boolean value) {
        this.forceFlag = value;
    }

    public boolean isForceFlag() {
        return this.forceFlag;
    }
    
    private void loadFileIds(Session s) {
        // The cast requires a TransactionSession, which is what the constructor passes. The
        // segment ids come from the index configuration, not from descriptor.getSegmentIds.
        TransactionSession session = (TransactionSession) s;
        Collection<String> segIds = descriptor.getConfiguration(session).getIndexSegmentIds();
        for(String id : segIds) {
            LocalSegment segmRef = session.findSegmentRef(session.getDatabase(), id, false);
            for (LocalDatafileRef file : segmRef.getFiles()) {
                int fileid = file.getDataFile().getFileId();
                this.fileIds.add(fileid);
            }
        }
    }
    
    public IndexReaderCache getSegmentTracker() {
        return this.segmentTracker;
    }
    
    /**
     * The reader must be a DirectoryReader or a FilteredCompositeReader, otherwise the cast fails.
     * Only Minetra directories are restored; FS directories need no action.
     */
    public static void releaseDirectory(IndexReader reader, Session session) {
        assert session.isOpen() : "session: " + session.getSessionName() + " should be open";
        Directory dir;
        if (reader instanceof DirectoryReader) {
            dir = ((DirectoryReader) reader).directory();
        } else {
            dir = ((FilteredCompositeReader) reader).directory();
        }
        if (dir instanceof MinetraLuceneDirectory) {
            MinetraLuceneDirectory dirImpl = (MinetraLuceneDirectory) dir;
            dirImpl.restoreDirectory(session);
        } else {
            assert dir instanceof FSDirectory;
        }
    }
    
    public Query getCurrentQuery() {
        return this.currentQuery;
    }
    
    public void setCurrentQuery(Query query) {
        this.currentQuery = query;
    }

    
    public AbstractObjectId getIndexId() {
        return indexId;
    }

    /**
     * For a concurrent index, or a non-read-only session, this is the server's oldest undo LSN.
     * Otherwise Long.MAX_VALUE is returned, which is larger than any real LSN.
     */
    public long getOldestUndoLsn(TransactionSession session, boolean isIndexConcurrent) {
        long nonSystemTransactionsOldestUndoLSN = getServer().getOldestUndoLsnValue();
        if (isIndexConcurrent) {
            return nonSystemTransactionsOldestUndoLSN;
        } else {
            // a read-only session does not restrict the oldest undo lsn
            return session.getReadOnlyMode() ? Long.MAX_VALUE : nonSystemTransactionsOldestUndoLSN;
        }
    }
      
    /**
     * The index record id serves as the version number.
     */
    public long getIndexVersion() {
        return getIndexContext().getIndexRecordId();
    }

    /**
     * Double-checked initialisation: a lock-free read handles the common case, and the read is
     * repeated under the docCount monitor so only one caller computes the count. Only that caller
     * gets true, and the count comes from the snapshot's numDocs.
     */
    boolean tryInitDocCount(MinetraExternalIndexTransactionalIf tIndex) {
        long docsNum = docCount.get();
        if (docsNum != -1) {
            return false;
        }
        synchronized (docCount) {
            docsNum = docCount.get();
            if (docsNum != -1) {
                return false;
            } else {
                docCount.set(tIndex.getLISnapshot().numDocs());
                return true;
            }
        }
    }

    long getDocCount(MinetraExternalIndexTransactionalIf tIndex) {
        tryInitDocCount(tIndex);
        return docCount.get();
    }

    /**
     * The delta is dropped when this call did the initial count. For example, with the count at -1
     * and a delta of +3, the count becomes the snapshot's numDocs, say 100, and stays 100; the
     * next +3 gives 103.
     */
    void adjustDocCount(MinetraExternalIndexTransactionalIf tIndex, long delta) {
        if (!tryInitDocCount(tIndex)) {
            docCount.getAndAdd(delta);
        }
    }

    /**
     * Does nothing while the count is uncomputed (-1). The check runs under the monitor, but the
     * add happens after it is released.
     */
    void applyDocDelta(long delta) {
        synchronized (docCount) {
            if (docCount.get() == -1) {
                return;
            }
        }
        docCount.getAndAdd(delta);
    }

    /**
     * In repair mode an IOException yields null, so the index can still be opened for repair;
     * otherwise it is rethrown as IO_ERROR.
     */
    private SubPathIndex openSubPathIndex(Session session) {
        try {
            return SubPathManager.createSubPaths(session, descriptor);
        } catch (IOException ioe) {
            if (server.isRepairMode()) {
                return null;
            } else { throw new MinetraException(MinetraException.IO_ERROR,ioe); }
        }
    }

    SubPathIndex getSnapshot(TransactionSession session, boolean readonly) {
        // On a replica, sub-path entries not loaded yet are loaded under the snapshot write lock
        // before the snapshot is taken, so no snapshot is taken while that loading runs.
        if (session.getKernelServer().isReplica()
            && SubPathManager.hasUnloadedEntries(this.subPathIndex, session, this.descriptor)) {
            WriteLock writeLock = this.snapshotLock.writeLock();
            writeLock.lock();
            try {
                SubPathManager.initSubPaths(this.subPathIndex, session, this.descriptor);
            } finally {
                writeLock.unlock();
            }
        }
        return acquireSnapshot(session.getTransactionId(), readonly);
    }

    /**
     * Many snapshots can be taken at once under the read lock. Only writable snapshots are tracked
     * in openSnapshots; read-only ones must not be passed to releaseSnapshot, whose assertion
     * requires membership.
     */
    public SubPathIndex acquireSnapshot(long transactionId, boolean readonly) {
        Lock readLock = this.snapshotLock.readLock();
        readLock.lock();
        try {
            SubPathIndex snapshot = this.subPathIndex.withId(transactionId);
            if (!readonly) {
                this.openSnapshots.add(snapshot);
            }
            return snapshot;
        } finally {
            readLock.unlock();
        }
    }
    
    /**
     * Under the write lock, the snapshot's changes are merged into the master, the snapshot is
     * removed from the open set, and its trie is merged into every other open snapshot so they see
     * the same changes. Each writable snapshot must be released exactly once.
     */
    void releaseSnapshot(SubPathIndex from) {
        Lock lock = this.snapshotLock.writeLock();
        lock.lock();
        try {
            this.subPathIndex.mergeFrom(from);
            boolean removed = this.openSnapshots.remove(from);
            assert removed;
            for (SubPathIndex other: this.openSnapshots) {
                other.mergeTrie(from);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Holds the regular and the manual task of one task type
     * together with their futures.
     */
    private static class TaskControl {
        
        // Regular and manual initiated task
        private AsyncLuceneTask regularTask;
        /**
         * Set by runTask and cleared by killTask, stopAllTasks, or runTask when it finds the
         * future done. These fields have no synchronization of their own; callers hold
         * scheduleLock, taskMonitor or both.
         */
        private AsyncLuceneTask manualTask;
        
        // Futures associated with above
        private ScheduledFuture<?> regularFuture;
        /**
         * runTask asserts this is non-null whenever the manual task is set, and killTask asserts
         * the same.
         */
        private ScheduledFuture<?> manualFuture;

        final AsyncLuceneTask getRegularTask() {
            return this.regularTask;
        }

        final void setRegularTask(AsyncLuceneTask regularTask) {
            this.regularTask = regularTask;
        }

        final AsyncLuceneTask getManualTask() {
            return this.manualTask;
        }

        final void setManualTask(AsyncLuceneTask manualTask) {
            this.manualTask = manualTask;
        }

        final ScheduledFuture<?> getRegularFuture() {
            return this.regularFuture;
        }

        final void setRegularFuture(ScheduledFuture<?> regularFuture) {
            this.regularFuture = regularFuture;
        }

        final ScheduledFuture<?> getManualFuture() {
            return this.manualFuture;
        }

        final void setManualFuture(ScheduledFuture<?> manualFuture) {
            this.manualFuture = manualFuture;
        }
    }
}
