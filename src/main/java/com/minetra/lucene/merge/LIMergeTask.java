/*
 * Runs one merge pass over an external Lucene index's not-yet-merged entries; the selector decides
 * whether it is a clean merge or a final merge and which Merge groups to build. runTaskTransaction
 * wraps the base-class transaction with state-change events. executeTaskActivity skips final
 * merges that were not started manually while inside the configured blackout hours, and otherwise
 * reaches merge, through acquireLocksAndMerge for final merges. merge selects and registers the
 * merges under the index locks, runs each one, and then updateMergedEntries records the targets
 * and unregisters this transaction's merges. postProcess reads the target names collected during
 * the run, and cleanupSession clears them.
 */
package com.minetra.lucene.merge;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.error.MinetraException;
import com.minetra.events.MinetraEventHandler;
import com.minetra.events.MinetraEventListener;
import com.minetra.events.MinetraMergeTaskStateChangedEventArgs;
import com.minetra.events.MinetraProgressingMergeTaskEventArgs;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.kernel.LocalServer;
import com.minetra.kernel.TransactionSession;
import com.minetra.lucene.FileChannelLock;
import com.minetra.lucene.LuceneExternalIndexManager;
import com.minetra.lucene.executor.LIRuntimeInfo;
import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.executor.LuceneIndexEntry;
import com.minetra.lucene.executor.LuceneSegmentIndexEntry;
import com.minetra.lucene.executor.MinetraIDFilteredIndexReader;
import com.minetra.lucene.store.ExternalIndexBlackLists;
import com.minetra.lucene.store.ExternalIndexInfoRecord;
import com.minetra.util.ReportPrinter;
import com.minetra.util.Pair;

import java.io.IOException;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Index Merge Task Handler.
 */
public class LIMergeTask extends LITask {

    /**
     * Wall-clock millis set at the start of each final-merge run in runTaskTransaction and
     * reported as TriggerTime; zeroed by clearFinalMergeInfo.
     */
    private long finalMergeTriggerTime;

    /**
     * Set only after the merge locks are held, so the gap from the trigger time includes any lock
     * wait; stays 0 when no merge starts, and buildFinalMergeResultMessage then falls back to the
     * finish time.
     */
    private long finalMergeStartTime;

    /**
     * Set in runTaskTransaction's finally block for final merges, so it is recorded on success,
     * failure and interruption alike.
     */
    private long finalMergeFinishTime;

    /**
     * Set when executeTaskActivity skips a scheduled final merge for blackout, so the result
     * message reports "Canceled for blackout".
     */
    private boolean finalMergeInBlackout;

    /**
     * Set when a final merge ends with the MinetraException code 8011; it takes precedence over
     * every other status in the result message.
     */
    private boolean finalMergeIsInterrupted;

    /**
     * Supplies both the task type returned by getType and the choice of which entries are grouped
     * into each Merge; it can be replaced through setIndexMergeSelector.
     */
    private LIMergeSelectorIf indexMergeSelector;

    /**
     * Listeners get STARTED, PROGRESSING, INTERRUPTED and FINISHED events; schedule and trigger
     * register the server's listener here.
     */
    private final MinetraEventHandler<MinetraMergeTaskStateChangedEventArgs> mergeTaskStateChangedEventHandler = new MinetraEventHandler<MinetraMergeTaskStateChangedEventArgs>();

    /**
     * Names of merge targets recorded by updateMergedEntries; postProcess sets their post-commit
     * LSN, and cleanupSession empties the list.
     */
    private final List<String> mergeTargetSubIndexes = Lists.newArrayList();

    /**
     * Write lock held around commitTransaction for final merges only; see
     * lockExclusiveFinalMergeCommit.
     */
    private final ReentrantReadWriteLock finalMergeBackupLock = new ReentrantReadWriteLock();

    /**
     * Session-less variant built from a LocalServer; the other two constructors take an explicit
     * session and an optional report printer, which is null for the second.
     */
    public LIMergeTask(LuceneExternalIndex index, LIMergeSelectorIf selector, LocalServer localServer) {
        super(index, localServer, LITaskStats.newMergeTaskStats());
        indexMergeSelector = selector;
    }

