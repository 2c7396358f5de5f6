/*
 * Groups runs of adjacent non-final index entries into mergers for the clean-merge task.
 * selectMerges walks the entry list in its given order. Whenever two neighbours pass
 * isMergeCompatible, it opens an IndexMerger with them and keeps adding the following entries
 * until one fails the check. Compatibility excludes final entries and entries whose names the task
 * reports as merging. isEligibleEntry then applies size, reference-count and age thresholds read
 * from the SubIndexRegistry, unless eligibility checking was switched off at construction.
 */
package com.minetra.lucene.merge;

import com.minetra.core.Loggers;
import com.minetra.kernel.Session;
import com.minetra.kernel.TransactionSession;
import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.executor.LuceneIndexEntry;
import com.minetra.lucene.executor.SegmentBasedLuceneIndexEntry;
import com.minetra.lucene.executor.SubIndexRegistry;
import com.minetra.xDB_10_5_11.LuceneSettings;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public class CleanMergeSelector implements MergeSelector
{

    private static final Logger LOGGER = Loggers.getMergingLogger();
    /**
     * Default for lastingTime, in milliseconds: an entry that reaches the threshold tests must
     * have gone unmodified for longer than this to be eligible.
     */
    private static final long defaultLastingTime = 60000; // 60 secs
    private final SubIndexRegistry stats;
    /**
     * When false, isEligibleEntry accepts every entry, so only the final-index and in-merge checks
     * remain.
     */
    private final boolean checkEligible;
    private final long lastingTime;

    public CleanMergeSelector( SubIndexRegistry rt )
    {
        // Uses the 60-second age threshold with eligibility checks switched on.
        this( defaultLastingTime, true, rt );
    }


    public CleanMergeSelector( long lt, boolean checkEligible, SubIndexRegistry rt )
    {
        this.checkEligible = checkEligible;
        stats = rt;
        lastingTime = lt;
    }


    @Override
    public TaskTypeInternal getTaskType()
    {
        return TaskTypeInternal.CLEAN_MERGE;
    }


    @Override
    public void selectMerges(
        LuceneExternalIndex index,
        List<LuceneIndexEntry> entryList,
        List<IndexMerger> merges,
        LuceneMergeTask task )
    {
        logSelectStart();

        Set<String> mergingSubIndexes = task.collectSubIndexNames();
        TransactionSession session = task.getSession();
        String activeLuceneSegId = index.getActiveSegment();

        // Stops one short of the end because each step looks at entries i and i+1. Trace with
        // entries 0 to 4 where only 0, 1 and 2 chain: the pair (0,1) starts a merger, the inner
        // loop adds 2 and breaks at 3 with i=2, and the outer i++ then makes 3 the next
        // destination.
        for ( int i = 0; i < entryList.size() - 1; i++ )
        {
            LuceneIndexEntry destEntry = entryList.get( i );
            LuceneIndexEntry srcEntry = entryList.get( i + 1 );
            if ( isMergeCompatible( activeLuceneSegId, destEntry, srcEntry, session, mergingSubIndexes ) )
            {
                LOGGER.trace( "one merging candidate {} {}", destEntry, srcEntry );
                IndexMerger merge = IndexMerger.createMerger( index, index.getIndexContext(),
                    session, null, null, task, false );
                merge.addEntry( destEntry );
                merge.getEntries().add( srcEntry );
                merges.add( merge );
                // Moves i onto the source entry so the inner loop starts from it. After the inner
                // loop, i rests on the last added entry, and the outer i++ steps past it, so no
                // entry lands in two mergers.
                ++i;
                // find all other merge compatible entries, add them to the list
                LuceneIndexEntry lastEntry = entryList.get( i );
                // Shares i with the outer loop; if it runs to the end, i becomes size-1 and the
                // outer loop ends as well.
                for ( ; i < entryList.size() - 1; i++ )
                {
                    LuceneIndexEntry nextEntry = entryList.get( i + 1 );
                    if ( !isMergeCompatible( activeLuceneSegId, lastEntry, nextEntry, session, mergingSubIndexes ) )
                    {
                        break;
                    }
                    merge.getEntries().add( nextEntry );
                }
                logEligible( merge );
            }
        }
    }


    void logSelectStart()
    {
        LOGGER.debug( "start to select indexes eligible for non-final merging" );
    }


    void logEligible( IndexMerger merge )
    {
        LOGGER.debug( "indexes eligible for non-final merging: {}", merge.getEntries() );
    }


    /**
     * Two entries are merge compatible if neither of them is a final index,
     * neither of them takes part in another merge
     * and both are eligible for merging.
     */
    public boolean isMergeCompatible(
        String activeLuceneSegId,
        LuceneIndexEntry destEntry,
        LuceneIndexEntry srcEntry,
        Session session,
        Set<String> mergingSubIndexes )
    {
        LOGGER.trace( "check the merge compatibility of {} and {}", destEntry, srcEntry );
        if ( destEntry.isFinalIndex() || srcEntry.isFinalIndex() )
        {
            return false;
        }
        // return false for merging sub indexes
        if ( mergingSubIndexes.contains( srcEntry.getEntryName() ) ||
            mergingSubIndexes.contains( destEntry.getEntryName() ) )
        {
            return false;
        }
        // Only checked with assertions enabled; both entries are expected to have no merge in
        // progress at this point.
        assert LuceneIndexEntry.MergeState.NONE.equals( destEntry.getMergeState() ) &&
            LuceneIndexEntry.MergeState.NONE.equals( srcEntry.getMergeState() );

        // The source is tested first, and the destination is tested only if the source passes.
        boolean result = isEligibleEntry( activeLuceneSegId, srcEntry, session ) &&
            isEligibleEntry( activeLuceneSegId, destEntry, session );
        if ( result )
        {
            LOGGER.trace( "can be merged" );
        }
        return result;
    }


    private boolean isEligibleEntry( String activeLuceneSegId, LuceneIndexEntry entry, Session session )
    {
        if ( !checkEligible )
        {
            return true;
        }
        String entrySegId = null;
        // The session is cast to TransactionSession here, so checking a segment-based entry
        // requires one.
        if ( entry.getSubIndexType() == LuceneIndexEntry.SubIndexType.SEGMENT_BASED )
        {
            entrySegId = ( (SegmentBasedLuceneIndexEntry) entry )
                .getSegment( (TransactionSession) session ).getId();
        }
        // A segment-based entry outside the active segment is eligible without the size, count or
        // age tests. Other entry types, and entries in the active segment, fall through to those
        // tests.
        if ( entrySegId != null && !entrySegId.equals( activeLuceneSegId ) )
        {
            return true;
        }
        LuceneSettings props = session.getServer().getLuceneSettings();
        String entryName = entry.getEntryName();
        long entrySize = stats.getSubIndexSize( entryName, entry, session );
        boolean result = entrySize < props.getNonFinalMaxMergeSize();
        int mvt = stats.getRefCount( entryName );
        int msc = stats.getMaxSegmentCount( entryName );
        long ct = stats.getLastModified( entryName );
        // All three must hold: the size is below the non-final maximum, the reference count is at
        // least the square root of the max segment count (9 requires 3 or more), and the last
        // modification is more than lastingTime ms ago.
        return result && mvt >= Math.sqrt( msc ) &&
            ( System.currentTimeMillis() - ct ) > lastingTime;
    }


    @Override
    public String toString()
    {
        return "CleanMergeSelector{}";
    }
}
