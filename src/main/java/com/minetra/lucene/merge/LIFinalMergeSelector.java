/*
 * Chooses entries for final merging. getMergeType reports FINAL_MERGE and isShallowMerge returns
 * false. canBeMerged accepts a non-final entry unless its name is already in the set of merging
 * sub-indexes. The one-argument constructor uses a lasting time of two minutes; the other takes
 * one from the caller.
 */
package com.minetra.lucene.merge;

import com.minetra.lucene.executor.LIRuntimeInfo;
import com.minetra.lucene.executor.LuceneIndexEntry;

import java.util.Set;

/**
 * Selects non-final sub-index entries that are not already being merged for
 * final merging.
 */
public class LIFinalMergeSelector extends LIBasicFinalMergeSelector {

    /**
     * 2 minutes
     */
    private static final long DEFAULT_LASTING_TIME = 2 * 60 * 1000;

    private final long lastingTime;

    private final LIRuntimeInfo subIndexesInfo;

    @Override
    public TaskTypeInternal getMergeType() {
        return TaskTypeInternal.FINAL_MERGE;
    }

    public LIFinalMergeSelector(final LIRuntimeInfo rt) {
        this.lastingTime = DEFAULT_LASTING_TIME;
        this.subIndexesInfo = rt;
    }

    public LIFinalMergeSelector(long lastingTime, final LIRuntimeInfo rt) {
        this.lastingTime = lastingTime;
        this.subIndexesInfo = rt;
    }

    @Override
    boolean isShallowMerge() {
        return false;
    }

    @Override
    public boolean canBeMerged(LuceneIndexEntry entry, Set<String> mergingSubIndexes) {
        assert !entry.isFinalIndex();

        // Names are compared through getEntryName; for example, an entry named "a" is rejected
        // when the set holds "a".
        if (mergingSubIndexes.contains(entry.getEntryName())) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        return "LIFinalMergeSelector [lastingTime=" + lastingTime + "]";
    }

    @Override
    void logStartSelection() {
        LOGGER.debug("start to select entries eligible for final merging");

    }

    @Override
    void logEndSelection(Merge merge) {
        LOGGER.debug("entries eligible for final merging: {}", merge);
    }

}
