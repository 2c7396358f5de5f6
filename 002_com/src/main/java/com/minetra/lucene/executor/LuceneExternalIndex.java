/*
 * Manages one Lucene-backed external index. It keeps the list of sub-index entries, each a Lucene
 * directory stored in a database segment. It builds snapshot readers over those entries with
 * black-listed node ids filtered out. It also drives the background maintenance tasks (clean
 * merge, index clean, black-list clean, final merge) on the manager's scheduler. Two read-write
 * locks guard the entry list: the add/remove lock is always taken before the entries lock, and
 * each lock method is paired with its matching unlock. One TaskControl per task type records the
 * scheduled and on-demand task; its changes happen under asyncTasksRunningLock, while
 * statusMonitor serves waits on task state.
 */
package com.minetra.lucene.executor;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.core.Loggers;
import com.minetra.core.StoredObject;
import com.minetra.core.index.ExternalIndex;
import com.minetra.core.index.IndexWithName;
import com.minetra.core.index.external.schema.MultiPathConfigurationDocument;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentState;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf.TaskOpCode;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf.TaskType;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf.ExecutionStatus;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf.InitiationType;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf.TaskStat;
import com.minetra.index.interfaces.MinetraScoreCustomizerIf;
import com.minetra.kernel.DatabaseImpl;
import com.minetra.kernel.LocalDatafileRef;
import com.minetra.kernel.LocalSegment;
import com.minetra.kernel.LocalServer;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.lucene.LIContext;
import com.minetra.lucene.LuceneExternalIndexManager;
import com.minetra.lucene.LuceneIndexHelper;
import com.minetra.lucene.LuceneProperties;
import com.minetra.lucene.interfaces.ExternalIndexConsistencyResultIf;
import com.minetra.lucene.merge.LICleanBlackListTask;
import com.minetra.lucene.merge.LICleanIndexTask;
import com.minetra.lucene.merge.LICleanMergeSelector;
import com.minetra.lucene.merge.LIFinalMergeSelector;
import com.minetra.lucene.merge.LIMergeSelectorIf;
import com.minetra.lucene.merge.LIMergeTask;
import com.minetra.lucene.merge.LIOptimizationTask;
import com.minetra.lucene.merge.LITask;
import com.minetra.lucene.merge.LITaskStats;
import com.minetra.lucene.merge.Merge;
import com.minetra.lucene.merge.TaskTypeInternal;
import com.minetra.lucene.store.ExternalIndexBlackLists;
import com.minetra.lucene.store.ExternalIndexBlackLists.BlackListNodesFromIndex;
import com.minetra.lucene.store.ExternalIndexInfoRecord;
import com.minetra.lucene.store.LIDirectoryImpl;
import com.minetra.lucene.store.LIDirectoryObject;
import com.minetra.lucene.subpath.ImplicitKeyEntryToDocument;
import com.minetra.lucene.subpath.SubpathFieldManagerImpl;
import com.minetra.lucene.util.IntervalExpression;
import com.minetra.messages.LucenePluginLogTraces.LogTraces;
import com.minetra.util.CronTabExpression;
import com.minetra.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.BitSet;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.lucene.index.CheckIndex;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;

public class LuceneExternalIndex implements IndexWithName
{
    // Class for controlling regular and manual LI task execution.
    private static class TaskControl
    {
        /**
         * The regular pair holds the periodically scheduled task and its future, recorded by
         * scheduleTaskSafe. The manual pair holds the on-demand task and future created by
         * startLITask. The class does no locking itself, so callers hold asyncTasksRunningLock
         * and, in startLITask and stopLITask, statusMonitor as well.
         */
        private LITask regularTask;
        private LITask manualTask;
        private ScheduledFuture<?> regularFuture;
        private ScheduledFuture<?> manualFuture;

        final LITask getRegularTask()
        {
            return regularTask;
        }

        final void setRegularTask(LITask regularTask)
        {
            this.regularTask = regularTask;
        }

        final LITask getManualTask()
        {
            return manualTask;
        }

        final void setManualTask(LITask manualTask)
        {
            this.manualTask = manualTask;
        }

        final ScheduledFuture<?> getRegularFuture()
        {
            return regularFuture;
        }

        final void setRegularFuture(ScheduledFuture<?> regularFuture)
        {
            this.regularFuture = regularFuture;
        }

        final ScheduledFuture<?> getManualFuture()
        {
            return manualFuture;
        }

        final void setManualFuture(ScheduledFuture<?> manualFuture)
        {
            this.manualFuture = manualFuture;
        }
    };

    public static final Logger LOGGER = Loggers.getIndexingLogger();
    public static final Logger MERGE_LOGGER = Loggers.getMergingLogger();

    public static final int LOCK_WAIT_TIME = 100; // wait time in milliseconds for a single try-lock attempt

    public final static int MAX_FM_SKIP_HOURS = 24; // hours after the last final merge within which a final merge can be skipped

    // lucene relative task related data structures
    private final LIRuntimeInfo subIndexesInfo = new LIRuntimeInfo();
    /**
     * A ConcurrentLinkedQueue, so merges can be registered and unregistered from task threads
     * without an outer lock. getRegisteredMerges hands out this live queue, whose iteration is
     * weakly consistent.
     */
    private final Collection<Merge> registeredMerges = new ConcurrentLinkedQueue<Merge>();
    /**
     * Guards the contents of the sub-index entry list. Snapshot construction, storage sizing and
     * the optimization check hold its read lock, and adding final entries holds its write lock.
     */
    private final ReentrantReadWriteLock luceneEntriesReadWriteLock = new ReentrantReadWriteLock();
    /**
     * Always acquired before luceneEntriesReadWriteLock in readLockBoth and writeLockBoth; this
     * fixed order keeps two threads from each holding one lock while waiting for the other.
     * Read-only sessions skip it entirely in getIndexReader. writeUnlockAddRemoveIfLocked can drop
     * its write hold alone.
     */
    private final ReentrantReadWriteLock luceneEntriesAddRemoveReadWriteLock = new ReentrantReadWriteLock();
    /**
     * Used by startLITask and stopLITask to wait for task state changes and by getTaskStats to
     * read a consistent view. The timeout-free wait() calls in stopLITask return only after a
     * notify on this object (exposed through getStatusMonitor), an interruption or a spurious
     * wakeup.
     */
    private final Object statusMonitor = new Object();

    /**
     * Only handed out by getShrinkSegmentsLock; this class never synchronizes on it itself.
     */
    private final Object shrinkSegmentsLock = new Object();

    // lucene associated components
    private final LIContext liCtx;
    private final LuceneExternalIndexManager externalIndexManager;
    private SubpathFieldManagerImpl subpathFieldManager;
    private final ImplicitKeyEntryToDocument entryToDocument;

    /**
     * Indices folded into this one by addMergedIndexInfo; close(halt) closes each of them with the
     * same halt flag after closing this one.
     */
    private final Collection<LuceneExternalIndex> coveringIndices = Lists.newArrayList();

    /**
     * Filled only by createFinalEntries, so it stays empty when an existing index is opened.
     */
    private final List<String> finalEntryNames = Lists.newArrayList();

    // database relative context
    private final LocalServer server;
    private final String databaseName;
    private final String rootSegmentId;

    private final MinetraScoreCustomizerIf scoreCustomizer;

    /**
     * Only stored and returned through the package-private accessors.
     */
    private MultiPathConfigurationDocument cachedConfigDoc;

    // task related context
    private String finalMergeSchedule;
    private String activeSegmentId; // the most recent active segment - a segment in which new lucene files can be allocated
    /**
     * Read and written only through the synchronized accessors, which lock on this instance rather
     * than on any of the dedicated lock objects.
     */
    private String segmentIdChosenForFinalMerging;
    /**
     * True between a successful startLITasks and the next stopLITasks; guarded by
     * asyncTasksRunningLock. resumeRegularFinalMergeIfSuspended refuses to schedule a final merge
     * while it is false.
     */
    private boolean asyncTasksRunning;
    private final Object asyncTasksRunningLock = new Object();

    /**
     * Gate checked by startLITasks and resumeRegularFinalMergeIfSuspended, and by startLITask,
     * which returns FORBIDDEN when it is false. Clearing it through setCanStartAsyncTasks stops
     * nothing already scheduled.
     */
    private boolean canStartAsyncTasks = true;
    /**
     * Starts at construction time, so canSkipFinalMerge reports true for the first 24 hours after
     * the index object is created, until setFinalMergeFinishTime records a real finish time.
     */
    private long lastFinalMergeFinishTime = System.currentTimeMillis();
    /**
     * Only stored and returned by the debug accessors in this class.
     */
    private boolean debugPreventAsyncTasksRunning;
    
    /**
     * A plain field with an unsynchronized getter and setter.
     */
    private Query tCurrentLuceneQuery;
    /**
     * A LinkedHashMap, so stopLITasks visits the task types in insertion order: CLEAN_INDEX,
     * CLEAN_BLACK_LIST, CLEAN_MERGE, FINAL_MERGE. Entries are put only in the constructor, which
     * is why the other methods can call get without locking the map.
     */
    private final Map<TaskTypeInternal, TaskControl> taskControlMap = Maps.newLinkedHashMap();

    private final Set<Integer> indexSegmentFileids = Sets.newHashSet(); // file identifiers of segments that contain index files

