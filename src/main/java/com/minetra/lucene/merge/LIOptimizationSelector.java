/*
 * Chooses entries for index optimization: it reports OPTIMIZE, asks for shallow merges and accepts
 * every entry. When assertions are enabled, canBeMerged checks that the entry is not already in
 * the set of merging sub-indexes.
 */
package com.minetra.lucene.merge;

import com.minetra.lucene.executor.LuceneIndexEntry;

import java.util.Set;

public class LIOptimizationSelector extends LIBasicFinalMergeSelector {

    @Override
    public TaskTypeInternal getMergeType() {
        return TaskTypeInternal.OPTIMIZE;
    }

    @Override
    boolean isShallowMerge() {
        return true;
    }

    @Override
    boolean canBeMerged(LuceneIndexEntry entry, Set<String> mergingSubIndexes) {
        assert !mergingSubIndexes.contains(entry.getEntryName());

        return true;
    }

    @Override
    void logStartSelection() {
        LOGGER.debug("start to select entries eligible for index optimization");
    }

    @Override
    void logEndSelection(Merge merge) {
        LOGGER.debug("indexes eligible for optimization merging: {}", merge);
    }

    @Override
    public String toString() {
        return "LIOptimizationSelector []";
    }
}
