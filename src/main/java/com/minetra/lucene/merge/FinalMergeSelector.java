/*
 * Supplies the final-merge policy by overriding BaseMergeTask hooks: task type FINAL_MERGE, no
 * segment use for merging, a per-entry mergeability test and selection log messages. The test is a
 * name lookup only, so an entry is excluded solely by being named in mergingSubIndexes.
 */
package com.minetra.lucene.merge;

import com.minetra.lucene.executor.LuceneIndexEntry;
import com.minetra.lucene.executor.SubIndexRegistry;

import java.util.Set;

/**
 * Final-merge selector. Any non-final entry not already in another merge is mergeable, with no
 * size or age check.
 */
public class FinalMergeSelector extends BaseMergeTask
{

    /**
     * Default lastingTime, in milliseconds.
     */
    private static final long defaultLastingTime = 120000; // 120 secs
    private final long lastingTime;
    private final SubIndexRegistry stats;

    public FinalMergeSelector( SubIndexRegistry rt )
    {
        super();
        lastingTime = defaultLastingTime;
        stats = rt;
    }


    @Override
    public TaskTypeInternal getTaskType()
    {
        return TaskTypeInternal.FINAL_MERGE;
    }


    /**
     * Lets the caller choose lastingTime instead of the 120-second default; the superclass
     * constructor still runs implicitly.
     */
    public FinalMergeSelector( long lt, SubIndexRegistry rt )
    {
        lastingTime = lt;
        stats = rt;
    }


    @Override
    boolean useSegmentsForMerge()
    {
        return false;
    }


    @Override
    public boolean isMergeable( LuceneIndexEntry entry, Set<String> mergingSubIndexes )
    {
        // Only non-final entries are passed in.
        assert !entry.isFinalIndex();
        if ( mergingSubIndexes.contains( entry.getEntryName() ) )
        {
            return false;
        }
        return true;
    }


    @Override
    public String toString()
    {
        // lastingTime is read here in this class, so it shows up in the description.
        return "LIFinalMergeSelector [lastingTime=" + lastingTime + "]";
    }


    @Override
    void logStartSelection()
    {
        LOGGER.debug( "start to select entries eligible for final merging" );
    }


    @Override
    void logEndSelection( IndexMerger merge )
    {
        // Logs the merger object itself, so the output depends on IndexMerger's toString.
        LOGGER.debug( "entries eligible for final merging: {}", merge );
    }
}
