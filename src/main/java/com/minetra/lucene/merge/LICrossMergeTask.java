/*
 * Merges one Lucene external index (the source) into another (the destination) as a single task.
 * executeTaskActivity stops background tasks, makes a read-only source writable and optimizes the
 * destination. It then pairs final entries into new destination entries, merges the source's
 * non-final entries through a cross selector, hands over uncommitted data and merges the
 * compression mappings. Last, it replaces the destination's entry record. newDestFinalEntries
 * carries the first step's results to updateMergedEntries, so mergeFinalEntries must run first. A
 * finally block restores the source state and restarts tasks even when a step fails.
 */
package com.minetra.lucene.merge;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentState;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.index.interfaces.MinetraSubPathIf.SubPathOptions;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.kernel.Session.LoggingOptions;
import com.minetra.lucene.LIContext;
import com.minetra.lucene.LuceneIndexHelper;
import com.minetra.lucene.LuceneProperties;
import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.executor.LuceneIndexEntry;
import com.minetra.lucene.executor.LuceneIndexEntry.MergeState;
import com.minetra.lucene.executor.LuceneIndexEntry.SubIndexType;
import com.minetra.lucene.executor.LuceneSegmentIndexEntry;
import com.minetra.lucene.executor.MinetraReadWriteExternalIndexImpl;
import com.minetra.lucene.executor.MinetraTransactionalExternalIndexBasicImpl;
import com.minetra.lucene.store.ExternalIndexBlackLists;
import com.minetra.lucene.store.ExternalIndexInfoRecord;
import com.minetra.lucene.store.LICompressionMapping;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;

/**
 * Merges all entries of a source index into a destination index. The final
 * indexes are merged so that there is one final index in the destination
 * index for each final index in the source index.
 */
public class LICrossMergeTask extends LIMergeTask {

    /**
     * Transactional view of the destination; used for logging and as the receiver of mergeSubIndex
     * in mergeNotCommittedData.
     */
    private final MinetraReadWriteExternalIndexImpl destTransactionIndex;

    private final LuceneExternalIndex destLuceneIndex;

    private final MinetraTransactionalExternalIndexBasicImpl srcTransactionIndex;

    private final LuceneExternalIndex srcLuceneIndex;

    /**
     * Filled by mergeFinalEntries with one new entry per loop pass; these entries enter the
     * destination record only in updateMergedEntries.
     */
    private final List<LuceneIndexEntry> newDestFinalEntries = new ArrayList<LuceneIndexEntry>();

    private final LuceneProperties props;

    /**
     * Stays null until setSourceIndexStateForMerging reads it; revertBackSourceIndexState uses it
     * to decide whether the source goes back to READ_ONLY.
     */
    private SegmentState srcIndexOriginalState;

    /**
     * All entries from the srcIndex will be merged into the destIndex
     * 
     * @param destIndex
     * @param srcIndex
     * @param session
     */
    public LICrossMergeTask(MinetraReadWriteExternalIndexImpl destIndex, MinetraTransactionalExternalIndexBasicImpl srcIndex, TransactionSession session) {
        // The destination becomes the task's index, so getIndex() means the destination
        // throughout. The selector passed here is null and is replaced on the next line by one
        // built from the source index.
        super(destIndex.getExternalIndex(), session, null);

        setIndexMergeSelector(new LICrossMergeSelector(srcIndex.getExternalIndex()));
        this.destTransactionIndex = destIndex;
        this.destLuceneIndex = destIndex.getExternalIndex();
        this.srcTransactionIndex = srcIndex;
        this.srcLuceneIndex = srcIndex.getExternalIndex();
        // Properties for every IndexWriter that mergeFinalEntry creates.
        props = session.getServer().getLuceneProperties();
    }

    /**
     * @return 0
     */
    @Override
    long getDefaultInterval() {
        return 0;
    }