    public LIMergeTask(LuceneExternalIndex index, TransactionSession session, LIMergeSelectorIf selector) {
        super(index, session, LITaskStats.newMergeTaskStats(), null);
        indexMergeSelector = selector;
    }

    public LIMergeTask(LuceneExternalIndex index, TransactionSession session, LIMergeSelectorIf selector,
                       ReportPrinter pw) {
        super(index, session, LITaskStats.newMergeTaskStats(), pw);
        indexMergeSelector = selector;
    }

    @Override
    public final TaskTypeInternal getType() {
        // Delegated to the selector, so replacing the selector can change the type and, with it,
        // the interval, the locking and the event flags.
        return indexMergeSelector.getMergeType();
    }

    @Override
    long getDefaultInterval() {
        // Any type other than CLEAN_MERGE falls back to the final-merging interval.
        TaskTypeInternal type = getType();
        if (type == TaskTypeInternal.CLEAN_MERGE) {
            return getServer().getLuceneProperties().getCleanMergeInterval();
        }
        return getServer().getLuceneProperties().getFinalMergingInterval();

    }

    @Override
    public long getDefaultDelay() {
        TaskTypeInternal type = getType();

        if (type == TaskTypeInternal.CLEAN_MERGE) {
            // Clean merges start after a random fraction of one interval, for example anywhere in
            // [0, 600000) ms for a 600000 ms interval; final merges wait one full interval.
            return (long) (getDefaultInterval() * Math.random());
        }
        return getDefaultInterval();
    }

    @Override
    public ScheduledFuture<?> schedule(ScheduledExecutorService executor) {
        ScheduledFuture<?> future = super.schedule(executor);
        // The listener is attached only when the base class actually scheduled the task, that is,
        // when it returned a non-null future.
        if (future != null) {
            // register merge task state change listener
            registerMergeTaskStateChangeListener(getServer().getMergeTaskStateChangeListener());
        }
        return future;
    }

    @Override
    public ScheduledFuture<?> trigger(ScheduledExecutorService executor) {
        // Unlike schedule, the listener is registered before triggering, so the STARTED event of
        // this run is not missed.
        registerMergeTaskStateChangeListener(getServer().getMergeTaskStateChangeListener());
        return super.trigger(executor);
    }

    /**
     * Orders entries by ascending min LSN. It compares the values rather than subtracting them, so
     * large LSN gaps cannot overflow an int; ties return 0 and keep their record order under
     * Collections.sort.
     */
    public static final Comparator<LuceneIndexEntry> ENTRY_COMPARATOR = new Comparator<LuceneIndexEntry>() {
        @Override
        public int compare(LuceneIndexEntry o1, LuceneIndexEntry o2) {

            if (o1.getMinLSN() > o2.getMinLSN()) {
                return 1;
            } else if (o1.getMinLSN() < o2.getMinLSN()) {
                return -1;
            }
            return 0;
        }
    };

    @Override
    protected void preProcess(){

    }

