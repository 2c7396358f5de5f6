/*
 * Runs merges of a Lucene index's sub-index entries as a scheduled or manually triggered task,
 * with the merge kind and the choice of entries both taken from a MergeSelector. runTaskBody
 * announces STARTED, hands off to the superclass body, and in its finally block dispatches
 * FINISHED, with a text report attached for final merges. doExecute sends final merges through a
 * blackout check and index and file locks before doMerge, while other types call doMerge directly.
 * doMerge selects candidates under the index write locks, runs each IndexMerger, and then
 * recordMergeResults writes completed targets into the info record and unregisters this
 * transaction's merges. The timing fields and outcome flags feed the final-merge report, and the
 * list of new sub-index names is later used by checkNoDeletedSegments.
 */
package com.minetra.lucene.merge;

import static com.minetra.events.MinetraMergeTaskStateChangedEventArgs.MergeTaskState.FINISHED;
import static com.minetra.events.MinetraMergeTaskStateChangedEventArgs.MergeTaskState.INTERRUPTED;
import static com.minetra.events.MinetraMergeTaskStateChangedEventArgs.MergeTaskState.PROGRESSING;
import static com.minetra.events.MinetraMergeTaskStateChangedEventArgs.MergeTaskState.STARTED;

import com.google.common.collect.Lists;
import com.minetra.error.MinetraException;
import com.minetra.events.MinetraEventListener;
import com.minetra.events.EventSource;
import com.minetra.events.MergeTaskProgressEventArgs;
import com.minetra.events.MinetraMergeTaskStateChangedEventArgs;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf.InitiationType;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf.TaskStat;
import com.minetra.kernel.LocalServer;
import com.minetra.kernel.Session;
import com.minetra.kernel.TransactionSession;
import com.minetra.lucene.executor.FilteredCompositeReader;
import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.executor.LuceneIndexEntry;
import com.minetra.lucene.executor.SegmentBasedLuceneIndexEntry;
import com.minetra.lucene.executor.SubIndexRegistry;
import com.minetra.lucene.store.ExternalIndexInfoRecord;
import com.minetra.lucene.store.LsnIndex.NodeCursor;
import com.minetra.util.Pair;
import com.minetra.util.ReportPrinter;
import com.minetra.xDB_10_5_11.BootstrapFileLock;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;
import com.minetra.xDB_10_5_11.ExternalIndexManager;

import java.io.IOException;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.lucene.index.IndexReader;

/**
 * General merge task for lucene indexes
 *
 */
public class LuceneMergeTask extends AsyncLuceneTask {
    /**
     * Wall-clock millis used only in the final-merge report; resetTimings zeroes all three at the
     * start of each final-merge run.
     */
    private long triggerTime;
    /**
     * Stays 0 when no merge actually started, for example after a blackout cancellation;
     * buildMergeReport then reports finishTime in its place.
     */
    private long startTime;
    private long finishTime;
    /**
     * Set when doExecute skips a non-manual final merge inside the blackout window, which turns
     * the report status into "Canceled for blackout".
     */
    private boolean canceledForBlackout;
    /**
     * Set only for final merges whose body failed with an INTERRUPTED MinetraException; in the
     * report it takes precedence over every other status.
     */
    private boolean interrupted;

    /**
     * Decides both the task type and which entries form each merge, so replacing it through
     * setSelector changes intervals, delays and final-merge handling too.
     */
    private MergeSelector selector;
    private final EventSource<MinetraMergeTaskStateChangedEventArgs> stateListeners = new EventSource<>();

    /**
     * Names of merge targets recorded during this run; checkNoDeletedSegments stamps each one with
     * the next LSN, and rollbackSession clears the list.
     */
    private final List<String> mergedSubIndexNames = Lists.newArrayList();

    /**
     * Task-local lock, taken only for final merges, that acquireWriteLock holds around
     * takeLuceneDeleteSegments.
     */
    private final ReentrantReadWriteLock writeLock = new ReentrantReadWriteLock();

    /**
     * Constructor for server-driven runs; the two constructors below take a session instead, and
     * the last one also passes a report printer to the superclass.
     */
    public LuceneMergeTask(LuceneExternalIndex index, MergeSelector selector, LocalServer server) {
        super(index, server, LITaskStats.createMergeStats());
        this.selector = selector;
    }