    @Override
    public void executeTaskActivity() {

        try {
            TransactionSession session = getSession();

            // Both sets of tasks are stopped before any entry list is read. The destination's
            // tasks are always stopped; the source's are stopped only if it is read-write.
            suspendMergingActivities();

            // Throws unless the source is READ_ONLY or READ_WRITE; a read-only source is switched
            // to read-write for the rest of the task.
            setSourceIndexStateForMerging();

            // The destination is optimized before mergeFinalEntries lists its final entries.
            destLuceneIndex.optimize(session);

            LOGGER.trace("start cross merge index from {} to {}", srcTransactionIndex, destTransactionIndex);

            mergeFinalEntries();

            // The merges are kept, not registered, so updateMergedEntries can add their targets
            // after the old entries are removed.
            List<Merge> nonFinalMerges = mergeNonFinalEntries();

            mergeNotCommittedData();

            LOGGER.trace("merge lucene index compression mapping entries after cross merging");

            mergeCompressionMappingEntries();

            LOGGER.trace("update lucene index record after cross merging");

            // Runs last, after mergeCompressionMappingEntries, which can throw a MinetraException
            // that is not caught here; in that case the record is left unchanged and the finally
            // block still runs.
            updateMergedEntries(nonFinalMerges);

        } catch (IOException e) {
            LOGGER.error("failed cross merge index from " + srcTransactionIndex + " to " + destTransactionIndex + " exce: ", e);
            // Any IOException from the steps above is wrapped in MinetraException 2006; the
            // finally block still restores the source and restarts tasks.
            throw new MinetraException(2006, e, "failed cross merge");
        } finally {
            // Restoring the state comes before resumeMergingActivities, which reads the source
            // segment state to decide whether to restart the source's tasks.
            revertBackSourceIndexState();
            resumeMergingActivities();
        }

    }

    /**
     * Both indexes must pass isMergeable, or MinetraException 2 is thrown before any mapping is
     * changed; only then are the source entries merged into the destination mapping.
     */
    private void mergeCompressionMappingEntries() {
        Session session = getSession();

        if (!isMergeable(srcLuceneIndex)) {
            throw new MinetraException(2, "Compression mapping for source index: " + srcLuceneIndex
                    + " is not mergeable");
        }

        LICompressionMapping destMapping = destLuceneIndex.getLIContext().getExternalIndexCompressMapping(session);

        if (!isMergeable(destLuceneIndex)) {
            throw new MinetraException(2, "Compression mapping for destination index: " + destLuceneIndex
                    + " is not mergeable");
        }

        LICompressionMapping srcMapping = srcLuceneIndex.getLIContext().getExternalIndexCompressMapping(getSession());

        destMapping.mergeEntries(srcMapping);
    }

    /**
     * An index is mergeable without looking at its mapping when none of its sub-paths has
     * RETURNING_CONTENTS, including when it has no sub-paths at all. Example: with two sub-paths,
     * one of which returns contents, the answer is mapping.isMergeable().
     */
    private boolean isMergeable(LuceneExternalIndex idx) {
        MinetraExternalIndexConfigurationIf config = getSession().externalIndexGetConfig(idx.getLIContext());

        boolean usesFacets = false;

        for (MinetraSubPathIf sp : config.getSubPaths().values()) {
            if (sp.getOptions().contains(SubPathOptions.RETURNING_CONTENTS)) {
                usesFacets = true;
                break;
            }
        }

        if (!usesFacets) {
            return true;
        }

        LICompressionMapping mapping = idx.getLIContext().getExternalIndexCompressMapping(getSession());
        return mapping.isMergeable();
    }

    /**
     * Pairs source and destination final entries round-robin. With 3 source and 2 destination
     * entries, source 0, 1, 2 go to destination 0, 1, 0, so destination 0 is copied into two new
     * entries. With no destination final entry, each source entry is copied alone.
     */
    private void mergeFinalEntries() throws IOException {
        List<LuceneIndexEntry> destFinalEntries = getFinalEntries(destLuceneIndex);
        List<LuceneIndexEntry> srcFinalEntries = getFinalEntries(srcLuceneIndex);

        // Runs max(source size, destination size) times, so two empty lists yield no new final
        // entries. Example: 2 source and 3 destination entries give pairs (s0,d0), (s1,d1),
        // (null,d2); the third new entry copies only d2.
        for (int i = 0; i < Math.max(srcFinalEntries.size(), destFinalEntries.size()); i++) {
            // The modulo is taken only on a non-empty list, which avoids dividing by zero.
            LuceneIndexEntry destEntry = destFinalEntries.isEmpty() ? null : destFinalEntries.get(i % destFinalEntries.size());
            LuceneIndexEntry srcEntry = i < srcFinalEntries.size() ? srcFinalEntries.get(i) : null;
            LuceneIndexEntry newEntry = mergeFinalEntry(destLuceneIndex, destEntry, srcEntry);
            newDestFinalEntries.add(newEntry);
        }
    }

