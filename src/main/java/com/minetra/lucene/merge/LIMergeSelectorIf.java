/*
 * Merge selection contract: selectMerges fills the caller's merges list from the given entries for
 * a destination index; getMergeType reports the kind.
 */
package com.minetra.lucene.merge;

import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.executor.LuceneIndexEntry;

import java.util.List;

public interface LIMergeSelectorIf {
    void selectMerges(LuceneExternalIndex destLuceneIndex, List<LuceneIndexEntry> entryList, List<Merge> merges, LIMergeTask task);
    
    TaskTypeInternal getMergeType();
}