    /**
     * Acts only for FINAL_MERGE. It takes the manager-wide merge write lock with an interruption
     * check, then runs merge. When the parallel cross-node final merge property is false, the
     * manager's file-channel lock is also held around merge so that only one holder of that file
     * runs a final merge at a time. Both locks are released in finally blocks even if merge
     * throws.
     */
    private void acquireLocksAndMerge() {
        // check if we are doing FINAL merging and we are in blackout period
        // if so, we can skip the scheduled final merging job
        if (getType() == TaskTypeInternal.FINAL_MERGE) {
            // Manual runs ignore the blackout window; this repeats the check in
            // executeTaskActivity but does not set finalMergeInBlackout.
            if (getInitiationType() != MinetraMultiPathIndexTaskStatsIf.InitiationType.MANUAL) {
                if (isDuringFinalMergeBlackout()) {
                    return;
                }
            }
            LOGGER.debug("[" + getInitiationType() + "] Ready to start final merge {}", Thread.currentThread().getName());
            if (getPrintWriter() != null) {
                getPrintWriter().println("Ready to start final merge");
            }
            LuceneExternalIndexManager allIndexesManager = getIndex().getExternalIndexManager();
            ReentrantReadWriteLock mergeLock = allIndexesManager.getMergeLock();
            try {
                getIndex().lockWithInterruptionCheck(mergeLock.writeLock(), this);
                if (!getSession().getServer().getLuceneProperties().getParallelExecutionFinalMergeCrossNodes()) {
                    FileChannelLock mergeFileLock = allIndexesManager.getMergeFileLock();
                    try {
                        LuceneExternalIndexManager.doLock(mergeFileLock, this);
                        LOGGER.debug("[" + getInitiationType() + "] Started final merge {}", Thread.currentThread().getName());
                        // Recorded after both locks are held, so StartTime in the result message
                        // excludes lock wait.
                        finalMergeStartTime = System.currentTimeMillis();
                        merge();
                    } finally {
                        LuceneExternalIndexManager.doUnlock(mergeFileLock);
                    }
                }
                else {
                    LOGGER.debug("[" + getInitiationType() + "] Started final merge {}", Thread.currentThread().getName());
                    finalMergeStartTime = System.currentTimeMillis();
                    merge();
                }
            } finally {
                // Released via writeUnlockIfLocked because lockWithInterruptionCheck may have
                // thrown before the lock was taken.
                getIndex().writeUnlockIfLocked(mergeLock);
                LOGGER.debug("[" + getInitiationType() + "] Finished final merge {}", Thread.currentThread().getName());
                if (getPrintWriter() != null) {
                    getPrintWriter().println("Finished executing final merge");
                }
            }
        }
    }

    @Override
    public void executeTaskActivity() {
        if (getType() == TaskTypeInternal.FINAL_MERGE) {
            // check if we are doing FINAL merging and we are in blackout period
            // if so, we can skip the scheduled final merging job
            if (getInitiationType() != MinetraMultiPathIndexTaskStatsIf.InitiationType.MANUAL) {
                if (isDuringFinalMergeBlackout()) {
                    // Recording the skip lets the FINISHED event report the blackout cancellation
                    // rather than a plain success.
                    finalMergeInBlackout = true;
                    return;
                }
            }
            acquireLocksAndMerge();
        } else {
            // Clean merges take no manager-wide merge lock or file lock here and go straight to
            // merge.
            merge();
        }
    }

    private void startTransactionIfNecessary() {
        // merge may run inside a transaction already opened by the caller; a new one is begun only
        // when the session has none.
        if (!getSession().isOpen()) {
            beginTransaction(true);
        }
    }

    @Override
    public void runTaskTransaction() {
        boolean exceptionOccur = false;
        if (getType() == TaskTypeInternal.FINAL_MERGE) {
            // Final-merge bookkeeping is reset before the STARTED event so that the result message
            // describes only this run.
            clearFinalMergeInfo();
            finalMergeTriggerTime = System.currentTimeMillis();
        }
        mergeTaskStateChangedEventHandler.notifyListeners(new MinetraMergeTaskStateChangedEventArgs(MinetraMergeTaskStateChangedEventArgs.MergeTaskState.STARTED, getLibraryPath(), getIndex().getName(), getType() == TaskTypeInternal.FINAL_MERGE));
        try {
            // Exceptions are not rethrown; they only change the events sent and the result
            // message.
            super.runTaskTransaction();
        } catch (Exception e) {
            mergeTaskStateChangedEventHandler.notifyListeners(new MinetraMergeTaskStateChangedEventArgs(MinetraMergeTaskStateChangedEventArgs.MergeTaskState.INTERRUPTED, getLibraryPath(), getIndex().getName(), getType() == TaskTypeInternal.FINAL_MERGE));
            // Code 8011 is not logged as an error, and for a final merge it marks the run as
            // interrupted instead of failed.
            if (e instanceof MinetraException && ((MinetraException) e).getErrorCode() == 8011) {
                if (getType() == TaskTypeInternal.FINAL_MERGE) {
                    finalMergeIsInterrupted = true;
                }
            } else {
                exceptionOccur = true;
                LOGGER.error("merge failed", e);
            }
        } finally {
            // A FINISHED event is always sent, including after an exception; only final merges
            // carry the result message.
            if (getType() == TaskTypeInternal.FINAL_MERGE) {
                finalMergeFinishTime = System.currentTimeMillis();
                mergeTaskStateChangedEventHandler.notifyListeners(new MinetraMergeTaskStateChangedEventArgs(MinetraMergeTaskStateChangedEventArgs.MergeTaskState.FINISHED, getLibraryPath(), getIndex().getName(), true, buildFinalMergeResultMessage(exceptionOccur)));
            } else {
                mergeTaskStateChangedEventHandler.notifyListeners(new MinetraMergeTaskStateChangedEventArgs(MinetraMergeTaskStateChangedEventArgs.MergeTaskState.FINISHED, getLibraryPath(), getIndex().getName(), false));
            }
        }
    }