    /**
     * Entry counts are summed across all merges for MERGE_TOTAL_ENTRIES_NUMBER before any merge
     * runs; merges of 3 and 2 entries report 5. Merges then run in selector order.
     */
    private List<Merge> mergeNonFinalEntries() throws IOException {
        List<Merge> merges = selectAndSetEntriesForMerge();
        int totalSize = 0;

        for (Merge m : merges) {
            totalSize += m.getIndexEntryList().size();
        }

        getStats().setStat(MinetraMultiPathIndexTaskStatsIf.TaskStat.MERGE_TOTAL_ENTRIES_NUMBER, totalSize);
        for (Merge merge : merges) {
            merge.merge(getStats());
        }
        return merges;
    }

    private void mergeNotCommittedData() {

        // A source that is not a MinetraReadWriteExternalIndexImpl is skipped, because
        // mergeSubIndex accepts only that type.
        if (!((srcTransactionIndex instanceof MinetraReadWriteExternalIndexImpl))) {
            return;
        }

        MinetraReadWriteExternalIndexImpl srcRWTransactionIndex = (MinetraReadWriteExternalIndexImpl) srcTransactionIndex;
        destTransactionIndex.mergeSubIndex(srcRWTransactionIndex);
    }

    /**
     * Retrieves the non-final index entries of srcLuceneIndex, sorts them, and
     * lets the merge selector arrange them into merges.
     * 
     * @return the selected merges
     */
    @Override
    List<Merge> selectAndSetEntriesForMerge() {
        try {
            // Both source read locks are held while the record is read and merges are selected;
            // the finally block releases them even if selection throws.
            srcLuceneIndex.readLockBoth(this);

            ExternalIndexInfoRecord indexRecord = srcLuceneIndex.getLIContext().getExternalIndexInfoRecord(getSession());
            // Final entries are filtered out below, because mergeFinalEntries already copied them.
            Collection<LuceneIndexEntry> entries = indexRecord.getAllNotMergedEntries();

            // don't copy the final ones
            List<LuceneIndexEntry> entryList = Lists.newArrayList();
            for (LuceneIndexEntry entry : entries) {
                if (entry.isFinalIndex()) {
                    continue;
                }
                entryList.add(entry);
            }

            List<Merge> merges = new ArrayList<Merge>();

            // Entries are sorted with ENTRY_COMPARATOR before the selector fills the empty merges
            // list, with the destination as target.
            Collections.sort(entryList, ENTRY_COMPARATOR);

            getIndexMergeSelector().selectMerges(destLuceneIndex, entryList, merges, this);

            return merges;
        } finally {
            srcLuceneIndex.readUnlockBoth();
        }
    }

    /**
     * Returns the index's not-merged entries flagged as final, in record order; the result is
     * empty when there are none.
     */
    private List<LuceneIndexEntry> getFinalEntries(LuceneExternalIndex idx) {
        try {
            getIndex().readLockBoth(null);
            List<LuceneIndexEntry> result = Lists.newArrayList();

            ExternalIndexInfoRecord indexRecord = idx.getLIContext().getExternalIndexInfoRecord(getSession());
            for (LuceneIndexEntry entry : indexRecord.getAllNotMergedEntries()) {
                // getAllNotMergedEntries should yield only unmerged entries; this is checked only
                // when assertions are enabled.
                assert !entry.isMerged();
                if (entry.isFinalIndex()) {
                    result.add(entry);
                }
            }
            return result;
        } finally {
            getIndex().readUnlockBoth();
        }
    }