    // index reader cache
    private final Map<String, IndexReader> indexReadersCache = Maps.newConcurrentMap(); // from entryName to opened index reader

    /**
     * Constructor
     * 
     * @param isNew
     *            true if index is just being created
     */
    public LuceneExternalIndex(final LuceneExternalIndexManager externalIndexManager, boolean isNew, final Session session, final LIContext liCtx, String rootSegmentId) throws IOException
    {
        // The anonymous object's toString fetches the index configuration lazily, so the
        // configuration is read only when debug logging actually formats this message.
        LOGGER.debug("{} an lucene index with config {}", (isNew ? "create" : "open"), new Object()
        {
            @Override
            public String toString()
            {
                return liCtx.getExternalIndexConfig(session).toString();
            }
        });

        this.externalIndexManager = externalIndexManager;
        this.liCtx = liCtx;
        this.databaseName = session.getDatabase().getName();
        this.rootSegmentId = rootSegmentId;
        server = (LocalServer) session.getServer();

        // For a new index the final entries are written into the info record first. That way
        // initializeSubIndexesInfo and initializeActiveSegment, which read the record, already see
        // them.
        if (isNew)
        {
            createFinalEntries(session);
        }
        initializeSubIndexesInfo(liCtx, session);
        initializeSubPathManager(session);
        // Built after initializeSubPathManager because it needs the field manager; in repair mode
        // that manager may be null here.
        entryToDocument = new ImplicitKeyEntryToDocument(subpathFieldManager, this);

        this.scoreCustomizer = liCtx.getScoreCustomizer(session);
        this.finalMergeSchedule = liCtx.getFinalMergeSchedule(session);

        // Resolves the active segment from the info record. It throws MinetraException 2 when
        // there is neither a final segment-based entry nor any segment id containing
        // "luceneblobs".
        initializeActiveSegment(session);
        initializeIndexSegmentFileIds(session);        

        // initialize task control map except manual LI tasks (created, scheduled and sometimes executed on demand)
        taskControlMap.put(TaskTypeInternal.CLEAN_INDEX, new TaskControl());
        taskControlMap.put(TaskTypeInternal.CLEAN_BLACK_LIST, new TaskControl());
        taskControlMap.put(TaskTypeInternal.CLEAN_MERGE, new TaskControl());
        taskControlMap.put(TaskTypeInternal.FINAL_MERGE, new TaskControl());
    }

    /**
     * Registers every entry of the info record by name in the runtime info, merged entries
     * included.
     */
    private void initializeSubIndexesInfo(LIContext ctx, Session session)
    {

        for (LuceneIndexEntry subIndex : ctx.getExternalIndexInfoRecord(session).getAllEntries())
        {
            subIndexesInfo.addSubIndex(subIndex.getEntryName());
        }
    }

    /**
     * An IOException while building the subpath field manager leaves the field null in repair mode
     * so the index can still be opened. In any other mode it is rethrown as MinetraException 2006.
     */
    private void initializeSubPathManager(Session session)
    {
        try
        {
            subpathFieldManager = new SubpathFieldManagerImpl(this, session, liCtx);
        }
        catch (IOException ioe)
        {
            if (server.isRepairMode())
            {
                subpathFieldManager = null;
                return;
            }
            throw new MinetraException(2006, ioe);
        }
    }

    private void initializeActiveSegment(Session session)
    {
        SegmentBase activeSegmRef = getActiveSegment(session);
        this.setActiveSegmentId(activeSegmRef.getId());
    }

    /**
     * Chooses the active segment from the not-merged, segment-based, final entries. It picks the
     * one with the smallest maxLSN, and on a tie it keeps the first one seen. For example, final
     * entries with maxLSN 0 and 120 give the maxLSN-0 entry, which is what createFinalIndexEntry
     * produces for a fresh index. The segment is then found from the page of that entry's
     * directory object.
     */
    public SegmentBase getActiveSegment(Session session)
    {
        ExternalIndexInfoRecord indexRecordRef = liCtx.getExternalIndexInfoRecord(session);
        LuceneIndexEntry activeSubIndex = null;

        for (LuceneIndexEntry subIndex : indexRecordRef.getAllNotMergedEntries())
        {
            if (subIndex.getEntryType() == LuceneIndexEntry.SubIndexType.SEGMENT_BASED && subIndex.isFinalIndex())
            {
                // The strict less-than keeps the earliest entry in list order when two entries
                // have equal maxLSN.
                if (activeSubIndex == null || (subIndex.getMaxLSN() < activeSubIndex.getMaxLSN()))
                {
                    activeSubIndex = subIndex;
                }
            }
        }

        // With no suitable entry, the first listed sub-index segment id containing "luceneblobs"
        // is used; list order therefore decides which segment becomes active.
        if (activeSubIndex == null)
        {
            // lookup the list of seg ids and find a lucene blob segment in it to use as a new active seg
            List<String> segmentIds = liCtx.getSubIndexesSegmentIds(session);
            for (String id : segmentIds)
            {
                // a lucene blob segment id contains "luceneblobs"
                if (id.contains("luceneblobs"))
                {
                    return session.getSegmentRef(session.getDatabase(), id, false);
                }
            }
            throw new MinetraException(2, "there is no luceneblob segments in the list: " + segmentIds);
        }
        // The directory object's node id encodes the page, and the segment that owns that page is
        // returned.
        long pageid = StoredObject.getPageidFromPS(((LuceneSegmentIndexEntry) activeSubIndex).getDirectoryObjectNodeid());
        return session.getSegmentRef(pageid);
    }

    public LIContext getLIContext()
    {
        return liCtx;
    }

    public LocalServer getServer()
    {
        return server;
    }

    /**
     * Synchronized on this instance, so the id can be read and set safely from task threads and
     * the constructor.
     */
    public synchronized void setActiveSegmentId(String id)
    {
        this.activeSegmentId = id;
    }

    public synchronized String getActiveSegment()
    {
        return this.activeSegmentId;
    }

    public synchronized void setSegmentIdChosenForFinalMerging(String id)
    {
        this.segmentIdChosenForFinalMerging = id;
    }

    public synchronized String getSegmentIdChosenForFinalMerging()
    {
        return this.segmentIdChosenForFinalMerging;
    }

    public void setFinalMergeFinishTime(long millisec)
    {
        this.lastFinalMergeFinishTime = millisec;
    }

    /**
     * The window is 24 * 3600 * 1000 = 86,400,000 ms, which still fits in an int. A final merge
     * that finished 23 hours ago gives true, and one that finished 25 hours ago gives false.
     */
    public boolean canSkipFinalMerge()
    {
        return System.currentTimeMillis() - this.lastFinalMergeFinishTime < 24 * 3600 * 1000;
    }

    /**
     * Creates as many final entries as LuceneProperties asks for. Each one is placed in an empty
     * "luceneblobs" segment found by getSegmentForFinalIndex and gets a freshly generated entry
     * name. The entry is then added to the runtime info and the info record under both write
     * locks.
     */
    private void createFinalEntries(final Session session) throws IOException
    {
        int numOfFinalIndex = server.getLuceneProperties().getNumOfFinalIndex();
        LOGGER.debug("create the final indexes {}", numOfFinalIndex);

        List<String> segmentIds = liCtx.getSubIndexesSegmentIds(session);
        for (int i = 0; i < numOfFinalIndex; i++)
        {
            SegmentBase subIndexSegment = getSegmentForFinalIndex(session, segmentIds);
            String entryName = LuceneIndexEntry.generateEntryName();
            finalEntryNames.add(entryName);
            final LuceneIndexEntry finalEntry = createFinalIndexEntry(entryName, subIndexSegment);

            try
            {
                // Passing a null task makes the lock wait block without interruption checks.
                // writeUnlockBoth checks what the thread actually holds, so the finally block is
                // harmless if locking fails midway.
                writeLockBoth(null);
                getSubIndexesRTInfo().addSubIndex(entryName);
                getSubIndexesRTInfo().setCommittingTime(entryName, System.currentTimeMillis());
                liCtx.getExternalIndexInfoRecord(session).add(finalEntry);
            }
            finally
            {
                writeUnlockBoth();
            }
        }
    }

    void setCachedCofigDoc(MultiPathConfigurationDocument d)
    {
        this.cachedConfigDoc = d;
    }

    MultiPathConfigurationDocument getCachedCofigDoc()
    {
        return this.cachedConfigDoc;
    }

    /**
     * Returns the first listed segment that is both empty and has "luceneblobs" in its id,
     * otherwise MinetraException 2. The empty-list assertion only fires when assertions are
     * enabled; without them an empty list ends in the same exception.
     */
    private SegmentBase getSegmentForFinalIndex(final Session session, List<String> segmentIds)
    {
        assert !segmentIds.isEmpty();
        final DatabaseImpl db = session.getDatabase();

        for (String id : segmentIds)
        {
            SegmentBase candidateSegm = session.getSegmentRef(db, id, false);
            if (candidateSegm.isEmpty() && id.contains("luceneblobs"))
            {
                return candidateSegm;
            }
        }
        throw new MinetraException(2, "there is no empty segment for final index in the list: " + segmentIds);
    }