    public LuceneMergeTask(LuceneExternalIndex index, TransactionSession session, MergeSelector selector) {
        super(index, session, LITaskStats.createMergeStats(), null);
        this.selector = selector;
    }

    public LuceneMergeTask(LuceneExternalIndex index, TransactionSession session, MergeSelector selector, ReportPrinter pw) {
        super(index, session, LITaskStats.createMergeStats(), pw);
        this.selector = selector;

    }

    @Override
    public final TaskTypeInternal getTaskType() {
        // The type comes only from the selector, so every type-dependent branch in this class
        // follows whichever selector is currently set.
        return selector.getTaskType();
    }

    @Override
    long getDefaultInterval() {
        // CLEAN_MERGE uses the clean-merge interval; every other type, FINAL_MERGE included, uses
        // the final-merging interval.
        TaskTypeInternal type = getTaskType();
        if (type == TaskTypeInternal.CLEAN_MERGE) {
            return getServer().getLuceneSettings().getCleanMergeInterval();
        } else {
            return getServer().getLuceneSettings().getFinalMergingInterval();
        }
    }

    @Override
    public long getDefaultDelay() {
        TaskTypeInternal type = getTaskType();
        if (type == TaskTypeInternal.CLEAN_MERGE) {
            // Math.random() is in [0, 1), so an interval of 60000 gives a delay anywhere from 0 up
            // to 59999 after the cast truncates.
            return (long) (getDefaultInterval() * Math.random()); // Random delay within one interval
        } else {
            return getDefaultInterval(); // Wait for one interval
        }
    }

    @Override
    public ScheduledFuture<?> scheduleTask(ScheduledExecutorService scheduler) {
        // The merge state relay is subscribed only when the superclass returned a non-null future.
        ScheduledFuture<?> future = super.scheduleTask(scheduler);
        if (future != null) {
            addListener(getServer().getMergeStateRelay());
        }
        return future;
    }

    @Override
    public ScheduledFuture<?> triggerNow(ScheduledExecutorService scheduler) {
        // Unlike scheduleTask, the relay is subscribed before triggering, whatever future comes
        // back.
        addListener(getServer().getMergeStateRelay());
        return super.triggerNow(scheduler);
    }

    /**
     * Orders entries by ascending max LSN; it compares the longs directly instead of subtracting
     * them, so a large LSN gap cannot overflow into a wrong sign.
     */
    public static final Comparator<LuceneIndexEntry> entryMaxLsnComparator = new Comparator<LuceneIndexEntry>() {
        @Override
        public int compare(LuceneIndexEntry o1, LuceneIndexEntry o2) {
            if (o1.getMaxLSN() > o2.getMaxLSN())
                return 1;
            else if (o1.getMaxLSN() < o2.getMaxLSN())
                return -1;
            else
                return 0;
        }
    };

    /**
     * No setup is needed before the body, so the superclass hook does nothing here.
     */
    @Override
    protected void beginTask() {
    }

    /**
     * Does nothing unless the task is FINAL_MERGE, and checks the blackout window again for
     * non-manual runs. It holds the manager-wide index write lock for the whole merge and, unless
     * parallel final merging across nodes is enabled, also the manager's merge lock file around
     * doMerge. Both locks are released in finally blocks, the file lock before the index lock.
     */
    private void runFinalMerge() {
        if (getTaskType() == TaskTypeInternal.FINAL_MERGE) {
            if (getInitiationType() != InitiationType.MANUAL && isInBlackout()) {
                return;
            }

            LOGGER.debug("[" + getInitiationType() + "] Ready to start final merge {}", Thread.currentThread().getName());
            if (getStatusHolder() != null) {
                getStatusHolder().println("Ready to start final merge");
            }
            ExternalIndexManager allIndexesManager = getIndex().getManager();
            ReentrantReadWriteLock mergeLock = allIndexesManager.getIndexLock();
            try {
                // Released in the outer finally block, so a failing doMerge or a failing file lock
                // still frees it.
                getIndex().lockForTask(mergeLock.writeLock(), this);
                if (!getSession().getServer().getLuceneSettings().isParallelExecutionFinalMergeCrossNodes()) {
                    BootstrapFileLock mergeFileLock = allIndexesManager.getMergeLockFile();
                    try {
                        ExternalIndexManager.lockFile(mergeFileLock, this);
                        LOGGER.debug("[" + getInitiationType() + "] Started final merge {}", Thread.currentThread().getName());
                        // Set just before doMerge, so the report's start time excludes the time
                        // spent waiting for locks.
                        startTime = System.currentTimeMillis();
                        doMerge();
                    } finally {
                        ExternalIndexManager.unlockFile(mergeFileLock);
                    }
                } else {
                    LOGGER.debug("[" + getInitiationType() + "] Started final merge {}", Thread.currentThread().getName());
                    startTime = System.currentTimeMillis();
                    doMerge();
                }
            } finally {
                getIndex().releaseWriteLock(mergeLock);
                LOGGER.debug("[" + getInitiationType() + "] Finished final merge {}", Thread.currentThread().getName());
                if (getStatusHolder() != null) {
                    getStatusHolder().println("Finished executing final merge");
                }
            }
        }
    }