    @Override
    public void interrupt(boolean killAllTasks) {
        super.interrupt(killAllTasks);
        // Listeners are told of the interruption after the base class has handled it.
        mergeTaskStateChangedEventHandler.notifyListeners(new MinetraMergeTaskStateChangedEventArgs(MinetraMergeTaskStateChangedEventArgs.MergeTaskState.INTERRUPTED, getLibraryPath(), getIndex().getName(), getType() == TaskTypeInternal.FINAL_MERGE));
    }

    /**
     * Selects the entries to merge, merges them and records the results.
     */
    protected void merge() {
        // try to begin a new transaction if there is no transaction
        // running atm.
        startTransactionIfNecessary();

        // Stays null if selection throws, and updateMergedEntries then only releases locks and
        // unregisters merges.
        List<Merge> merges = null;

        synchronized (getIndex().getStatusMonitor()) {
            // The second-phase flag is changed under the index status monitor, which is the same
            // monitor used when it is cleared in the finally block.
            getStats().setSecondPhase(true);
        }
        try {
            merges = selectAndSetEntriesForMerge();
            if (merges.isEmpty()) {
                LOGGER.debug("No entries are eligible for merging {}", getType());
                // Returning here still runs the finally block, so locks are cycled and any merges
                // registered by this transaction are removed.
                return;
            }
            // set the # of entries to be merged
            int totalSize = 0;
            // Total entries across all merges, for example 3 merges of 4, 2 and 5 entries give 11,
            // which later drives the final-merge summary.
            for (Merge m : merges) {
                totalSize += m.getIndexEntryList().size();
            }
            getStats().setStat(MinetraMultiPathIndexTaskStatsIf.TaskStat.MERGE_TOTAL_ENTRIES_NUMBER, totalSize);
            for(int i = 0; i < merges.size(); i++) {
                Merge merge = merges.get(i);
                try {
                    // Progress is 1-based: with 3 merges the events report 1/3, 2/3 and 3/3 before
                    // each merge runs.
                    mergeTaskStateChangedEventHandler.notifyListeners(new MinetraProgressingMergeTaskEventArgs(MinetraMergeTaskStateChangedEventArgs.MergeTaskState.PROGRESSING, getLibraryPath(), getIndex().getName(), getType() == TaskTypeInternal.FINAL_MERGE, i + 1, merges.size()));
                    merge.merge(getStats());
                } catch (IOException e) {
                    LOGGER.error("failed merge: {}", merge);
                    // The first IOException aborts the remaining merges; the finally block still
                    // records the merges that completed.
                    throw new MinetraException(2006, e, "Failed to merge lucene indexes");
                }
            }
        } finally {
            // merge result update and cleanup... update merge status
            updateMergedEntries(merges);
            synchronized (getIndex().getStatusMonitor()) {
                getStats().setSecondPhase(false);
            }
        }
    }