    /**
     * Opens the entry's directory with no logging or full logging according to the session's index
     * options. It then creates and immediately closes an IndexWriter, so the directory holds a
     * valid empty Lucene index before the entry is marked final. The entry gets an LSN range of
     * 0..0 and a last merge time of now.
     */
    private LuceneIndexEntry createFinalIndexEntry(String entryName, SegmentBase segment) throws IOException
    {
        final Session session = segment.getSession();
        final LuceneIndexEntry finalEntry = createIndexEntry(entryName, segment);
        
        final boolean noLogging = session.noLogging(liCtx.getIndexOptions());
        Session.LoggingOptions option = noLogging ? Session.LoggingOptions.NO_LOGGING : Session.LoggingOptions.FULL_LOGGING;
        Directory dir = finalEntry.getDirectory(session, this.getLIContext(), option, false);

        IndexWriter iw = LuceneIndexHelper.createIndexWriter(dir, session.getServer().getLuceneProperties());
        iw.close();

        finalEntry.setFinalIndex(true);
        finalEntry.setMaxLSN(0l);
        finalEntry.setMinLSN(0l);
        finalEntry.setLastMergeTime(System.currentTimeMillis());

        return finalEntry;
    }

    /**
     * The entry's minLSN is the next LSN of the segment's session, which must be a
     * TransactionSession or the cast fails. maxLSN is left as createIndexEntry set it.
     */
    public LuceneIndexEntry createUncommittedIndexEntry(String entryName, SegmentBase segment)
    {
        final LuceneIndexEntry entry = createIndexEntry(entryName, segment);
        final long minLSN = ((TransactionSession) segment.getSession()).getNextLSN();
        entry.setMinLSN(minLSN);
        return entry;
    }

    /**
     * Allocates a new directory object in the given segment and ties the entry to it through the
     * object's page-and-slot. The entry always starts as non-final.
     */
    public LuceneSegmentIndexEntry createIndexEntry(String entryName, SegmentBase segment)
    {
        LOGGER.debug("create new index entry for transactionID={} for lucene index name={} ", segment.getSession().getTransactionId(), getName());
        LIDirectoryObject dirObj = LIDirectoryObject.createLIDirectoryObject(segment);
        final LuceneSegmentIndexEntry newEntry = new LuceneSegmentIndexEntry(entryName, dirObj.getPageAndSlot());
        newEntry.setFinalIndex(false);
        LOGGER.trace("created lucene index {}", newEntry.getEntryName());
        return newEntry;
    }

    /**
     * Acquires LI entries add-remove and LI entries read locks for this index.
     */
    public void readLockBoth(final LITask task)
    {
        // The add/remove read lock is taken first, matching writeLockBoth. With a non-null task
        // each wait polls for that task's interruption.
        lockWithInterruptionCheck(luceneEntriesAddRemoveReadWriteLock.readLock(), task);
        lockWithInterruptionCheck(luceneEntriesReadWriteLock.readLock(), task);
    }

    /**
     * Acquires LI entries read lock for this index.
     */
    public void readLockOnlyEntries()
    {
        // A plain blocking acquire with no interruption checks, used for read-only sessions in
        // getIndexReader.
        luceneEntriesReadWriteLock.readLock().lock();
    }

    /**
     * Releases both LI entries and AddRemove read locks for this index.
     */
    public void readUnlockBoth()
    {
        // Find out number of read locks held by the calling thread to unlock only held locks.
        int holdCount = luceneEntriesReadWriteLock.getReadHoldCount();
        // Each lock is checked separately, so this can run in a finally block even if only the
        // first acquisition in readLockBoth succeeded. The assertions expect at most one read hold
        // per thread, and only one hold of each lock is released. The release order is the reverse
        // of acquisition.
        if (holdCount > 0)
        {
            assert holdCount == 1;
            luceneEntriesReadWriteLock.readLock().unlock();
        }
        holdCount = luceneEntriesAddRemoveReadWriteLock.getReadHoldCount();
        if (holdCount > 0)
        {
            assert holdCount == 1;
            luceneEntriesAddRemoveReadWriteLock.readLock().unlock();
        }
    }

    /**
     * Releases LI entries read lock for this index.
     */
    public void readUnlockOnlyEntries()
    {
        // Unconditional, so the calling thread must hold the entries read lock;
        // ReentrantReadWriteLock throws IllegalMonitorStateException otherwise.
        luceneEntriesReadWriteLock.readLock().unlock();
    }

    /**
     * Acquires LI entries add-remove and LI entries write locks for this index.
     */
    public void writeLockBoth(final LITask task)
    {
        // Same order as readLockBoth, add/remove then entries, so readers and writers never wait
        // on each other in opposite orders.
        lockWithInterruptionCheck(luceneEntriesAddRemoveReadWriteLock.writeLock(), task);
        lockWithInterruptionCheck(luceneEntriesReadWriteLock.writeLock(), task);
    }

    /**
     * Releases LI entries add-remove write lock in a loop until it is no longer held by the current thread.
     */
    public void writeUnlockAddRemoveIfLocked()
    {
        ReentrantReadWriteLock.WriteLock lock = luceneEntriesAddRemoveReadWriteLock.writeLock();
        // Loops until the current thread has no holds left, so reentrant acquisitions are all
        // released. The entries write lock is left untouched.
        while (lock.isHeldByCurrentThread())
        {
            lock.unlock();
        }
    }

    /**
     * Releases both write locks for this index if held by the current thread.
     */
    public void writeUnlockBoth()
    {
        // Each lock is tested before unlocking, so this is usable in finally blocks after a
        // partial writeLockBoth. Only one hold per lock is released, so a reentrantly held write
        // lock stays held once.
        if (luceneEntriesReadWriteLock.isWriteLockedByCurrentThread())
            luceneEntriesReadWriteLock.writeLock().unlock();
        if (luceneEntriesAddRemoveReadWriteLock.isWriteLockedByCurrentThread())
            luceneEntriesAddRemoveReadWriteLock.writeLock().unlock();
    }

    /**
     * Releases LI entries write lock for this index if held by the current thread.
     */
    public void writeUnlockOnlyEntries()
    {
        if (luceneEntriesReadWriteLock.isWriteLockedByCurrentThread())
            luceneEntriesReadWriteLock.writeLock().unlock();
    }

    /**
     * Acquires a lock, checking the LI task for interruption while waiting.
     * 
     */
    public void lockWithInterruptionCheck(Lock lock, LITask task)
    {
        // With no task the call blocks plainly. With a task it retries tryLock in 100 ms slices
        // and calls task.checkInterrupt between failures, so an interrupted task escapes the wait
        // within about one slice. For example, a lock held elsewhere for 350 ms costs about three
        // failed attempts, each followed by a check, before it is acquired.
        if (task == null)
            lock.lock();
        else
        {
            try
            {
                // try lock with limited time after which try-lock fails
                while (!lock.tryLock(LOCK_WAIT_TIME, TimeUnit.MILLISECONDS))
                {
                    // checkInterrupt should raise exception when LI task has been interrupted
                    task.checkInterrupt();
                }
            }
            catch (InterruptedException e)
            {
                // Thread interruption while waiting is reported as MinetraException 8011, not as
                // InterruptedException.
                throw new MinetraException(8011, e);
            }
        }
    }

    /**
     * Releases a single write hold of any given lock, and only if the current thread owns it.
     */
    public void writeUnlockIfLocked(ReentrantReadWriteLock lock)
    {
        if (lock.isWriteLockedByCurrentThread())
            lock.writeLock().unlock();
    }

    public LIRuntimeInfo getSubIndexesRTInfo()
    {
        return subIndexesInfo;
    }

    /**
     * registers a merge with this index
     *
     * @param merge
     */
    public void registerMerge(final Merge merge)
    {
        // Adds the merge to the concurrent queue; a merge registered twice appears twice, and
        // unregisterMerge then removes only one occurrence.
        registeredMerges.add(merge);
    }

    /**
     * unregisters the merge from the index
     * 
     */
    public void unregisterMerge(final Merge merge)
    {
        registeredMerges.remove(merge);
    }

    
    public Collection<Merge> getRegisteredMerges() {
    	return registeredMerges;
    }
    
    /**
     * computes the storage size of all not merged sub-indexes
     * 
     * @param session
     * @return the storage size
     */
    public long getStorageSize(final Session session)
    {
        // Sums the sizes of all not-merged entries while holding both read locks, so the entry
        // list cannot change mid-sum. For example, entries of 10 MB and 4 MB give 14 MB, and an
        // empty list gives 0.
        long size = 0L;

        try
        {
            readLockBoth(null);
            List<LuceneIndexEntry> subIndexes = getLIContext().getExternalIndexInfoRecord(session).getAllNotMergedEntries();

            for (LuceneIndexEntry entry : subIndexes)
            {
                assert !entry.isMerged();
                size += entry.getSubIndexSize(session);
            }
        }
        finally
        {
            readUnlockBoth();
        }
        return size;
    }