    @Override
    public void doExecute() {
        // Non-manual final merges inside the blackout window are skipped and flagged so that the
        // report reads "Canceled for blackout"; other types go straight to doMerge without the
        // locks that runFinalMerge takes.
        if (getTaskType() == TaskTypeInternal.FINAL_MERGE) {
            if (getInitiationType() != InitiationType.MANUAL && isInBlackout()) {
                canceledForBlackout = true;
                return;
            }
            runFinalMerge();
        } else {
            doMerge();
        }
    }

    private void ensureIndexOpen() {
        // A closed session is reopened through initSession(true), which also clears this task's
        // temp merge directories.
        if (!getSession().isOpen()) {
            initSession(true);
        }
    }

    @Override
    public void runTaskBody() {
        boolean exceptionOccur = false;
        // Final merges clear the timings and flags from earlier runs first, so the report reflects
        // only this run.
        if (getTaskType() == TaskTypeInternal.FINAL_MERGE) {
            resetTimings();
            triggerTime = System.currentTimeMillis();
        }
        stateListeners.dispatch(new MinetraMergeTaskStateChangedEventArgs(STARTED, getLibraryPath(), getIndex().getName(),
                                                                        getTaskType() == TaskTypeInternal.FINAL_MERGE));
        try {
            super.runTaskBody();
        } catch (Exception e) {
            stateListeners.dispatch(new MinetraMergeTaskStateChangedEventArgs(INTERRUPTED, getLibraryPath(), getIndex()
                .getName(), getTaskType() == TaskTypeInternal.FINAL_MERGE));
            if (e instanceof MinetraException && ((MinetraException)e).getErrorCode() == MinetraException.INTERRUPTED) {
                if (getTaskType() == TaskTypeInternal.FINAL_MERGE) {
                    interrupted = true;
                }
            } else {
                exceptionOccur = true;
                LOGGER.error("merge failed", e);
            }
        } finally {
            // FINISHED is always dispatched; only final merges stamp finishTime and attach the
            // report built from the flags set above.
            if (getTaskType() == TaskTypeInternal.FINAL_MERGE) {
                finishTime = System.currentTimeMillis();
                stateListeners.dispatch(new MinetraMergeTaskStateChangedEventArgs(FINISHED, getLibraryPath(), getIndex().getName(), true,
                                                                                buildMergeReport(exceptionOccur)));
            } else {
                stateListeners.dispatch(new MinetraMergeTaskStateChangedEventArgs(FINISHED, getLibraryPath(), getIndex().getName(), false));
            }
        }
    }

    @Override
    public void interrupt(boolean allIterations) {
        // Listeners learn of the interruption only after the superclass interrupt has run.
        super.interrupt(allIterations);
        stateListeners.dispatch(new MinetraMergeTaskStateChangedEventArgs(INTERRUPTED, getLibraryPath(), getIndex().getName(),
                                                                        getTaskType() == TaskTypeInternal.FINAL_MERGE));
    }