    /**
     * The blackout is either "0", which turns it off, or "start-end" in whole hours of the local
     * clock, with both ends inclusive. For "9-17", 17:xx is inside and 18:xx is outside; for a
     * wrapping range such as "22-6", 23:xx and 06:xx are inside and 07:xx is outside. When the
     * start equals the end, neither condition holds, so the method returns false.
     */
    private boolean isDuringFinalMergeBlackout() {
        String blackout = getSession().getServer().getLuceneProperties().getFinalMergingBlackout();
        if (!"0".equals(blackout)) {
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            String[] hours = blackout.split("-");
            if ((Integer.valueOf(hours[0]) < Integer.valueOf(hours[1]) && hour >= Integer.valueOf(hours[0]) && hour <= Integer.valueOf(hours[1]))
                    || (Integer.valueOf(hours[0]) > Integer.valueOf(hours[1]) && (hour >= Integer.valueOf(hours[0]) || hour <= Integer.valueOf(hours[1])))) {
                LOGGER.debug("current time is {} within merging blackout period [{},{}]", new Object[]{hour, hours[0], hours[1]});
                return true;
            }
        }
        return false;
    }

    /**
     * @return a List of {@link Merge} objects for merging
     */
    List<Merge> selectAndSetEntriesForMerge() {
        List<Merge> merges = Lists.newArrayList();
        try {
            getIndex().writeLockBoth(this);

            List<LuceneIndexEntry> notMergedSubIndexes = getIndex().getLIContext().getExternalIndexInfoRecord(getSession()).getAllNotMergedEntries();

            // increment the merge visit time of the current batch of sub-indexes to be merged.
            LIRuntimeInfo rtInfo = getSubIndexesInfo();
            for (LuceneIndexEntry entry : notMergedSubIndexes) {
                rtInfo.incMergeVisitTime(entry.getEntryName());
            }

            // sort the entries to be merged in ascending order of min LSN.
            Collections.sort(notMergedSubIndexes, ENTRY_COMPARATOR);
            indexMergeSelector.selectMerges(getIndex(), notMergedSubIndexes, merges, this);
            // register each selected merge with the index
            for (Merge merge : merges) {
                getIndex().registerMerge(merge);
            }
            return merges;
        } finally {
            getIndex().writeUnlockBoth();
        }
    }