    /**
     * 
     * @param id
     * @param transactionIndex - current running transaction index, null if read only mode
     * @param blackListsRef
     * @param infoRecord
     * @return
     * @throws IOException
     */
    public LuceneIndexEntryMultiReader getIndexReader(final long id, final MinetraTransactionalExternalIndexBasicImpl transactionIndex, final ExternalIndexBlackLists blackListsRef, final ExternalIndexInfoRecord infoRecord) throws IOException
    {
        LOGGER.debug("{}",
                LuceneIndexHelper.getTraceMessage(LogTraces.SNAPSHOT_START, id, getIndexName()));

        // Read-only sessions take only the entries read lock. Their snapshots are therefore not
        // held up by a thread that keeps only the add/remove write lock, while writer sessions
        // wait for both locks.
        boolean readOnly = infoRecord.getSession().getReadOnlyMode();
        try
        {
            if (readOnly)
            {
                readLockOnlyEntries();
            }
            else
            {
                readLockBoth(null);
            }
            // The multi-reader is built while the lock is held and the lock is released in finally
            // after return, so the snapshot reflects the entry list at that moment.
            return createSnapshotViewFromScratch(id, transactionIndex, blackListsRef, infoRecord);
        }
        finally
        {
            if (readOnly)
            {
                readUnlockOnlyEntries();
            }
            else
            {
                readUnlockBoth();
            }
        }
    }

    /**
     * Builds one filtered reader per not-merged entry, in info-record order, and wraps them in a
     * single multi-reader. The entries list only feeds the trace counts; because every entry gets
     * a reader, the selected count always equals the total.
     */
    private LuceneIndexEntryMultiReader createSnapshotViewFromScratch(final long id, final MinetraTransactionalExternalIndexBasicImpl transactionIndex, final ExternalIndexBlackLists blackListsRef, final ExternalIndexInfoRecord infoRecord) throws IOException
    {

        List<IndexReader> indexReaders = Lists.newArrayList();

        List<LuceneIndexEntry> entries = Lists.newArrayList();

        final Session session = infoRecord.getSession();

        List<LuceneIndexEntry> subIndexesList = infoRecord.getAllNotMergedEntries();
        int subIndexesNum = subIndexesList.size();
        LOGGER.debug("the number of not-merged subIndexes in this lucene index {}", subIndexesNum);

        LOGGER.debug("start to construct the index view");
        // The highest LSN in the session's black lists; each entry compares it with its own maxLSN
        // and with its cached bitset's LSN to decide how much filtering it needs.
        long sessionBlackListMaxLsn = blackListsRef.getMaxLsnInBlackLists();
        for (LuceneIndexEntry fromEntry : subIndexesList)
        {
            LOGGER.debug("select index entry: {}", fromEntry);
            IndexReader filterIR = constructBlackNodeFilterUsingCache(sessionBlackListMaxLsn, session, transactionIndex, blackListsRef, fromEntry);

            indexReaders.add(filterIR);

            // for debugging purpose
            entries.add(fromEntry);
        }
        IndexReader[] indexReaderArray = indexReaders.toArray(new IndexReader[indexReaders.size()]);
        LuceneIndexEntryMultiReader res = new LuceneIndexEntryMultiReader(indexReaderArray);

        // only for debugging purpose to show how the snapshot is constructed
        int totalIndexCount = subIndexesNum;
        int selectIndexCount = entries.size();
        LOGGER.debug("{}",
                LuceneIndexHelper.getTraceMessage(LogTraces.SNAPSHOT_DONE, id, getIndexName(), totalIndexCount, selectIndexCount));
        return res;
    }

    /**
     * filter black nodes while loading for a transaction, reusing the cached bitset of the entry when possible
     * 
     * @param sessionBlackListMaxLsn
     * @param session
     * @param transactionIndex
     * @param blackListsRef
     * @param fromEntry
     * @return
     * @throws IOException
     */
    private IndexReader constructBlackNodeFilterUsingCache(long sessionBlackListMaxLsn, final Session session, final MinetraTransactionalExternalIndexBasicImpl transactionIndex, final ExternalIndexBlackLists blackListsRef, final LuceneIndexEntry fromEntry) throws IOException
    {
        // Without a cache entry the baseline is the entry's own maxLSN with no bitset. With one,
        // the cached bitset and the LSN it was built up to are reused.
        long entryCachedLsn = 0;
        BitSet entryCachedBitSet = null;

        Pair<BitSet, Long> cache = getBitSetFromCacheByEntryName(fromEntry.getEntryName());
        if (cache == null)
        {
            // no cache is available
            entryCachedLsn = fromEntry.getMaxLSN();
        }
        else
        {
            entryCachedLsn = cache.second;
            entryCachedBitSet = cache.first;
            LOGGER.debug("index entry: {} reuse BitSet {} with cachedLsn {}", fromEntry, entryCachedBitSet.cardinality(), entryCachedLsn);
            LOGGER.trace("detailed index entry: {} reuse BitSet {} with cachedLsn {}", fromEntry, entryCachedBitSet, entryCachedLsn);

        }

        // create filter reader using the black list nodes
        long appliedMaxLsn = 0L;
        IndexReader filterIR;
        // When the session has no black-list entries, or none newer than the entry's maxLSN, the
        // entry's reader is used with no filtering. For example, session max 80 against entry
        // maxLSN 100 takes this branch.
        if ((sessionBlackListMaxLsn == 0L) || (sessionBlackListMaxLsn <= fromEntry.getMaxLSN()))
        {
            // simple case to get the filter index reader
            filterIR = fromEntry.getIndexReader(session, this);
        }
        else
        {
            // The cache is ahead of this session's view. The ids black-listed from sessionMax+1 to
            // the cached LSN are passed along so the cached bitset is adjusted to what this
            // session sees. For example, with a cache at LSN 200 and session max 150, ids from
            // LSNs 151..200 are passed.
            if (sessionBlackListMaxLsn < entryCachedLsn)
            {
                // a simple set difference
                filterIR = MinetraIDFilteredIndexReader.createReaderExcludeInvisibleUpdates(fromEntry.getIndexReader(session, this),
                        getInvisibleBlackNodes(
                                liCtx.getBlackListsId(),
                                blackListsRef,
                                fromEntry,
                                databaseName,
                                sessionBlackListMaxLsn + 1L,
                                entryCachedLsn),
                        entryCachedBitSet,
                        fromEntry.getEntryName());
            }
            else if (sessionBlackListMaxLsn == entryCachedLsn)
            {
                // the cached bitset is applied as it is
                filterIR = MinetraIDFilteredIndexReader.create(fromEntry.getIndexReader(session, this),
                        null,
                        entryCachedBitSet,
                        fromEntry.getEntryName());
            }
            else
            {
                // merge the cache bitset with black list bitset
                BlackListNodesFromIndex delta = blackListsRef.tailBlackLists(entryCachedLsn + 1L);
                filterIR = MinetraIDFilteredIndexReader.create(fromEntry.getIndexReader(session, this), delta,
                        entryCachedBitSet, fromEntry.getEntryName());
                appliedMaxLsn = delta.getMaxLsn();
            }
        }

        // appliedMaxLsn is set only in the tail-merge branch, so the cache update below runs only
        // there and the bitset read here is the one that branch produced.
        BitSet set = null;
        if (filterIR instanceof MinetraIDFilteredIndexReader)
        {
            set = ((MinetraIDFilteredIndexReader) filterIR).getDeletedDocuments();
        }

        // Writer sessions with a transaction index store the new bitset in the transaction's own
        // cache. Read-only sessions, or those without a transaction index, store it in the shared
        // cache, which keeps whichever bitset has the higher LSN.
        if (appliedMaxLsn > entryCachedLsn)
        {
            // the cache does not describe the latest state of black list try to update it
            if (!session.getReadOnlyMode() && transactionIndex != null)
            {
                transactionIndex.addEntryBlackListCache(fromEntry.getEntryName(), new Pair<BitSet, Long>(set, appliedMaxLsn));
            }
            else
            {
                putBitSetCacheByEntryName(fromEntry.getEntryName(), new Pair<BitSet, Long>(set, appliedMaxLsn));
            }
            LOGGER.debug("set index entry: {} new BitSet {} old entryCachedLsn {} new entryCachedLsn {}",
                    fromEntry.getEntryName(), set.cardinality(), entryCachedLsn, appliedMaxLsn);
            LOGGER.debug("set index entry: {} new BitSet {} entry cached lsn {} session maxLsn {}, RO {}", fromEntry, set.cardinality(), entryCachedLsn, sessionBlackListMaxLsn, session.getReadOnlyMode());
        }
        LOGGER.debug("Index {} working maxLSN {} working bitset is: {}", fromEntry, sessionBlackListMaxLsn, set);
        return filterIR;
    }