    protected void doMerge() {
        List<IndexMerger> merges = null;

        // The session must be open before selection, because the info record, the undo LSN and the
        // merges all read through it.
        ensureIndexOpen();

        // The stats flag is changed under the index task monitor; the finally block below turns it
        // back off even when selection or a merge throws.
        synchronized (getIndex().getTaskMonitor()) {
            getTaskStats().setSecondPhase(true);
        }

        try {
            // If selection throws, merges stays null and recordMergeResults handles the null case.
            merges = selectMergeCandidates();

            if (merges.isEmpty()) {
                LOGGER.debug("No entries are eligible for merging {}", getTaskType());
                return;
            }

            // Counts source entries rather than merges, so two merges of 3 and 4 entries give 7.
            int totalSize = 0;
            for (IndexMerger m : merges) {
                totalSize += m.getEntries().size();
            }
            getTaskStats().setStat(TaskStat.MERGE_TOTAL_ENTRIES_NUMBER, totalSize);
            for (int i = 0; i < merges.size(); ++i) {
                IndexMerger merge = merges.get(i);
                try {
                    // Progress carries a 1-based position, so the second of three merges is
                    // reported as 2 of 3.
                    stateListeners.dispatch(new MergeTaskProgressEventArgs(PROGRESSING, getLibraryPath(), getIndex().getName(),
                                                                           getTaskType() == TaskTypeInternal.FINAL_MERGE, (i + 1),
                                                                           merges.size()));
                    merge.merge(getTaskStats());
                } catch (IOException e) {
                    LOGGER.error("failed merge: {}", merge);
                    // An IOException from one merger stops the remaining merges; results of the
                    // merges already done are still recorded in the finally block.
                    throw new MinetraException(MinetraException.IO_ERROR, e, "Failed to merge lucene indexes");
                }
            }
        } finally {
            // Runs even on the early return for an empty list, which releases locks and
            // unregisters this transaction's merges.
            recordMergeResults(merges);
            synchronized (getIndex().getTaskMonitor()) {
                getTaskStats().setSecondPhase(false);
            }
        }
    }

    private boolean isInBlackout() {
        // The setting is "start-end" in hours of the day, and "0" turns the check off.
        String blackout = getSession().getServer().getLuceneSettings().getFinalMergingBlackout();

        if (!"0".equals(blackout)) {
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            String[] hours = blackout.split("-");

            // Both bounds are inclusive. "1-5" blocks hours 1 through 5, while "22-3" wraps past
            // midnight and blocks 22, 23 and 0 through 3. Equal bounds match neither branch, so
            // they block no hour.
            if (Integer.valueOf(hours[0]) < Integer.valueOf(hours[1]) && hour >= Integer.valueOf(hours[0])
                && hour <= Integer.valueOf(hours[1])
                || Integer.valueOf(hours[0]) > Integer.valueOf(hours[1])
                && (hour >= Integer.valueOf(hours[0]) || hour <= Integer.valueOf(hours[1]))) {
                LOGGER.debug("current time is {} within merging blackout period [{},{}]", hour, hours[0], hours[1]);
                return true;
            }
        }
        return false;
    }

    /**
     * select merge targets and register them with the index
     *
     * @return list of merge targets
     */
    List<IndexMerger> selectMergeCandidates() {
        List<IndexMerger> merges = Lists.newArrayList();
        try {
            // Released in the finally block, so a selector failure does not leave the index
            // locked.
            getIndex().acquireWriteLocks(this);

            // Only entries that listNotMergedBefore returns for this index's oldest undo LSN
            // become candidates.
            long indexOldestUndoLSN = getSession().getServer().getOldestUndoLSNForSet(getIndex().getIndexId());
            List<LuceneIndexEntry> notMergedSubIndexes = getIndex().getIndexContext().getIndexInfoRecord(getSession())
                .listNotMergedBefore(indexOldestUndoLSN);

            // Bump reference counts
            SubIndexRegistry rtInfo = getExecutor();
            // Every listed entry gets a reference, not only the ones the selector later picks.
            for (LuceneIndexEntry entry : notMergedSubIndexes) {
                rtInfo.incRefCount(entry.getEntryName());
            }

            // The selector therefore sees candidates ordered from lowest to highest max LSN.
            Collections.sort(notMergedSubIndexes, entryMaxLsnComparator);

            selector.selectMerges(getIndex(), notMergedSubIndexes, merges, this);

            for (IndexMerger merge : merges) {
                // Registering each merge with the index makes it visible through getMerges, where
                // unregisterOwnMerges later finds it by transaction id.
                getIndex().addMerge(merge);
            }

            return merges;
        } finally {
            getIndex().releaseWriteLocks();
        }
    }

