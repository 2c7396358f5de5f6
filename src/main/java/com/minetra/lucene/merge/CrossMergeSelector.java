/*
 * Selects the non-final entries for a cross merge. Every entry in the list goes into one
 * LiContextMerge, which reads from the source index's context and writes into the destination
 * index, given the destination's active segment id. The merger is created lazily with the first
 * entry, so an empty list adds no merge and logs null.
 */
package com.minetra.lucene.merge;

import com.minetra.core.Loggers;
import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.executor.LuceneIndexEntry;

import java.util.List;

import org.slf4j.Logger;

public class CrossMergeSelector implements MergeSelector
{

    private static final Logger LOGGER = Loggers.getMergingLogger();
    /**
     * Source index whose context the created merger reads from.
     */
    private final LuceneExternalIndex index;

    public CrossMergeSelector( LuceneExternalIndex srcIndex )
    {
        index = srcIndex;
    }


    @Override
    public TaskTypeInternal getTaskType()
    {
        return TaskTypeInternal.CROSS_MERGE;
    }


    @Override
    public void selectMerges(
        LuceneExternalIndex destIndex,
        List<LuceneIndexEntry> entryList,
        List<IndexMerger> merges,
        LuceneMergeTask task )
    {
        logSelectStart();
        IndexMerger merge = null;
        String activeSegmentId = destIndex.getActiveSegment();

        for ( LuceneIndexEntry entry : entryList )
        {
            // Only checked with assertions enabled; CrossMergeTask.selectMergeCandidates passes
            // only non-final entries.
            assert !entry.isFinalIndex();
            if ( merge == null )
            {
                merge = new LiContextMerge(
                    destIndex, destIndex.getIndexContext(),
                    index.getIndexContext(),
                    task.getSession(), null,
                    activeSegmentId, task );
                merges.add( merge );
            }
            merge.addEntry( entry );
        }
        logEligible( merge );
    }


    void logSelectStart()
    {
        LOGGER.debug( "start to select entries eligible for cross merging" );
    }


    void logEligible( IndexMerger merge )
    {
        LOGGER.debug( "entries eligible for cross merging: {}", merge );
    }


    @Override
    public String toString()
    {
        return "LICrossMergeSelector []";
    }
}