    /**
     * @param blackLists
     * @param blackListsRef
     * @param fromEntry
     * @param dbName
     * @param minLSN
     * @param maxLSN
     * @return the black list node ids between minLSN and maxLSN that are not in the tail of blackListsRef
     */
    private List<Long> getInvisibleBlackNodes(long blackLists, ExternalIndexBlackLists blackListsRef,
            LuceneIndexEntry fromEntry, String dbName, long minLSN, long maxLSN)
    {
        // Reads the persisted black-list ids in [minLSN, maxLSN] through a separate session bound
        // to the database page with user id 0. The finally block rolls back if the session is
        // still open and always terminates it, so the session is released even when the read
        // throws.
        final TransactionSession sessionToReadBL = server.createSession();
        sessionToReadBL.setSessionName("get invisible black nodes");
        long dbPage = server.getDatabasePageByDbName(dbName);
        List<Long> results = Lists.newArrayList();

        try
        {
            // this session only reads the persistent store of black lists
            sessionToReadBL.setCurrentDatabaseAndUser(dbPage, 0, null);
            sessionToReadBL.begin();
            results = ExternalIndex.getExternalIndexBlackLists(sessionToReadBL, blackLists).getBlackListsArray(minLSN, maxLSN);
            sessionToReadBL.commit();
        }
        finally
        {
            try
            {
                if (sessionToReadBL.isOpen())
                    sessionToReadBL.rollback();
            }
            finally
            {
                sessionToReadBL.terminate();
            }
        }

        // Removes every id that also occurs in this reference's black-list tail after the entry's
        // maxLSN, and stops early once nothing is left. For example, persisted ids [7, 9, 12] with
        // a tail yielding 9 return [7, 12]. Each remove drops only the first equal occurrence.
        BlackListNodesFromIndex blackListNodes = blackListsRef.tailBlackLists(fromEntry.getMaxLSN() + 1);
        long nodeId = 0;
        // The tail iterator signals its end with 0, so a node id of 0 also ends the loop.
        while ((nodeId = blackListNodes.next()) != 0L)
        {
            results.remove(Long.valueOf(nodeId));
            if (results.size() == 0)
            {
                break;
            }
        }
        return results;
    }

    /**
     * Returns the shared cached bitset with its LSN for the entry name, or null when none was
     * stored.
     */
    private Pair<BitSet, Long> getBitSetFromCacheByEntryName(String entryName)
    {
        LIRuntimeInfo indexesInfo = getSubIndexesRTInfo();
        return indexesInfo.getFilteredBitSetMap().get(entryName);
    }

    /**
     * Replaces the cached pair only when the new LSN is strictly higher, under the map's monitor.
     * For example, old 150 and new 180 replace; old 180 and new 150, or equal LSNs, keep the old
     * pair.
     */
    public void putBitSetCacheByEntryName(String entryName, Pair<BitSet, Long> newCache)
    {
        LIRuntimeInfo indexesInfo = getSubIndexesRTInfo();

        synchronized (indexesInfo.getFilteredBitSetMap())
        {
            Pair<BitSet, Long> oldCache = indexesInfo.getFilteredBitSetMap().get(entryName);
            if (oldCache == null || oldCache.second < newCache.second)
            {
                indexesInfo.getFilteredBitSetMap().put(entryName, newCache);
            }
        }
    }

    /**
     * True when every not-merged entry is final, which includes an empty list. The first non-final
     * entry ends the scan with false.
     */
    public boolean isOptimized(final TransactionSession session)
    {
        try
        {
            readLockBoth(null);
            boolean res = true;
            final ExternalIndexInfoRecord infoRecord = getLIContext().getExternalIndexInfoRecord(session);
            for (final LuceneIndexEntry entry : infoRecord.getAllNotMergedEntries())
            {
                assert !entry.isMerged();
                if (!entry.isFinalIndex())
                {
                    res = false;
                    break;
                }
            }
            return res;
        }
        finally
        {
            readUnlockBoth();
        }

    }

    /**
     * The optimization task runs synchronously on the caller's thread with the caller's session.
     * The read locks from isOptimized are already released when it starts.
     */
    public void optimize(final TransactionSession session)
    {
        if (isOptimized(session))
        {
            return;
        }

        LIOptimizationTask optimizationTask = new LIOptimizationTask(this, session);
        optimizationTask.executeTaskActivity();

    }

    /**
     * Merges the source index's subpath field definitions into this one and records the source so
     * that close(halt) closes it as well.
     */
    public void addMergedIndexInfo(LuceneExternalIndex srcIndex, TransactionSession localSession)
    {
        subpathFieldManager.addAll(srcIndex.subpathFieldManager);
        this.coveringIndices.add(srcIndex);
    }

    /**
     * is called when index is detached
     * 
     * @throws IOException
     * @throws InterruptedException
     */
    public void close() throws IOException, InterruptedException
    {
        close(false);
    }

    /**
     * Stops the LI tasks, closes cached index readers and closes the covering indices.
     * @param halt passed on to the covering indices
     * @throws IOException
     * @throws InterruptedException
     */
    public void close(final boolean halt) throws IOException, InterruptedException
    {
        // Tasks are stopped and awaited first so no task is still using a cached reader when the
        // readers are closed; covering indices are closed last.
        LOGGER.debug("close index: {}", liCtx.getLIName());

        // stop and wait for LI tasks
        stopLITasks();

        // close all cached index readers
        closeIndexReaderForAllEntries();

        for (final LuceneExternalIndex index : coveringIndices)
        {
            index.close(halt);
        }
    }

    /**
     * Under asyncTasksRunningLock, the schedule is optionally replaced, and tasks that were
     * forbidden are re-enabled and started. A regular final merge is then ensured. A new schedule
     * only affects a final merge task created after this point; one already registered keeps the
     * schedule it was configured with.
     */
    void resumeLITasksIfSuspended(final String newFinalMergeSchedule, final boolean applyNewFinalMergeSchedule)
    {
        synchronized (asyncTasksRunningLock)
        {
            if (applyNewFinalMergeSchedule)
            {
                this.finalMergeSchedule = newFinalMergeSchedule;
            }
            if (!canStartAsyncTasks)
            {
                canStartAsyncTasks = true;

                // Can start asynchronous (regular and final merges, index and black list cleans) LI tasks.
                startLITasks();
            }

            // Can start regular final merge.
            resumeRegularFinalMergeIfSuspended();
        }
    }

    /**
     * Only flips the gate; tasks already scheduled keep running until stopLITasks is called.
     */
    public void setCanStartAsyncTasks(final boolean value)
    {
        synchronized (asyncTasksRunningLock)
        {
            canStartAsyncTasks = value;
        }
    }

    public void startLITasks()
    {
        synchronized (asyncTasksRunningLock)
        {
            // Does nothing in repair mode, when tasks are already started, or when starting is
            // forbidden, so repeated calls never schedule duplicates.
            if ((server.isRepairMode()) || (asyncTasksRunning) || (!canStartAsyncTasks))
            {
                return;
            }

            final ScheduledExecutorService scheduler = externalIndexManager.getScheduler();
            final LuceneProperties props = server.getLuceneProperties();

            // Schedule clean merge, index clean and blacklist clean tasks.
            // Final merge task will be handled by resumeRegularFinalMergeIfSuspended.

            final LIMergeTask cleanMergeTask = new LIMergeTask(this, new LICleanMergeSelector(subIndexesInfo), server);

            // Clean merge and index clean are always scheduled. Black-list clean is scheduled only
            // when the properties do not ask to keep black lists; otherwise its regular slot is
            // cleared.
            scheduleTaskSafe(scheduler, taskControlMap.get(TaskTypeInternal.CLEAN_MERGE), cleanMergeTask);

            final LICleanIndexTask cleanIndexTask = new LICleanIndexTask(this, server);
            scheduleTaskSafe(scheduler, taskControlMap.get(TaskTypeInternal.CLEAN_INDEX), cleanIndexTask);

            // Schedule blacklist clean task if not forbidden with property
            if (!props.getKeepBlackLists())
            {
                final LICleanBlackListTask cleanBLTask = new LICleanBlackListTask(this, server);
                scheduleTaskSafe(scheduler, taskControlMap.get(TaskTypeInternal.CLEAN_BLACK_LIST), cleanBLTask);
            }
            else
            {
                taskControlMap.get(TaskTypeInternal.CLEAN_BLACK_LIST).setRegularTask(null);
                taskControlMap.get(TaskTypeInternal.CLEAN_BLACK_LIST).setRegularFuture(null);
            }

            // Must be set before resumeRegularFinalMergeIfSuspended, which refuses to schedule
            // while asyncTasksRunning is false. The synchronized block is reentrant, so the nested
            // call does not block.
            asyncTasksRunning = true;

            // Possibly resume regular final merge task if not yet started
            resumeRegularFinalMergeIfSuspended();
        }
    }

    private void resumeRegularFinalMergeIfSuspended()
    {
        synchronized (asyncTasksRunningLock)
        {
            // Each guard condition mirrors startLITasks, so a final merge is never scheduled while
            // the other asynchronous tasks are stopped or forbidden.
            if (server.isRepairMode() || !canStartAsyncTasks || !asyncTasksRunning)
            {
                return;
            }

            final ScheduledExecutorService scheduler = externalIndexManager.getScheduler();

            // Schedule final merge task if not yet scheduled
            TaskControl taskControl = taskControlMap.get(TaskTypeInternal.FINAL_MERGE);

            // A new final merge task is built only when none is registered. It is configured from
            // the current finalMergeSchedule at creation time.
            if (taskControl.getRegularTask() == null)
            {
                LIMergeTask finalMergeTask = new LIMergeTask(this, new LIFinalMergeSelector(subIndexesInfo), server);
                configureTaskSchedule(finalMergeTask, finalMergeSchedule);
                scheduleTaskSafe(scheduler, taskControl, finalMergeTask);
            }
        }
    }

