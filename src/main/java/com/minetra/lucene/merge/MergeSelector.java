/*
 * Strategy that appends merge jobs for the given index entries to the merges list and reports the
 * task type it serves.
 */
package com.minetra.lucene.merge;

import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.executor.LuceneIndexEntry;

import java.util.List;

public interface MergeSelector
{

    void selectMerges( LuceneExternalIndex entryRegistry,
        List<LuceneIndexEntry> entryList,
        List<IndexMerger> merges,
        LuceneMergeTask task );


    public TaskTypeInternal getTaskType();
}