    /**
     * Records the completed merges in the index info record,
     * then unregisters the {@link Merge}s of this task.
     */
    private void updateMergedEntries(List<Merge> merges) {
        try {
            getIndex().getExternalIndexManager().suspendDiskWritesEnter(this);
            getIndex().writeLockBoth(this);

            if (merges == null) {
                // A null list means selection failed; the finally block still releases the
                // disk-write suspension and the entries lock.
                return;
            }
            ExternalIndexInfoRecord infoRecord = getIndex().getLIContext().getExternalIndexInfoRecord(getSession());

            // update segments info
            for (Merge merge : merges) {
                List<LuceneIndexEntry> mergedEntries = merge.getIndexEntryList();

                LuceneSegmentIndexEntry mergeTarget = merge.getMergeTarget();
                if (merge.isMerged()) {
                    // mergeTarget's min lsn should never be 0 for non-final
                    // index.
                    assert mergeTarget.getMinLSN() == 0L ? mergeTarget.isFinalIndex() : true : "min lsn should never be 0 for non final index";
                    assert mergeTarget.getMergeState() == LuceneIndexEntry.MergeState.NONE;
                    mergeTarget.setLastMergeTime(System.currentTimeMillis());
                    // The sources are marked merged before the target is added, so the record
                    // never lists both the target and its sources as unmerged.
                    infoRecord.setAllEntriesMerged(mergedEntries);
                    infoRecord.add(mergeTarget);
                    // register the index as a sub index of this index.
                    String mergeTargetName = mergeTarget.getEntryName();
                    LIRuntimeInfo subIndexesInfo = getSubIndexesInfo();
                    subIndexesInfo.addSubIndex(mergeTargetName);
                    subIndexesInfo.setCommittingTime(mergeTargetName, System.currentTimeMillis());
                    // working out the number of source created by merge.
                    int msc = this.calculateMergedSourceCount(mergedEntries);
                    subIndexesInfo.setMergedSourceCount(mergeTargetName, msc);

                    // Collected so that postProcess can stamp the post-commit LSN on each new
                    // target once the transaction has committed.
                    mergeTargetSubIndexes.add(mergeTargetName);

                    printEntriesMerged(mergedEntries, mergeTargetName);

                    getStats().setStat(MinetraMultiPathIndexTaskStatsIf.TaskStat.MERGE_NEW_SUBINDEX_SEGMENT_ID, mergeTarget.getSubIndexSegment(getSession()).getId());
                    LOGGER.debug("added merge target to the index record: {}", mergeTarget);

                    // Only clean merges, and only when the property asks for it, rebuild the
                    // filtered bit sets of the entries that remain unmerged.
                    if (getType() == TaskTypeInternal.CLEAN_MERGE && getServer().getLuceneProperties().needCacheRefreshDuringMerge()) {
                        updateBitSetCacheForIndexEntries();
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.error("failed merge: {}", e);
            throw new MinetraException(2006, e, "failed to merge lucene indexes");
        } finally {
            unregisterAllTaskMerges();
            // Only the entries lock is released here; the other lock taken by writeLockBoth is
            // left for writeUnlockAddRemoveIfLocked in cleanupSession.
            getIndex().writeUnlockOnlyEntries();
            getIndex().getExternalIndexManager().suspendDiskWritesLeave();
        }
    }


    private void updateBitSetCacheForIndexEntries() throws IOException {
        // Iterates the record's current not-merged entries, which by now include the targets just
        // added.
        for (LuceneIndexEntry entry : getIndex().getLIContext().getExternalIndexInfoRecord(getSession()).getAllNotMergedEntries()) {
            updateBitSetCacheForEntry(entry);
        }
    }

    @SuppressWarnings("boxing")
    private void updateBitSetCacheForEntry(LuceneIndexEntry entry) throws IOException {
        long entryCachedLsn = 0;
        BitSet entryCachedBitSet = null;
        Pair<BitSet, Long> cache = getIndex().getSubIndexesRTInfo().getFilteredBitSetMap().get(entry.getEntryName());
        if (cache == null) {
            entryCachedLsn = entry.getMaxLSN();
        } else {
            entryCachedLsn = cache.second;
            entryCachedBitSet = cache.first;
        }

        Pair<BitSet, Long> newCache = MinetraIDFilteredIndexReader.initBitSet(entry.getIndexReader(getSession(), getIndex()), entryCachedBitSet, getNewLsnBlacklistMap(entryCachedLsn + 1), entry.getEntryName());
        if (newCache.second > entryCachedLsn) {
            getIndex().putBitSetCacheByEntryName(entry.getEntryName(), newCache);
        }
    }

    /**
     * read the black list nodes from the given LSN onwards, grouped by LSN
     */
    private Map<Long, List<Long>> getNewLsnBlacklistMap(long minLSN) {
        // get list of invisible nodes
        TransactionSession sessionToReadBL = this.getServer().createSession();
        sessionToReadBL.setSessionName("get invisible black nodes");
        long dbPage = getServer().getDatabasePageByDbName(getIndex().getDbName());
        Map<Long, List<Long>> newLsnBlackListMap = Maps.newHashMap();

        try {
            sessionToReadBL.setCurrentDatabaseAndUser(dbPage, 0, null);
            sessionToReadBL.setReadOnlyMode(true);
            sessionToReadBL.begin();
            ExternalIndexBlackLists.BlackListNodesFromIndex blackListsNodes = getIndex().getLIContext().getExternalIndexBlackLists(sessionToReadBL).tailBlackLists(minLSN);

            long lsn = blackListsNodes.getLsn();
            long nodeId = blackListsNodes.next();
            List<Long> blackNodeList = Lists.newArrayList();
             // read keys and values
            while (nodeId != 0) {
                blackNodeList.add(nodeId);

                nodeId = blackListsNodes.next();

                // as keys are sorted in ascending order, when the key changed means there is a new lsn .
                long newLsn = blackListsNodes.getLsn();
                if (newLsn != lsn) {
                    newLsnBlackListMap.put(lsn, blackNodeList);
                    blackNodeList = Lists.newArrayList();
                    lsn = newLsn;
                }
            }
            // Stores the last group if the loop ended without an LSN change flushing it.
            if (lsn != 0 && blackNodeList.size() > 0) {
                newLsnBlackListMap.put(lsn, blackNodeList);
            }
            sessionToReadBL.commit();
        } finally {
            try {
                // After a successful commit the session is closed; the rollback only runs when an
                // exception skipped the commit, and the session is terminated in every case.
                if (sessionToReadBL.isOpen()) {
                    sessionToReadBL.rollback();
                }
            } finally {
                sessionToReadBL.terminate();
            }
        }

        return newLsnBlackListMap;
    }

    /**
     * Unregister the merges registered by this task's transaction
     */
    private void unregisterAllTaskMerges() {
        List<Merge> unregisterMerges = Lists.newArrayList();
        for (Merge merge : getIndex().getRegisteredMerges()) {
            if (merge.getMergeTransactionId() == getSession().getTransactionId()) {
                unregisterMerges.add(merge);
            }
        }

        for (Merge merge : unregisterMerges) {
            getIndex().unregisterMerge(merge);
        }
    }

    @Override
    void postProcess(Collection<String> deletedSegmentIds) {
        // Only update Post Commit LSN after committing the transaction.
        long nextLsn = getSession().getServer().getNextLSN();
        for (String subIndexName : mergeTargetSubIndexes) {
            getSubIndexesInfo().setPostCommitLSN(subIndexName, nextLsn);
        }
    }

    @Override
    Collection<String> commitTransaction() {
        // final merge commits are serialized through the backup lock
        try {
            lockExclusiveFinalMergeCommit(this);
            return super.commitTransaction();
        } finally {
            unlockExclusiveFinalMergeCommit();
        }
    }

    /**
     * For final merge tasks, takes the write lock guarding the commit
     * unless the current thread already holds it.
     */
    public void lockExclusiveFinalMergeCommit(LITask task) {
        // protect the commit operation during final merging
        if (getType() == TaskTypeInternal.FINAL_MERGE) {
            if (!finalMergeBackupLock.writeLock().isHeldByCurrentThread()) {
                getIndex().lockWithInterruptionCheck(finalMergeBackupLock.writeLock(), task);
            }
        }
    }

    public void unlockExclusiveFinalMergeCommit() {
        getIndex().writeUnlockIfLocked(finalMergeBackupLock);
    }

    @Override
    void cleanupSession(boolean commitSuccess) {
        // Base cleanup runs first; afterwards the target list is emptied so that the next run
        // starts fresh.
        super.cleanupSession(commitSuccess);
        mergeTargetSubIndexes.clear();

        getIndex().writeUnlockAddRemoveIfLocked();

        String newActiveSegment = null;
        if (getType() == TaskTypeInternal.FINAL_MERGE) {
            // set new active segment
            synchronized (getIndex().getShrinkSegmentsLock()) {
                newActiveSegment = getIndex().getSegmentIdChosenForFinalMerging();
                getIndex().setSegmentIdChosenForFinalMerging(null);
                // update the index record with new segment
                if (commitSuccess && newActiveSegment != null) {
                    getIndex().setActiveSegmentId(newActiveSegment);
                }
            }
        }
    }

    boolean asyncTask() {
        return true;
    }

    public void registerMergeTaskStateChangeListener(MinetraEventListener<MinetraMergeTaskStateChangedEventArgs> listener) {
        mergeTaskStateChangedEventHandler.registerListener(listener);
    }

    public void unregisterMergeTaskStateChangeListener(MinetraEventListener<MinetraMergeTaskStateChangedEventArgs> listener) {
        mergeTaskStateChangedEventHandler.unregisterListener(listener);
    }

    public void setIndexMergeSelector(LIMergeSelectorIf selector) {
        indexMergeSelector = selector;
    }

    public LIMergeSelectorIf getIndexMergeSelector() {
        return indexMergeSelector;
    }

    /**
     * Counts the new target as 1 plus the stored counts of every source entry; for example,
     * sources with counts 1 and 3 give 5.
     */
    private int calculateMergedSourceCount(List<LuceneIndexEntry> mergedEntries) {
        // working out the number of source created by merge.
        int msc = 1; // the new merge target.
        LIRuntimeInfo rtInfo = getSubIndexesInfo();
        for (LuceneIndexEntry entry : mergedEntries) {
            msc += rtInfo.getMergedSourceCount(entry.getEntryName());
        }
        return msc;
    }

    private void printEntriesMerged(List<LuceneIndexEntry> mergedEntries, String mergeTargetName) {
        for (LuceneIndexEntry entry : mergedEntries) {
            if (getPrintWriter() != null) {
                getPrintWriter().println("index entry : " + entry.getEntryName() + " has been merged into entry: " + mergeTargetName);
            }
        }
    }

    private void clearFinalMergeInfo() {
        finalMergeTriggerTime = 0l;
        finalMergeStartTime = 0l;
        finalMergeFinishTime = 0l;
        finalMergeInBlackout = false;
        finalMergeIsInterrupted = false;
    }

    /**
     * Uses the root segment id with '#' turned into '/', for example "lib#docs" becomes
     * "lib/docs"; without a root segment, it uses the database name.
     */
    private String getLibraryPath() {
        String path = getIndex().getRootSegmentId();
        if (path == null) {
            path = getIndex().getDbName();
        } else {
            path = path.replace('#', '/');
        }
        return path;
    }

    /**
     * Builds a comma-separated key=value line. The status is chosen in the order Interrupted, then
     * Failed, then Canceled for blackout, then Succeeded. A missing start time is replaced by the
     * finish time, so a run that never started reports zero duration. On success, the summary uses
     * the total-entries stat: "0" yields the no-entry text, and any other value is reported
     * together with the new target's segment id.
     */
    private String buildFinalMergeResultMessage(boolean exception) {
        String path = this.getLibraryPath();
        StringBuilder sb = new StringBuilder();
        sb.append("IndexName=").append(getIndex().getIndexName());
        sb.append(",").append("IndexSize=").append(getStats().getStat(MinetraMultiPathIndexTaskStatsIf.TaskStat.MERGE_MERGED_ENTRIES_STORAGE_SIZE));
        sb.append(",").append("Path=").append(path);
        sb.append(",").append("TriggerTime=").append(finalMergeTriggerTime);
        if (finalMergeStartTime == 0) {
            finalMergeStartTime = finalMergeFinishTime;
        }
        sb.append(",").append("StartTime=").append(finalMergeStartTime);
        sb.append(",").append("FinishTime=").append(finalMergeFinishTime);
        sb.append(",").append("TriggerType=").append(getInitiationType());

        String status = "Succeeded";
        String summary = "";

        if (finalMergeIsInterrupted) {
            status = "Interrupted";
            summary = "Final merge for index " + getIndex().getIndexName() + " was interrupted.";
        } else if (exception) {
            status = "Failed";
            summary = "Final merge for index " + getIndex().getIndexName() + " failed for internal exception.";
        } else if (finalMergeInBlackout) {
            status = "Canceled for blackout";
            summary = "Final merge for index " + getIndex().getIndexName() + " was canceled for blackout.";
        } else {
            String entryNum = getStats().getStat(MinetraMultiPathIndexTaskStatsIf.TaskStat.MERGE_TOTAL_ENTRIES_NUMBER);
            if ("0".equals(entryNum)) {
                summary = "No entry was selected to merge.";
            } else {
                String targetSegmentId = getStats().getStat(MinetraMultiPathIndexTaskStatsIf.TaskStat.MERGE_NEW_SUBINDEX_SEGMENT_ID);
                assert targetSegmentId != null;
                summary = entryNum + " entries were merged into segment " + targetSegmentId;
            }
        }
        sb.append(",").append("Status=").append(status);
        sb.append(",").append("Summary=").append(summary);
        return sb.toString();
    }
}