    private static void scheduleTaskSafe(ScheduledExecutorService scheduler, TaskControl taskControl, LITask task)
    {
        // The task and future are recorded only when scheduling returned a future. With a null
        // future no regular task is recorded, so resumeRegularFinalMergeIfSuspended builds a new
        // final merge task on its next call.
        ScheduledFuture<?> future = task.schedule(scheduler);
        if (future != null)
        {
            // Register to stop on stopLITasks
            taskControl.setRegularTask(task);
            taskControl.setRegularFuture(future);
        }
        else
        {
            taskControl.setRegularTask(null);
            taskControl.setRegularTask(null);
        }
    }

    private static void configureTaskSchedule(LITask task, String schedule)
    {
        long delay;
        long interval;

        // A null schedule passes -1 for both values, and a cron expression with no next time
        // passes -2; the task receives these values as they are.
        if (schedule == null)
        {
            delay = -1L;
            interval = -1L;
        }
        else
        {
            CronTabExpression cronExpr = null;
            IntervalExpression intervalExpr = null;

            // The schedule is tried as a cron expression first. Any Throwable there falls back to
            // an interval expression, and only when both parsers fail does it become
            // MinetraException 2.
            try
            {
                cronExpr = CronTabExpression.parse(schedule);
            }
            catch (final Throwable t)
            {
                try
                {
                    intervalExpr = IntervalExpression.parse(schedule);
                }
                catch (final Throwable t1)
                {
                    throw new MinetraException(2, "Invalid schedule expression: " + schedule);
                }
            }

            // For cron, delay is the time until the next fire, clamped at 0, and interval is the
            // gap between that fire and the one after it. For a cron firing daily at 02:00
            // evaluated at 01:30, delay is 1,800,000 ms and interval 86,400,000 ms. Only the first
            // gap is measured.
            if (cronExpr != null)
            {
                Date now = new Date();
                Date next = cronExpr.getNextTimeAfter(now);
                if (next == null)
                {
                    delay = -2L;
                    interval = -2L;
                }
                else
                {
                    delay = Math.max(next.getTime() - now.getTime(), 0L);
                    Date next2 = cronExpr.getNextTimeAfter(next);
                    if (next2 == null)
                    {
                        interval = -2L;
                    }
                    else
                    {
                        interval = Math.max(next2.getTime() - next.getTime(), 0L);
                    }
                }
            }
            else
            {
                delay = intervalExpr.getDelay();
                interval = intervalExpr.getInterval();
            }
        }

        task.setDelay(delay);
        task.setInterval(interval);
    }

    /**
     * cancel(false) prevents future runs but does not interrupt a run in progress; interruptTask
     * is used for that.
     */
    private void cancelTask(ScheduledFuture<?> scheduledFuture)
    {
        if (scheduledFuture != null && !scheduledFuture.isDone())
        {
            scheduledFuture.cancel(false);
        }
    }

    private void interruptTask(LITask task, boolean allIterations)
    {
        if (task != null)
        {
            task.interrupt(allIterations);
        }
    }

    private void waitForTask(LITask task) throws InterruptedException
    {
        if (task != null)
        {
            task.waitForNotRunning();
        }
    }

    /**
     * The first pass cancels and interrupts every regular and manual task, so all of them wind
     * down in parallel. The second pass waits for each to stop and clears its slots.
     * asyncTasksRunningLock is held throughout, so starts and resumes block until everything has
     * stopped.
     */
    public void stopLITasks() throws InterruptedException
    {
        synchronized (asyncTasksRunningLock)
        {
            for (final TaskControl taskControl : taskControlMap.values())
            {
                cancelTask(taskControl.getRegularFuture());
                interruptTask(taskControl.getRegularTask(), true);
                cancelTask(taskControl.getManualFuture());
                interruptTask(taskControl.getManualTask(), true);
            }

            for (final TaskControl taskControl : taskControlMap.values())
            {
                waitForTask(taskControl.getRegularTask());
                waitForTask(taskControl.getManualTask());
                taskControl.setRegularTask(null);
                taskControl.setRegularFuture(null);
                taskControl.setManualTask(null);
                taskControl.setManualFuture(null);
            }

            asyncTasksRunning = false;
        }
    }

    /**
     * Leaves asyncTasksRunning true, so a following resumeRegularFinalMergeIfSuspended recreates
     * the final merge task with the current finalMergeSchedule.
     */
    public void stopRegularFinalMerge() throws InterruptedException
    {
        synchronized (asyncTasksRunningLock)
        {
            TaskControl taskControl = taskControlMap.get(TaskTypeInternal.FINAL_MERGE);
            cancelTask(taskControl.getRegularFuture());
            interruptTask(taskControl.getRegularTask(), true);
            waitForTask(taskControl.getRegularTask());
            taskControl.setRegularTask(null);
            taskControl.setRegularFuture(null);
        }
    }

    /**
     * Takes the exclusive final-merge commit lock on whichever regular and manual final merge
     * tasks exist. It must be paired with unlockFinalMergesOnCommit, which releases the same two
     * tasks.
     */
    public void lockFinalMergesOnCommit()
    {
        synchronized (asyncTasksRunningLock)
        {
            TaskControl taskControl = taskControlMap.get(TaskTypeInternal.FINAL_MERGE);
            assert taskControl != null;
            lockFinalMergeOnCommit(taskControl.getRegularTask());
            lockFinalMergeOnCommit(taskControl.getManualTask());
        }
    }

    private void lockFinalMergeOnCommit(LITask task)
    {
        if (task != null)
        {
            // The FINAL_MERGE slots only ever receive LIMergeTask instances in this class, which
            // is what makes the cast valid.
            assert task.getType() == TaskTypeInternal.FINAL_MERGE;

            ((LIMergeTask) task).lockExclusiveFinalMergeCommit(null);
        }
    }

    public void unlockFinalMergesOnCommit()
    {
        synchronized (asyncTasksRunningLock)
        {
            TaskControl taskControl = taskControlMap.get(TaskTypeInternal.FINAL_MERGE);
            assert taskControl != null;
            unlockFinalMergeOnCommit(taskControl.getRegularTask());
            unlockFinalMergeOnCommit(taskControl.getManualTask());
        }
    }

    private void unlockFinalMergeOnCommit(LITask task)
    {
        if (task != null)
        {
            assert task.getType() == TaskTypeInternal.FINAL_MERGE;

            ((LIMergeTask) task).unlockExclusiveFinalMergeCommit();
        }
    }

    public String getIndexName()
    {
        return liCtx.getLIName();
    }

    @Override
    public String getName()
    {
        return liCtx.getName();
    }

    /**
     * Acts only on real state changes. Going from READ_WRITE to READ_ONLY stops all tasks, with an
     * interrupt while waiting becoming MinetraException 1901. Going from READ_ONLY to READ_WRITE
     * starts them. DETACHED or DETACH_POINT removes the index from the manager by LI name and
     * closes it only when the old state was READ_ONLY. For example, READ_WRITE to DETACHED removes
     * the index without closing it here.
     */
    public void setIndexState(SegmentState oldState, SegmentState newState)
    {
        final String liName = liCtx.getLIName();

        if (newState.equals(oldState))
        {
            return;
        }
        LOGGER.debug("change to segment state: {} for EI: {}", newState, getIndexName());
        // rule 1
        if ((SegmentState.READ_ONLY.equals(newState)) && (SegmentState.READ_WRITE.equals(oldState)))
        {
            try
            {
                // stop LI tasks
                stopLITasks();
                LOGGER.debug("Stopped LI tasks when segment state is changed from READ_WRITE to READ_ONLY for index {}", getIndexName());
            }
            catch (InterruptedException e)
            {
                throw new MinetraException(1901, e, getIndexName());
            }
        }
        // rule 2
        if (SegmentState.READ_WRITE.equals(newState) && SegmentState.READ_ONLY.equals(oldState))
        {
            startLITasks();
            LOGGER.debug("Resumed LI tasks when segment state is changed from READ_ONLY to READ_WRITE for index {}", getIndexName());
        }
        // rule 3
        if (SegmentState.DETACHED.equals(newState) || SegmentState.DETACH_POINT.equals(newState))
        {
            externalIndexManager.remove(liName);
            if (SegmentState.READ_ONLY.equals(oldState))
            {
                try
                {
                    close();
                }
                catch (IOException e)
                {
                    throw new MinetraException(2006, e, "error: io exception to detach external index " + getIndexName());
                }
                catch (InterruptedException e)
                {
                    throw new MinetraException(1901, e, getIndexName());
                }
            }
        }
    }

    public ImplicitKeyEntryToDocument getEntryToDocumentIf()
    {
        return entryToDocument;
    }

    public SubpathFieldManagerImpl getSubpathFieldManager()
    {
        return subpathFieldManager;
    }

    public MinetraScoreCustomizerIf getScoreCustomizer()
    {
        return scoreCustomizer;
    }

    @Override
    public String toString()
    {
        return "LuceneExternalIndex{" + "indexName='" + liCtx.getLIName() + '\'' + '\'';
    }

    public ExternalIndexConsistencyResultIf checkIndexConsistency(Session session)
    {

        // The report starts with a header naming the database, index, master segment and index
        // node id. Then comes either the first failure found or the consistent message.
        ExternalIndexConsistencyResult result = new ExternalIndexConsistencyResult();
        StringWriter report = new StringWriter();
        PrintWriter pw = new PrintWriter(report);

        pw.append("check external index consistency [database name: " + session.getDatabase().getName() + "; index name: "
                + liCtx.getName() + "; segment id: " + liCtx.getMasterSegment(session).getId() + "; minetra index id id: "
                + liCtx.getIndexNodeid() + "]\n");

        if (!checkLuceneIndices(session, pw))
        {
            result.setIsConsistent(false);
        }
        else
        {
            pw.append("external index is consistent");
            result.setIsConsistent(true);
        }
        result.setConsistencyReport(report.toString());
        return result;
    }