    /**
     * Builds a new final destination entry and fills it with Lucene addIndexes: the source entry,
     * then the source's later blacklist, then the destination entry. The caller never passes two
     * nulls: the destination entry is null only when the destination list is empty, and then the
     * source index is within range.
     */
    private LuceneIndexEntry mergeFinalEntry(LuceneExternalIndex destIndex, LuceneIndexEntry destLuceneIndexEntry,
            LuceneIndexEntry srcLuceneIndexEntry) throws IOException {

        TransactionSession localSession = getSession();
        SegmentBase segment = null;

        // A segment-based destination entry keeps its own segment; otherwise, including when there
        // is no destination entry, the first blobs segment is used.
        if (destLuceneIndexEntry != null && destLuceneIndexEntry.getEntryType() == SubIndexType.SEGMENT_BASED) {
            segment = ((LuceneSegmentIndexEntry) destLuceneIndexEntry).getSubIndexSegment(localSession);
        } else {
            segment = Merge.getFirstBlobsSegment(localSession, destIndex.getLIContext());
        }

        LuceneIndexEntry mergeTarget = destIndex.createIndexEntry(LuceneIndexEntry.generateEntryName(), segment);

        mergeTarget.setNotOptimized(true);
        mergeTarget.setFinalIndex(true);
        // The new entry takes the source entry's LSN range, or the destination's when there is no
        // source entry.
        LuceneIndexEntry lsnEntry = srcLuceneIndexEntry != null ? srcLuceneIndexEntry : destLuceneIndexEntry;
        // lsnEntry is non-null because at least one entry is non-null. Example: a source of 10..20
        // and a destination of 1..30 give 10..20.
        mergeTarget.setMinLSN(lsnEntry.getMinLSN());
        mergeTarget.setMaxLSN(lsnEntry.getMaxLSN());

        Directory shallowDir = mergeTarget.getDirectory(getSession(), destLuceneIndex.getLIContext(), LoggingOptions.FULL_LOGGING, true);

        IndexWriter destIW = LuceneIndexHelper.createIndexWriter(shallowDir, props);

        if (srcLuceneIndexEntry != null) {
            addIndexEntry(destIW, srcLuceneIndexEntry, srcLuceneIndex.getLIContext());

            ExternalIndexBlackLists blackLists = srcLuceneIndex.getLIContext().getExternalIndexBlackLists(localSession);

            // Takes the source blacklist after the entry's max LSN; with maxLSN 20 the range is 21
            // to Long.MAX_VALUE. It is applied after the source documents are added and before the
            // destination entry is added.
            List<Long> nodeIds = blackLists.getBlackListsArray(srcLuceneIndexEntry.getMaxLSN() + 1, Long.MAX_VALUE);
            Merge.reflectBlackListsIntoIndex(destIW, nodeIds);
        }

        if (destLuceneIndexEntry != null) {
            addIndexEntry(destIW, destLuceneIndexEntry, destLuceneIndex.getLIContext());
        }

        // Closing the Lucene writer commits the added indexes before the entry is returned.
        destIW.close();

        return mergeTarget;
    }

    /**
     * Opens the entry's directory and passes it as a one-element array to IndexWriter.addIndexes.
     */
    private void addIndexEntry(IndexWriter iw, LuceneIndexEntry entry, LIContext liCtx) throws IOException {
        Directory dir = entry.getDirectory(getSession(), liCtx, Session.LoggingOptions.FULL_LOGGING, false);
        Directory[] dirs = new Directory[1];
        dirs[0] = dir;

        iw.addIndexes(dirs);
    }

    /**
     * While disk writes are suspended and both destination write locks are held, drops every
     * destination entry. It then adds the new final entries, followed by the non-final merge
     * targets; each gets MergeState.NONE and is registered in the runtime info. Locks are released
     * in reverse order in the finally block.
     */
    private void updateMergedEntries(List<Merge> nonFinalMerges) {
        try {
            getIndex().getExternalIndexManager().suspendDiskWritesEnter(this);

            getIndex().writeLockBoth(null);

            ExternalIndexInfoRecord infoRecord = getIndex().getLIContext().getExternalIndexInfoRecord(getSession());

            removeAllEntries();

            for (LuceneIndexEntry entry : newDestFinalEntries) {
                entry.setMergeState(MergeState.NONE);
                getIndex().getSubIndexesRTInfo().addSubIndex(entry.getEntryName());
                infoRecord.add(entry);
            }

            for (Merge merge : nonFinalMerges) {
                // Each selected merge must have finished in mergeNonFinalEntries; this is checked
                // only when assertions are enabled.
                assert merge.isMerged();
                LuceneIndexEntry mergeTarget = merge.getMergeTarget();
                mergeTarget.setMergeState(MergeState.NONE);
                getIndex().getSubIndexesRTInfo().addSubIndex(mergeTarget.getEntryName());
                infoRecord.add(mergeTarget);
            }
        } finally {
            getIndex().writeUnlockBoth();
            getIndex().getExternalIndexManager().suspendDiskWritesLeave();
        }
    }

