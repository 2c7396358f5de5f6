/*
 * Supplies the hooks for optimization merges: it reports the OPTIMIZE task type, asks for
 * segment-based merging, treats every entry as mergeable and logs the start and result of
 * selection.
 */
package com.minetra.lucene.merge;

import com.minetra.lucene.executor.LuceneIndexEntry;

import java.util.Set;

public class OptimizeSelector extends BaseMergeTask {

    @Override
    public TaskTypeInternal getTaskType() {
        return TaskTypeInternal.OPTIMIZE;
    }

    @Override
    boolean useSegmentsForMerge() {
        // Always true, so this selector's merges use segments whatever the entries hold.
        return true;
    }

    /**
     * Every entry qualifies for optimization. The assertion expects the caller to have excluded
     * entries that are already being merged.
     */
    @Override
    boolean isMergeable(LuceneIndexEntry entry, Set<String> mergingSubIndexes) {
        assert(!mergingSubIndexes.contains(entry.getEntryName()));
        return true;
    }

    @Override
    void logStartSelection() {
        LOGGER.debug("start to select entries eligible for index optimization");
    }

    @Override
    void logEndSelection(IndexMerger merge) {
        LOGGER.debug("indexes eligible for optimization merging: {}", merge);
    }

    @Override
    public String toString() {
        return "LIOptimizationSelector []";
    }
}