    @SuppressWarnings("resource")
    private boolean checkLuceneIndices(final Session session, PrintWriter pw)
    {

        // Checks every entry, merged ones included, with Lucene's CheckIndex on a fully logged
        // directory. The first unclean result appends CheckIndex's captured output and returns
        // false. An exception appends only its message.
        String failMessage = "check lucene indices fail: ";

        List<LuceneIndexEntry> entries = liCtx.getExternalIndexInfoRecord(session).getAllEntries();
        for (LuceneIndexEntry luceneEntry : entries)
        {
            // create index checker
            CheckIndex checker = new CheckIndex(luceneEntry.getDirectory(session, getLIContext(), Session.LoggingOptions.FULL_LOGGING, false));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PrintStream printStream = new PrintStream(out);
            checker.setInfoStream(printStream);
            try
            {
                CheckIndex.Status status = checker.checkIndex();
                printStream.flush();
                String msg = out.toString();
                if (status.clean)
                {
                    continue;
                }
                else
                {
                    pw.append(failMessage + "lucene index " + luceneEntry.getEntryName() + " is not consistent; ");
                    pw.append(msg);
                    return false;
                }
            }
            catch (Exception e)
            {
                pw.append(failMessage + "lucene index " + luceneEntry.getEntryName() + " is not consistent (" + e.getMessage() + "); ");
                return false;
            }
        }

        return true;
    }

    public LuceneExternalIndexManager getExternalIndexManager()
    {
        return externalIndexManager;
    }

    public String getDbName()
    {
        return databaseName;
    }

    public String getRootSegmentId()
    {
        return rootSegmentId;
    }

    public TaskOpCode startLITask(final TaskType typePublic, boolean synchronous) throws InterruptedException
    {
        TaskOpCode result;
        // The public task type is mapped to the internal one, and its TaskControl is read outside
        // the locks; this works because the map is never modified after construction.
        TaskTypeInternal type = TaskTypeInternal.valueOf(typePublic);
        TaskControl control = taskControlMap.get(type);
        boolean regularRunning = false;
        boolean manualRunning = false;
        boolean manualWaiting = false;
        boolean waitForRegularTask = false;
        // Lock order is asyncTasksRunningLock then statusMonitor, the same as in stopLITask. A
        // manual task whose future is done is cleared here, so a finished manual run never blocks
        // a new trigger.
        synchronized (asyncTasksRunningLock)
        {
            synchronized (statusMonitor)
            {
                if ((control.getRegularTask() != null) && (control.getRegularTask().isRunning()))
                {
                    regularRunning = true;
                }
                if (control.getManualTask() != null)
                {
                    assert control.getManualFuture() != null;

                    if (!control.getManualFuture().isDone())
                    {
                        if (control.getManualTask().isRunning())
                        {
                            manualRunning = true;
                        }
                        else
                        {
                            manualWaiting = true;
                        }
                    }
                    else
                    {
                        control.setManualTask(null);
                        control.setManualFuture(null);
                    }
                }
                assert !manualRunning || !manualWaiting;

                // While the regular task is running no manual task is created; the call only
                // reports the state, and a synchronous caller waits for that regular run.
                if (regularRunning)
                {
                    waitForRegularTask = true;
                    if (manualRunning)
                    {
                        result = TaskOpCode.REGULAR_AND_MANUAL_TASKS_ALREADY_RUNNING;
                    }
                    else if (manualWaiting)
                    {
                        result = TaskOpCode.REGULAR_TASK_ALREADY_RUNNING_MANUAL_TASK_WAITING_TO_RUN;
                    }
                    else
                    {
                        result = TaskOpCode.REGULAR_TASK_ALREADY_RUNNING;
                    }
                }
                else if (manualRunning)
                {
                    result = TaskOpCode.MANUAL_TASK_ALREADY_RUNNING;
                }
                else if (manualWaiting)
                {
                    result = TaskOpCode.MANUAL_TASK_WAITING_TO_RUN;
                }
                else
                {
                    // Only when nothing is running or waiting does the gate apply. Forbidden
                    // starts, repair mode, and black-list cleaning while black lists are kept all
                    // return FORBIDDEN without creating a task.
                    if (!canStartAsyncTasks)
                    {
                        return TaskOpCode.FORBIDDEN;
                    }
                    if (server.isRepairMode())
                    {
                        return TaskOpCode.FORBIDDEN;
                    }
                    LITask task;
                    switch (type)
                    {
                    case CLEAN_INDEX:
                        task = new LICleanIndexTask(this, server);
                        break;
                    case CLEAN_BLACK_LIST:
                        if (!server.getLuceneProperties().getKeepBlackLists())
                        {
                            task = new LICleanBlackListTask(this, server);
                        }
                        else
                        {
                            return TaskOpCode.FORBIDDEN;
                        }
                        break;
                    case CLEAN_MERGE:
                        // Manual tasks use selectors built with 0L, unlike the regular ones; the
                        // same variants are used by runMergeTask.
                        task = new LIMergeTask(this, new LICleanMergeSelector(0L, false, subIndexesInfo), server);
                        break;
                    case FINAL_MERGE:
                        task = new LIMergeTask(this, new LIFinalMergeSelector(0L, subIndexesInfo), server);
                        break;
                    default:
                        throw new MinetraException(2, "Illegal multi-path task type: " + type.toString());
                    }
                    result = TaskOpCode.TRIGGERED;
                    task.setInitiationType(InitiationType.MANUAL);
                    control.setManualTask(task);
                    control.setManualFuture(task.trigger(externalIndexManager.getScheduler()));
                }
            }
        }
        if (synchronous)
        {
            synchronized (statusMonitor)
            {
                // The wait happens under statusMonitor only, and wait(1000) releases it, so task
                // threads can update state. For a regular task the loop ends when that run stops,
                // since a periodic future is normally not done; for a manual task it ends when its
                // future completes.
                ScheduledFuture<?> future = waitForRegularTask ? control.getRegularFuture() : control.getManualFuture();
                LITask task = waitForRegularTask ? control.getRegularTask() : control.getManualTask();
                if (task != null)
                {
                    assert future != null;

                    while (!future.isDone() && ((waitForRegularTask && task.isRunning()) || !waitForRegularTask))
                    {
                        statusMonitor.wait(1000);
                    }
                }
            }
        }
        return result;
    }

    /**
     * A pending or running manual task is cancelled and interrupted for all iterations, and the
     * caller waits until it stops. The regular task is interrupted for its current run only, so
     * its schedule survives. The returned code reports which of the two were found.
     */
    public TaskOpCode stopLITask(final TaskType typePublic) throws InterruptedException
    {
        TaskTypeInternal type = TaskTypeInternal.valueOf(typePublic);
        TaskControl control = taskControlMap.get(type);
        synchronized (asyncTasksRunningLock)
        {
            synchronized (statusMonitor)
            {
                boolean regularFound = false;
                boolean manualFound = false;
                if (control.getManualTask() != null)
                {
                    assert control.getManualFuture() != null;
                    if (!control.getManualFuture().isDone())
                    {
                        manualFound = true;
                        cancelTask(control.getManualFuture());
                        interruptTask(control.getManualTask(), true);
                        while (control.getManualTask().isRunning())
                        {
                            statusMonitor.wait();
                        }
                    }
                    control.setManualTask(null);
                    control.setManualFuture(null);
                }

                // Loops because a regular run may still be running after a wake-up; each pass
                // re-interrupts it and waits again on statusMonitor.
                while ((control.getRegularTask() != null) && control.getRegularTask().isRunning())
                {
                    regularFound = true;
                    interruptTask(control.getRegularTask(), false);
                    statusMonitor.wait();
                }
                if (regularFound && manualFound)
                {
                    return TaskOpCode.REGULAR_AND_MANUAL_TASKS_KILLED;
                }
                if (regularFound)
                {
                    return TaskOpCode.REGULAR_TASK_KILLED;
                }
                if (manualFound)
                {
                    return TaskOpCode.MANUAL_TASK_KILLED;
                }
                return TaskOpCode.NO_TASK_RUNNING;
            }
        }
    }

    public void releasePostEndLocks()
    {
        writeUnlockAddRemoveIfLocked();
    }

    public Object getShrinkSegmentsLock()
    {
        return shrinkSegmentsLock;
    }

    public String getVersion()
    {
        return liCtx.getVersion();
    }