    private void removeAllEntries() {
        // A copy of the current sub-index segment ids is taken once and passed to every entry's
        // delete.
        Set<String> ids = Sets.newHashSet(getIndex().getLIContext().getSubIndexesSegmentIds(getSession()));

        ExternalIndexInfoRecord indexRecord = getIndex().getLIContext().getExternalIndexInfoRecord(getSession());
        List<LuceneIndexEntry> entries = indexRecord.getAllEntries();
        for (LuceneIndexEntry entry : entries) {
            entry.delete(getSession(), ids);
            String entryName = entry.getEntryName();
            // The entry's filtered bit set is dropped from the runtime info along with the entry.
            getIndex().getSubIndexesRTInfo().getFilteredBitSetMap().remove(entryName);
        }

        // The record loses the entries only after every entry has been deleted.
        indexRecord.removeAll(entries);
    }

    @Override
    boolean asyncTask() {
        return false;
    }

    /**
     * Suspends all running background activities for source and destination
     * indexes.
     */
    private void suspendMergingActivities() {
        // The source's tasks are stopped only when its Lucene index segment is READ_WRITE. This
        // check runs before the source state is changed. InterruptedException becomes
        // MinetraException 8011.
        try {
            destLuceneIndex.stopLITasks();

            if (srcLuceneIndex.getLIContext().getLuceneIndexSegment(getSession()).getState() == SegmentState.READ_WRITE) {
                srcLuceneIndex.stopLITasks();
            }
        } catch (InterruptedException e) {
            throw new MinetraException(8011, e);
        }
    }

    private void resumeMergingActivities() {
        destLuceneIndex.setCanStartAsyncTasks(false);

        // Same state check as on suspension, made after the original source state has been
        // restored.
        if (srcLuceneIndex.getLIContext().getLuceneIndexSegment(getSession()).getState() == SegmentState.READ_WRITE) {
            srcLuceneIndex.startLITasks();
        }
    }

    private void setSourceIndexStateForMerging() {
        // The state is recorded before validation, so after a throw revertBackSourceIndexState
        // finds a state other than READ_ONLY and changes nothing.
        srcIndexOriginalState = srcLuceneIndex.getLIContext().getMasterSegment(getSession()).getState();

        if (srcIndexOriginalState != SegmentState.READ_ONLY && srcIndexOriginalState != SegmentState.READ_WRITE) {
            throw new MinetraException(2006, "srcIndex state should be READ_ONLY or READ_WRITE");
        }

        if (srcIndexOriginalState == SegmentState.READ_ONLY) {
            setIndexState(srcLuceneIndex, SegmentState.READ_WRITE);
        }

    }

    private void revertBackSourceIndexState() {
        // Only a source that was originally READ_ONLY is switched back. Writable pages are flushed
        // first, while its segments are still read-write.
        if (srcIndexOriginalState != null && srcIndexOriginalState == SegmentState.READ_ONLY) {
            getSession().flushWritablePages();
            setIndexState(srcLuceneIndex, srcIndexOriginalState);
        }
    }

    /**
     * Applies the state to every segment id listed in the index's configuration.
     */
    private void setIndexState(LuceneExternalIndex index, SegmentState state) {
        TransactionSession session = getSession();
        Collection<String> ids = index.getLIContext().getExternalIndexConfig(session).getIndexSegmentIds();
        for (String id : ids) {
            SegmentBase segmRef = session.getSegmentRef(session.getDatabase(), id, false);
            segmRef.setState(state);
        }
    }

}