    /**
     * this method finalizes the merge. merged subindexes are marked as merged in the info record
     * and each new merge target is added to it
     *
     * @param merges the selected merges, may be null
     */
    private void recordMergeResults(List<IndexMerger> merges) {
        try {
            // The permit and the write locks are taken before the null check, so the finally block
            // has something to release even when merges is null.
            getIndex().getManager().acquirePermit(this);
            getIndex().acquireWriteLocks(this);

            if (merges == null)
                return;

            ExternalIndexInfoRecord infoRecord = getIndex().getIndexContext().getIndexInfoRecord(getSession());
            for (IndexMerger merge : merges) {
                List<LuceneIndexEntry> mergedEntries = merge.getEntries();
                SegmentBasedLuceneIndexEntry mergeTarget = merge.getMergeTarget();
                // Only completed merges are written to the info record; incomplete ones are just
                // unregistered in the finally block.
                if (merge.isMerged()) {
                    assert(mergeTarget.getMinLSN() != 0L || mergeTarget.isFinalIndex()) : "min lsn should never be 0 for non final index";
                    assert(mergeTarget.getMergeState() == LuceneIndexEntry.MergeState.NONE);
                    mergeTarget.setLastMergeTime(System.currentTimeMillis());
                    // Sources are marked merged before the target is added, both within the same
                    // lock scope.
                    infoRecord.markMerged(mergedEntries);
                    infoRecord.addEntry(mergeTarget);

                    String mergeTargetName = mergeTarget.getEntryName();
                    SubIndexRegistry subIndexesInfo = getExecutor();
                    subIndexesInfo.addSubIndex(mergeTargetName);
                    subIndexesInfo.setLastModified(mergeTargetName, System.currentTimeMillis());
                    // The target's max segment count is derived from its sources; see
                    // sumMergedCounts.
                    int msc = sumMergedCounts(mergedEntries);
                    subIndexesInfo.setMaxSegmentCount(mergeTargetName, msc);

                    mergedSubIndexNames.add(mergeTargetName);
                    logMergedEntries(mergedEntries, mergeTargetName);

                    // With several merges, this stat ends up holding the segment id of the last
                    // recorded target.
                    getTaskStats().setStat(TaskStat.MERGE_NEW_SUBINDEX_SEGMENT_ID, mergeTarget.getSegment(getSession()).getId());

                    LOGGER.debug("added merge target to the index record: {}", mergeTarget);
                    // Clean merges can be configured to refresh the cached blacklist bits of every
                    // still-unmerged entry after each recorded target.
                    if (getTaskType() == TaskTypeInternal.CLEAN_MERGE
                        && getServer().getLuceneSettings().isRefreshBlacklistCacheDuringMerge()) {
                        refreshCaches();
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.error("failed merge: {}", e);
            throw new MinetraException(MinetraException.IO_ERROR, e, "failed to merge lucene indexes");
        } finally {
            // Removes every index merge owned by this transaction, including any that did not
            // complete.
            unregisterOwnMerges();
            getIndex().releaseRegularWriteLock();
            getIndex().getManager().releasePermit();
        }
    }

    private void refreshCaches() throws IOException {
        // Walks all entries that are still unmerged, not only the sources or targets of this run.
        for (LuceneIndexEntry entry : getIndex().getIndexContext().getIndexInfoRecord(getSession()).iterateNotMerged()) {
            refreshEntryCache(entry);
        }
    }

    @SuppressWarnings("unchecked")
    private void refreshEntryCache(LuceneIndexEntry entry) throws IOException {
        String entryName = entry.getEntryName();
        boolean isConcurrent = getIndex().getIndexContext().getConfiguration(getSession()).isConcurrent();

        BitSet entryCachedBitSet = null;
        long entryCachedLsn;

        Pair<BitSet, Long> cache = getIndex().getEntryRegistry().getBitSetCache().get(entry.getEntryName());
        if (cache == null) {
            entryCachedLsn = entry.getMaxLSN();
        } else {
            entryCachedLsn = cache.second;
            entryCachedBitSet = cache.first;
        }

        long safeMaxLSN = getIndex().getOldestUndoLsn(getSession(), isConcurrent);
        if (safeMaxLSN <= entryCachedLsn) {
            return;
        }

        NodeCursor blackListsNodes = getIndex().getIndexContext().getBlackLists(getSession()).nodesBetween(entryCachedLsn, safeMaxLSN);

        IndexReader ir = entry.openReader(getSession(), getIndex());
        Pair<BitSet, Pair<Long, BitSet>> pair = FilteredCompositeReader.computeBlackListBits(ir,
                                                                            blackListsNodes,
                                                                            safeMaxLSN,
                                                                            0L,
                                                                            entryName);
        long newSafeLSN = pair.second.first;
        BitSet newSafeDeltaBs = pair.second.second;

        if (newSafeLSN > entryCachedLsn) {
            BitSet newBs = FilteredCompositeReader.unionBitSets(entryCachedBitSet, newSafeDeltaBs);
            Pair<BitSet, Long> newCache = Pair.of(newBs, newSafeLSN);
            getIndex().putCache(entry.getEntryName(), newCache);
        }
    }

    private void unregisterOwnMerges() {
        // Matching merges are collected first and removed afterwards, so nothing is removed while
        // getMerges() is being iterated.
        List<IndexMerger> unregisterMerges = Lists.newArrayList();
        for (IndexMerger merge : getIndex().getMerges()) {
            if (merge.getTransactionId() == getSession().getTransactionId()) {
                unregisterMerges.add(merge);
            }
        }
        for (IndexMerger merge : unregisterMerges) {
            getIndex().removeMerge(merge);
        }
    }

    @Override
    void checkNoDeletedSegments(Collection<String> deletedSegmIds) {
        // The deleted segment ids are ignored; instead, every merge target recorded in this run
        // gets the server's next LSN as its max LSN in the registry.
        long nextLsn = getSession().getServer().getNextLSN();
        for (String subIndexName : mergedSubIndexNames) {
            getExecutor().setMaxLsn(subIndexName, nextLsn);
        }
    }

    private void prepareTempDir(TransactionSession session) {
        TaskTypeInternal type = getTaskType();
        boolean finalMerge = type == TaskTypeInternal.FINAL_MERGE;

        ExternalIndexDescriptor liCtx = getIndex().getIndexContext();
        // The prefix differs between final and other merges, so only directories of this merge
        // kind are removed.
        String prefix = LuceneIndexEntry.buildDirectoryPrefix(getServer(), liCtx, finalMerge);

        String tmpDir = IndexMerger.getTmpMergePath((Session)session, liCtx);
        // Removes directories under the temp merge path whose names start with that prefix.
        getServer().cleanPrefixedDirs(tmpDir, prefix);
    }

    @Override
    void initSession(boolean needJoin) {
        // Every session init, including the reopen in ensureIndexOpen, is followed by the temp
        // directory cleanup.
        super.initSession(needJoin);
        prepareTempDir(getSession());
    }

    @Override
    Collection<String> takeLuceneDeleteSegments() {
        try {
            // Only final merges actually take the lock here; for other types acquireWriteLock does
            // nothing, but releaseWriteLock is still called.
            acquireWriteLock(this);
            return super.takeLuceneDeleteSegments();
        } finally {
            releaseWriteLock();
        }
    }

    public void acquireWriteLock(AsyncLuceneTask task) {
        // The lock is taken only for FINAL_MERGE and is skipped when the current thread already
        // holds it, so repeated calls on one thread take it once.
        if (getTaskType() == TaskTypeInternal.FINAL_MERGE && !writeLock.writeLock().isHeldByCurrentThread()) {
            getIndex().lockForTask(writeLock.writeLock(), task);
        }
    }

    public void releaseWriteLock() {
        getIndex().releaseWriteLock(writeLock);
    }

    @Override
    void rollbackSession(boolean success) {
        try {
            // Any Throwable from the superclass rollback is logged and rethrown as INTERNAL_ERROR.
            super.rollbackSession(success);
        } catch (Throwable e) {
            LOGGER.error("cleanup session failed");
            throw new MinetraException(MinetraException.INTERNAL_ERROR, e,
                                     "Failed to clean up session for " + getInitiationType() + " merge task of index" + getIndex().getLIName());
        } finally {
            // Runs whether or not the rollback failed, so the next run starts with no recorded
            // target names and no manual locks.
            mergedSubIndexNames.clear();
            getIndex().releaseManualLocks();

            if (getTaskType() == TaskTypeInternal.FINAL_MERGE) {
                // The pending cleanup schedule is always cleared under the commit monitor, but it
                // becomes the active segment only when success is true and a schedule was set.
                synchronized (getIndex().getCommitMonitor()) {
                    String newActiveSegment = getIndex().getCleanupSchedule();
                    getIndex().setCleanupSchedule(null);
                    if (success && newActiveSegment != null) {
                        getIndex().setActiveSegment(newActiveSegment);
                    }
                }
            }
        }
    }

    boolean isPeriodic() {
        // Merge tasks repeat by default; one-off subclasses return false.
        return true;
    }

    public void addListener(MinetraEventListener<MinetraMergeTaskStateChangedEventArgs> listener) {
        stateListeners.addListener(listener);
    }

    public void removeListener(MinetraEventListener<MinetraMergeTaskStateChangedEventArgs> listener) {
        stateListeners.removeListener(listener);
    }

    public void setSelector(MergeSelector selector) {
        this.selector = selector;
    }

    public MergeSelector getSelector() {
        return selector;
    }

    private int sumMergedCounts(List<LuceneIndexEntry> mergedEntries) {
        // Starts at 1 and adds each source's max segment count, so sources with counts 2 and 3
        // give a target count of 6.
        int msc = 1;
        SubIndexRegistry rtInfo = getExecutor();
        for (LuceneIndexEntry entry : mergedEntries) {
            msc += rtInfo.getMaxSegmentCount(entry.getEntryName());
        }
        return msc;
    }

    private void logMergedEntries(List<LuceneIndexEntry> mergedEntries, String mergeTargetName) {
        for (LuceneIndexEntry entry : mergedEntries) {
            // Lines go to the status holder only when one is present; nothing is logged otherwise.
            if (getStatusHolder() != null) {
                getStatusHolder().println("index entry : " + entry.getEntryName() + " has been merged into entry: " + mergeTargetName);
            }
        }
    }

    private void resetTimings() {
        // Clears the report fields so that a final merge does not reuse the outcome of a previous
        // run.
        triggerTime = 0L;
        startTime = 0L;
        finishTime = 0L;
        canceledForBlackout = false;
        interrupted = false;
    }

    private String getLibraryPath() {
        // Root segment ids have '#' turned into '/', so "a#b" becomes "a/b"; without a root
        // segment id the database name is used.
        String path = getIndex().getRootSegmentId();
        if (path == null) {
            path = getIndex().getDatabaseName();
        } else {
            path = path.replace('#', '/');
        }
        return path;
    }

    private String buildMergeReport(boolean exception) {
        String path = getLibraryPath();
        // Builds comma-separated key=value pairs. For the status, interruption wins over a
        // failure, a failure wins over a blackout cancellation, and otherwise the run counts as a
        // success.
        StringBuilder sb = new StringBuilder();
        sb.append("IndexName=").append(getIndex().getLIName());
        sb.append(",").append("IndexSize=").append(getTaskStats().getStat(TaskStat.MERGE_MERGED_ENTRIES_STORAGE_SIZE));
        sb.append(",").append("Path=").append(path);
        sb.append(",").append("TriggerTime=").append(triggerTime);
        // After a blackout cancellation startTime is still 0, so the report shows identical start
        // and finish times.
        if (startTime == 0L) {
            startTime = finishTime;
        }
        sb.append(",").append("StartTime=").append(startTime);
        sb.append(",").append("FinishTime=").append(finishTime);
        sb.append(",").append("TriggerType=").append(getInitiationType());

        String status = "Succeeded";
        String summary;
        if (interrupted) {
            status = "Interrupted";
            summary = "Final merge for index " + getIndex().getLIName() + " was interrupted.";
        } else if (exception) {
            status = "Failed";
            summary = "Final merge for index " + getIndex().getLIName() + " failed for internal exception.";
        } else if (canceledForBlackout) {
            status = "Canceled for blackout";
            summary = "Final merge for index " + getIndex().getLIName() + " was canceled for blackout.";
        } else {
            String entryNum = getTaskStats().getStat(TaskStat.MERGE_TOTAL_ENTRIES_NUMBER);
            // A total of "0" means the selector picked no entries; otherwise the summary names the
            // segment of the last recorded target.
            if ("0".equals(entryNum)) {
                summary = "No entry was selected to merge.";
            } else {
                String targetSegmentId = getTaskStats().getStat(TaskStat.MERGE_NEW_SUBINDEX_SEGMENT_ID);
                assert (targetSegmentId != null);
                summary = entryNum + " entries were merged into segment " + targetSegmentId;
            }
        }
        sb.append(",").append("Status=").append(status);
        sb.append(",").append("Summary=").append(summary);
        return sb.toString();
    }

}