    /**
     * Returns zero, one or two stats entries, regular first, each cloned so that setting the
     * initiation type and status does not touch the task's live stats. Merge tasks in their second
     * phase report MERGING. Idle regular tasks report WAITING, and manual tasks whose run has
     * ended report FINISHED with their final stats.
     */
    public Collection<MinetraMultiPathIndexTaskStatsIf> getTaskStats(TaskType typePublic)
    {
        synchronized (statusMonitor)
        {
            TaskTypeInternal type = TaskTypeInternal.valueOf(typePublic);
            List<MinetraMultiPathIndexTaskStatsIf> statsList = Lists.newLinkedList();

            LITask regular = taskControlMap.get(type).getRegularTask();
            if (regular != null)
            {
                LITaskStats taskStats;
                ExecutionStatus status;
                if (regular.isRunning())
                {
                    taskStats = regular.getStats();
                    if (regular.isInterrupted())
                    {
                        status = ExecutionStatus.INTERRUPTED;
                    }
                    else if ((regular.getType() != TaskTypeInternal.FINAL_MERGE) && (regular.getType() != TaskTypeInternal.CLEAN_MERGE))
                    {
                        status = ExecutionStatus.RUNNING;
                    }
                    else
                    {
                        status = taskStats.isSecondPhase() ? ExecutionStatus.MERGING : ExecutionStatus.RUNNING;
                    }
                }
                else
                {
                    taskStats = regular.getEmptyStats();
                    status = ExecutionStatus.WAITING;
                }
                LITaskStats regularStats = taskStats.clone();
                regularStats.setStat(TaskStat.INITIATION_TYPE, InitiationType.REGULAR.toString());
                regularStats.setStat(TaskStat.EXECUTION_STATUS, status.toString());
                statsList.add(regularStats);
            }
            LITask manual = taskControlMap.get(type).getManualTask();
            if (manual != null)
            {
                LITaskStats taskStats;
                ExecutionStatus status;
                if (manual.isRunning())
                {
                    taskStats = manual.getStats();
                    if (manual.isInterrupted())
                    {
                        status = ExecutionStatus.INTERRUPTED;
                    }
                    else if ((manual.getType() != TaskTypeInternal.FINAL_MERGE) && (manual.getType() != TaskTypeInternal.CLEAN_MERGE))
                    {
                        status = ExecutionStatus.RUNNING;
                    }
                    else
                    {
                        status = taskStats.isSecondPhase() ? ExecutionStatus.MERGING : ExecutionStatus.RUNNING;
                    }
                }
                else if (!manual.isFinished())
                {
                    taskStats = manual.getEmptyStats();
                    status = ExecutionStatus.WAITING;
                }
                else
                {
                    taskStats = manual.getStats();
                    status = ExecutionStatus.FINISHED;
                }
                LITaskStats manualStats = taskStats.clone();
                manualStats.setStat(TaskStat.INITIATION_TYPE, InitiationType.MANUAL.toString());
                manualStats.setStat(TaskStat.EXECUTION_STATUS, status.toString());
                statsList.add(manualStats);
            }
            return statsList;
        }
    }

    public final Object getStatusMonitor()
    {
        return statusMonitor;
    }

    /**
     * runs a merge task manually
     * 
     * @param finalMerge
     * @param stopAsyncTasks
     * @return the job statistics
     * @throws InterruptedException
     */
    public LITaskStats runMergeTask(final boolean finalMerge, final boolean stopAsyncTasks) throws InterruptedException
    {
        // Runs a merge on the caller's thread. The task is built with the regular selector, which
        // is swapped for the 0L variant during the run and restored afterwards. When asked,
        // background tasks are stopped first and restarted in finally, so they restart even if the
        // run throws; startLITasks still applies its own gates.
        if (stopAsyncTasks)
        {
            stopLITasks();
        }

        LIMergeTask task = finalMerge ? new LIMergeTask(this, new LIFinalMergeSelector(subIndexesInfo), server) : new LIMergeTask(this, new LICleanMergeSelector(subIndexesInfo), server);
        LIMergeSelectorIf oldSelector = task.getIndexMergeSelector();
        LIMergeSelectorIf newSelector = finalMerge ? new LIFinalMergeSelector(0L, subIndexesInfo) : new LICleanMergeSelector(0L, false, subIndexesInfo);
        task.setIndexMergeSelector(newSelector);
        task.clearSessionInterruptedAndLeave();
        task.registerMergeTaskStateChangeListener(this.getServer().getMergeTaskStateChangeListener());
        try
        {
            task.runTaskTransaction();
        }
        finally
        {
            task.setIndexMergeSelector(oldSelector);

            if (stopAsyncTasks)
            {
                startLITasks();
            }
        }
        // The stats are cloned after the run, so the caller's copy no longer changes with the
        // task.
        LITaskStats statistics = task.getStats().clone();
        return statistics;
    }

    /**
     * runs an index clean task manually
     *
     * @param stopTasks
     * @return the job statistics
     * @throws InterruptedException
     */
    public LITaskStats runIndexCleanTask(final boolean stopTasks) throws InterruptedException
    {
        // Runs an index clean on the caller's thread with an empty-segment threshold of 0.
        // Background tasks are optionally stopped before the run and restarted after it completes.
        if (stopTasks)
        {
            stopLITasks();
        }

        final LICleanIndexTask cleanIndexTask = new LICleanIndexTask(this, server);
        cleanIndexTask.setEmptySegmentThreshold(0);
        cleanIndexTask.runTaskTransaction();
        final LITaskStats statistics = cleanIndexTask.getStats().clone();
        if (stopTasks)
        {
            startLITasks();
        }

        return statistics;
    }

    /**
     * Enables or disables running asynchronous LI tasks for debugging.
     * 
     * @param value True if the LI tasks should be prevented from running.
     */
    public void setDebugPreventAsyncTasksRunning(final boolean value)
    {
        debugPreventAsyncTasksRunning = value;
    }

    /**
     * @return Returns true if asynchronous LI tasks should be prevented from running.
     */
    public boolean getDebugPreventAsyncTasksRunning()
    {
        return debugPreventAsyncTasksRunning;
    }

    /**
     * Requires a TransactionSession. Collects the file id of every data file in each configured
     * index segment; the set drops ids shared between segments.
     */
    private void initializeIndexSegmentFileIds(Session s)
    {
        final TransactionSession session = (TransactionSession) s;

        for (String id : liCtx.getExternalIndexConfig(session).getIndexSegmentIds())
        {
            final LocalSegment segmRef = session.getSegmentRef(session.getDatabase(), id, false);
            for (LocalDatafileRef file: segmRef.getFiles())
            {
                final int fileid = file.getDataFile().getFileid();
                indexSegmentFileids.add(fileid);
            }
        }
    }
    
    /**
     * The fast path reads the concurrent map without locking. On a miss the map's monitor is taken
     * and the map re-checked, so concurrent callers for one entry open only one reader.
     * loadTermIndex matters only for that first open; later calls return the cached reader
     * whatever flag they pass.
     */
    public IndexReader getIndexReaderForEntry(Session session, LuceneIndexEntry entry, boolean loadTermIndex) throws IOException
    {
        IndexReader reader = indexReadersCache.get(entry.getEntryName());
        if (reader != null)
        {
            // A cached reader is shared across sessions, so the caller's session is bound to its
            // directory on every call, not just on open.
            setDirectoryLocals(reader, session);
            return reader;
        }
        synchronized (indexReadersCache)
        {
            reader = indexReadersCache.get(entry.getEntryName());
            if (reader == null)
            {
                reader = LuceneIndexEntry.openIndexReader(session, entry, liCtx, loadTermIndex);
                indexReadersCache.put(entry.getEntryName(), reader);
            }
            setDirectoryLocals(reader, session);
            return reader;
        }
    }

    /**
     * Only LIDirectoryImpl directories need the session bound; any other directory is expected to
     * be a plain FSDirectory, which needs none. The session must be open, which is checked only
     * when assertions are on.
     */
    public static void setDirectoryLocals(IndexReader reader, Session session)
    {
        assert session.isOpen() : "session: " + session.getSessionName()+ " should be open";
        Directory dir = reader.directory();
        if (dir instanceof LIDirectoryImpl)
        {
            LIDirectoryImpl dirImpl = (LIDirectoryImpl) reader.directory();
            dirImpl.setDirectoryLocals(session);
        }
        else
        {
            assert dir instanceof FSDirectory; // otherwise the directory must be a file system directory
        }
    }

    public void closeIndexReaderForEntry(String entryName) {
        IndexReader reader;
        // The reader is removed under the lock but closed outside it. An IOException on close
        // becomes MinetraException 2006.
        synchronized (indexReadersCache) {
            reader = indexReadersCache.remove(entryName);
        }
        // An unknown or already removed entry name is a no-op.
        if (reader == null) {
            return;
        }
        try
        {
            MinetraTransactionalExternalIndexBasicImpl.closeIndexReaderSafely(reader);
        }
        catch (IOException e)
        {
            throw new MinetraException(2006, e);
        }
    }

    private void closeIndexReaderForAllEntries() {
        // The map's iterator tolerates removals while iterating, and the monitor is reentrant, so
        // each closeIndexReaderForEntry call can take it again. Holding the monitor keeps
        // getIndexReaderForEntry's slow path from opening new readers meanwhile.
        synchronized (indexReadersCache) {
            for (String name : indexReadersCache.keySet()) {
                closeIndexReaderForEntry(name);
            }
        }
    }
    
    /**
     * Stored and returned without synchronization.
     */
    public Query tGetCurrentLuceneQuery() {
    	return this.tCurrentLuceneQuery;
    }
    
    public void tSetCurrentLuceneQuery(Query query) {
    	this.tCurrentLuceneQuery = query;
    }
}
