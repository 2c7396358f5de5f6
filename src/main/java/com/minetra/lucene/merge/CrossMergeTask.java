/*
 * Merges one external Lucene index (the source) into another (the destination) as a single
 * non-periodic run. doExecute stops tasks and makes a READ_ONLY source writable. It then pairs up
 * the final entries of both indexes into new final entries and merges the source's non-final
 * entries through a CrossMergeSelector. Next it folds a transactional source into the destination,
 * merges the compression mappings, and replaces the destination's record entries with the new
 * ones. mergedEntries carries the new final entries to recordMergeResults, and srcState carries
 * the original source state to the finally block, which restores it and disables merging.
 */
package com.minetra.lucene.merge;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.kernel.Session;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.SegmentBase;
import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.executor.LuceneIndexEntry;
import com.minetra.lucene.executor.SegmentBasedLuceneIndexEntry;
import com.minetra.lucene.executor.TransactionalLuceneIndex;
import com.minetra.lucene.executor.AbstractExternalIndexTransaction;
import com.minetra.lucene.store.CompressionMapping;
import com.minetra.lucene.store.ExternalIndexInfoRecord;
import com.minetra.lucene.store.LsnIndex;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;
import com.minetra.xDB_10_5_11.LuceneWriterFactory;
import com.minetra.xDB_10_5_11.LuceneSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;

public class CrossMergeTask extends LuceneMergeTask
{

    private final TransactionalLuceneIndex destIndex;
    private final LuceneExternalIndex destLuceneIndex;
    private final AbstractExternalIndexTransaction srcIndex;
    private final LuceneExternalIndex srcLuceneIndex;
    /**
     * New final entries built by mergeFinalEntries; recordMergeResults registers them in the
     * destination's record.
     */
    private final List<LuceneIndexEntry> mergedEntries = new ArrayList<>();
    private final LuceneSettings props;
    /**
     * Source config segment state captured by lockSourceState. It is null until then, which tells
     * restoreSourceState to do nothing.
     */
    private MinetraSegmentIf.SegmentState srcState;

    public
    CrossMergeTask( TransactionalLuceneIndex destIndex, AbstractExternalIndexTransaction srcIndex, TransactionSession session )
    {
        // The base task runs against the destination index, while the selector gets the source
        // index so that its merger reads from the source context.
        super( destIndex.getLuceneIndex(), session, null );
        setSelector( new CrossMergeSelector( srcIndex.getLuceneIndex() ) );
        this.destIndex = destIndex;
        this.destLuceneIndex = destIndex.getLuceneIndex();
        this.srcIndex = srcIndex;
        this.srcLuceneIndex = srcIndex.getLuceneIndex();
        this.props = session.getKernelServer().getLuceneSettings();
    }

    @Override
    long getDefaultInterval()
    {
        // Returns 0, and isPeriodic is false: the task runs once per execution.
        return 0;
    }


    @Override
    public void
    doExecute()
    {
        try
        {
            TransactionSession session = getSession();

            // Source preparation and the state switch happen before any entry is written, and the
            // finally block undoes the switch even if a later step throws.
            prepareSourceIndex();
            lockSourceState();

            destLuceneIndex.startOptimization( session );

            LOGGER.trace( "start cross merge index from {} to {}", srcIndex, destIndex );

            mergeFinalEntries();
            List<IndexMerger> nonFinalMerges = mergeNonFinalEntries();

            // Runs after both merge steps and before the mapping and record updates; it does
            // nothing when the source is not a TransactionalLuceneIndex.
            attachSourceIndex();

            LOGGER.trace( "merge lucene index compression mapping entries after cross merging" );
            compressMappings();

            LOGGER.trace( "update lucene index record after cross merging" );
            // The non-final merge targets are passed along so they are added to the destination
            // record together with mergedEntries.
            recordMergeResults( nonFinalMerges );

        } catch (IOException e)
        {
            LOGGER.error( "failed cross merge index from " + srcIndex + " to " + destIndex + " exce: ",
                e );
            // Only IOException is wrapped as IO_ERROR; MinetraException and other runtime
            // exceptions pass through unchanged, and the finally block runs in every case.
            throw new MinetraException( MinetraException.IO_ERROR, e,
                "failed cross merge" );
        } finally
        {
            // Source state is restored before restoreDestIndex reads the source index segment's
            // state, so that check sees the restored state.
            restoreSourceState();
            restoreDestIndex();
        }
    }


    /**
     * Both mappings must be mergeable, otherwise MinetraException code 2 is thrown before the
     * destination mapping changes. Then all source entries are added to the destination mapping.
     */
    private void compressMappings()
    {
        Session session = getSession();
        if ( !isMappingMergeable( srcLuceneIndex ) )
        {
            throw new MinetraException( MinetraException.INTERNAL_ERROR,
                "Compression mapping for source index: " + srcLuceneIndex + " is not mergeable" );
        }

        CompressionMapping destMapping = destLuceneIndex.getIndexContext().getCompressMap( session );

        if ( !isMappingMergeable( destLuceneIndex ) )
        {
            throw new MinetraException( MinetraException.INTERNAL_ERROR,
                "Compression mapping for destination index: " + destLuceneIndex + " is not mergeable" );
        }

        // Get source mapping from source Lucene index.
        CompressionMapping srcMapping = srcLuceneIndex.getIndexContext().getCompressMap( getSession() );
        destMapping.addAllEntries( srcMapping );
    }


    private boolean isMappingMergeable( LuceneExternalIndex idx )
    {
        boolean usesFacets = false;
        // A mapping needs to be shared only if some sub-path of the index configuration has
        // RETURNING_CONTENTS; the first such sub-path ends the scan.
        MinetraExternalIndexConfigurationIf config = getSession().externalIndexGetConfig( idx.getIndexContext() );
        for ( MinetraSubPathIf sp : config.getSubPaths().values() )
        {
            if ( sp.getOptions().contains( MinetraSubPathIf.SubPathOptions.RETURNING_CONTENTS ) )
            {
                usesFacets = true;
                break;
            }
        }
        if ( !usesFacets )
        {
            // The mapping is not used for faceted searching, so it is always mergeable
            return true;
        }
        CompressionMapping mapping = idx.getIndexContext().getCompressMap( getSession() );
        return mapping.isShared();
    }


    private void mergeFinalEntries() throws IOException
    {
        List<LuceneIndexEntry> destFinalEntries = collectFinalEntries( destLuceneIndex );
        List<LuceneIndexEntry> srcFinalEntries = collectFinalEntries( srcLuceneIndex );

        // Each iteration has at least one non-null side, because an empty destination list means i
        // is below the source count. So mergeEntryPair always has an entry for its LSN range.
        for ( int i = 0; i < Math.max( srcFinalEntries.size(), destFinalEntries.size() ); i++ )
        {
            // Source entry i pairs with destination entry i modulo the destination count, e.g. 2
            // destination and 3 source entries give pairs (0,0), (1,1), (0,2). With no destination
            // final entry, each source entry is copied alone into a new final entry.
            // Destination entries beyond the source count are copied alone.
            LuceneIndexEntry destFinalEntry = destFinalEntries.isEmpty() ? null
                : destFinalEntries.get( ( i ) % destFinalEntries.size() );
            LuceneIndexEntry newEntry =
                mergeEntryPair( destLuceneIndex,
                    destFinalEntry,
                    i < srcFinalEntries.size() ? srcFinalEntries.get( i ) : null );
            mergedEntries.add( newEntry );
        }
    }


    private List<IndexMerger> mergeNonFinalEntries() throws IOException
    {
        // With the CrossMergeSelector set in the constructor, this list holds at most one merger.
        List<IndexMerger> merges = selectMergeCandidates();
        // Counts entries across all mergers; the total is recorded as MERGE_TOTAL_ENTRIES_NUMBER
        // before any merge runs.
        int totalSize = 0;
        for ( IndexMerger m : merges )
        {
            totalSize += m.getEntries().size();
        }
        getTaskStats().setStat( MinetraMultiPathIndexTaskStatsIf.TaskStat.MERGE_TOTAL_ENTRIES_NUMBER, totalSize );
        for ( IndexMerger merge : merges )
        {
            // Mergers run one after another in list order, sharing the task's statistics object.
            merge.merge( getTaskStats() );
        }
        return merges;
    }


    private void attachSourceIndex()
    {
        if ( !(srcIndex instanceof TransactionalLuceneIndex) )
        {
            return;
        }
        TransactionalLuceneIndex srcRWTransactionIndex = (TransactionalLuceneIndex) srcIndex;
        destIndex.mergeFrom( srcRWTransactionIndex );
    }


    @Override
    List<IndexMerger> selectMergeCandidates()
    {
        try
        {
            // Source read locks are held only while the entry list is built and handed to the
            // selector; the finally block releases them even if the selector throws.
            srcLuceneIndex.acquireReadLocks( this );
            ExternalIndexInfoRecord indexRecord =
                srcLuceneIndex.getIndexContext().getIndexInfoRecord( getSession() );
            IterableIterator<LuceneIndexEntry> entries =
                indexRecord.iterateNotMerged();
            List<LuceneIndexEntry> entryList = Lists.newArrayList();
            for ( LuceneIndexEntry entry : entries )
            {
                if ( !entry.isFinalIndex() )
                {
                    entryList.add( entry );
                }
            }
            List<IndexMerger> merges = new ArrayList<>();
            // Entries are sorted with entryMaxLsnComparator before selection, so the merger
            // receives them in that order.
            Collections.sort( entryList, entryMaxLsnComparator );
            getSelector().selectMerges( destLuceneIndex, entryList, merges, this );
            return merges;
        } finally
        {
            srcLuceneIndex.releaseReadLocks();
        }
    }


    private List<LuceneIndexEntry> collectFinalEntries( LuceneExternalIndex idx )
    {
        try
        {
            // Read locks are taken on the task's own index (the destination) for both the
            // destination and the source call. The cast null selects the AsyncLuceneTask overload.
            getIndex().acquireReadLocks( (AsyncLuceneTask) null );
            List<LuceneIndexEntry> result = Lists.newArrayList();
            ExternalIndexInfoRecord indexRecord =
                idx.getIndexContext().getIndexInfoRecord( getSession() );
            for ( LuceneIndexEntry entry : indexRecord.iterateNotMerged() )
            {
                assert !entry.isMerged();
                if ( entry.isFinalIndex() )
                {
                    result.add( entry );
                }
            }
            return result;
        } finally
        {
            getIndex().releaseReadLocks();
        }
    }


    private LuceneIndexEntry mergeEntryPair(
        LuceneExternalIndex destIndex,
        LuceneIndexEntry destLuceneIndexEntry,
        LuceneIndexEntry srcLuceneIndexEntry ) throws IOException
    {
        TransactionSession localSession = getSession();
        // Builds one committed final entry in the destination from at most one source entry and
        // one destination entry; mergeFinalEntries never passes both as null.
        SegmentBase segment;
        // The new entry goes into the destination entry's segment, or into the Lucene blob segment
        // for other entry types or when there is no destination entry.
        if ( destLuceneIndexEntry != null
            && destLuceneIndexEntry.getSubIndexType() == LuceneIndexEntry.SubIndexType.SEGMENT_BASED )
        {
            segment = ( ( SegmentBasedLuceneIndexEntry) destLuceneIndexEntry ).getSegment( localSession );
        } else
        {
            segment = IndexMerger.findLuceneBlobSegment( localSession, destIndex.getIndexContext() );
        }
        LuceneIndexEntry mergeTarget = destIndex.createIndexEntry( LuceneIndexEntry.newEntryName(), segment);
        mergeTarget.setCommitted( true );
        mergeTarget.setFinalIndex( true );
        // The LSN range comes from the source entry alone, or from the destination entry when
        // there is no source entry.
        LuceneIndexEntry lsnEntry = srcLuceneIndexEntry != null ? srcLuceneIndexEntry : destLuceneIndexEntry;
        mergeTarget.setMinLSN( lsnEntry.getMinLSN() );
        mergeTarget.setMaxLSN( lsnEntry.getMaxLSN() );

        Directory shallowDir = mergeTarget.openDirectory( getSession(), destLuceneIndex.getIndexContext(), Session.LoggingOptions.FULL_LOGGING, true);

        IndexWriter destIW =
            LuceneWriterFactory.createIndexWriter( shallowDir, props,
                false, false );
        // Source indexes are added first, then the black lists are applied while the writer holds
        // only source documents, and the destination indexes are added last.
        if ( srcLuceneIndexEntry != null )
        {
            addEntryIndexes( destIW, srcLuceneIndexEntry, srcLuceneIndex.getIndexContext() );

            // apply the black lists
            LsnIndex blackLists = srcLuceneIndex.getIndexContext().getBlackLists( localSession );
            // The range starts one past the source entry's max LSN: a max LSN of 500 gives 501 up
            // to Long.MAX_VALUE.
            IndexMerger.applyBlackLists( destIW, blackLists,
                srcLuceneIndexEntry.getMaxLSN() + 1, Long.MAX_VALUE, null );
        }

        if ( destLuceneIndexEntry != null )
        {
            addEntryIndexes( destIW, destLuceneIndexEntry, destLuceneIndex.getIndexContext() );
        }
        // The writer is closed before returning. The new entry is not yet in the index record;
        // recordMergeResults adds it.
        destIW.close();
        return mergeTarget;
    }


    private void addEntryIndexes( IndexWriter iw, LuceneIndexEntry entry, ExternalIndexDescriptor liCtx ) throws IOException
    {
        Directory dir = entry.openDirectory( getSession(), liCtx, Session.LoggingOptions.FULL_LOGGING, false);
        Directory[] dirs = new Directory[1];
        dirs[0] = dir;
        // Each call adds a single directory, so the source and destination entries are added in
        // separate calls.
        iw.addIndexes( dirs );
    }


    private void recordMergeResults( List<IndexMerger> nonFinalMerges )
    {
        try
        {
            // The permit is acquired first, then the write locks; the finally block releases them
            // in reverse order.
            getIndex().getManager().acquirePermit( this );
            getIndex().acquireWriteLocks( null );
            ExternalIndexInfoRecord infoRecord =
                getIndex().getIndexContext().getIndexInfoRecord( getSession() );
            // Clears every existing record entry first, so the record ends up holding only
            // mergedEntries and the non-final merge targets.
            updateIndexRecord();
            for ( LuceneIndexEntry entry : mergedEntries )
            {
                // Merge state is reset to NONE and the name registered before the entry enters the
                // record.
                entry.setMergeState( LuceneIndexEntry.MergeState.NONE );
                getIndex().getEntryRegistry().addSubIndex( entry.getEntryName() );
                infoRecord.addEntry( entry );
            }
            for ( IndexMerger merge : nonFinalMerges )
            {
                // Only checked with assertions enabled; every merger is expected to have run in
                // mergeNonFinalEntries.
                assert merge.isMerged();
                LuceneIndexEntry mergeTarget = merge.getMergeTarget();
                mergeTarget.setMergeState( LuceneIndexEntry.MergeState.NONE );
                getIndex().getEntryRegistry().addSubIndex( mergeTarget.getEntryName() );
                infoRecord.addEntry( mergeTarget );
            }
        } finally
        {
            getIndex().releaseWriteLocks();
            getIndex().getManager().releasePermit();
        }
    }


    private void updateIndexRecord()
    {
        // Segment ids are collected into a set once and then passed to every delete call.
        Set<String> ids = Sets.newHashSet( getIndex().getIndexContext().getSegmentIds( getSession() ) );
        ExternalIndexInfoRecord indexRecord =
            getIndex().getIndexContext().getIndexInfoRecord( getSession() );
        List<LuceneIndexEntry> entries = indexRecord.listAll();
        for ( LuceneIndexEntry entry : entries )
        {
            // Each entry is deleted and its cached bit set dropped. Only after the loop are all
            // entries removed from the record, in one call.
            entry.delete( getSession(), ids );
            String entryName = entry.getEntryName();
            getIndex().getEntryRegistry().getBitSetCache().remove( entryName );
        }
        indexRecord.removeEntries( entries );
    }


    @Override
    boolean isPeriodic()
    {
        return false;
    }


    /**
     * Destination tasks are always stopped, source tasks only when its index segment is
     * READ_WRITE. Interruption becomes MinetraException 8011.
     */
    private void prepareSourceIndex()
    {
        try
        {
            destLuceneIndex.stopAllTasks();
            if ( srcLuceneIndex.getIndexContext().getIndexSegment( getSession() ).getState() == MinetraSegmentIf.SegmentState.READ_WRITE )
            {
                srcLuceneIndex.stopAllTasks();
            }
        } catch (InterruptedException e)
        {
            throw new MinetraException( MinetraException.INTERRUPTED, e );
        }
    }


    private void restoreDestIndex()
    {
        // Merging is disabled on the destination in every case, and on the source only when its
        // index segment is READ_WRITE, matching the check in prepareSourceIndex.
        destLuceneIndex.setMergeEnabled( false );
        if ( srcLuceneIndex.getIndexContext().getIndexSegment( getSession() ).getState() == MinetraSegmentIf.SegmentState.READ_WRITE )
        {
            srcLuceneIndex.setMergeEnabled( false );
        }
    }


    private void lockSourceState()
    {
        // Read from the config segment. Any state other than READ_ONLY or READ_WRITE aborts with
        // IO_ERROR before any state changes.
        srcState = srcLuceneIndex.getIndexContext().getConfigSegment( getSession() ).getState();

        if ( srcState != MinetraSegmentIf.SegmentState.READ_ONLY && srcState != MinetraSegmentIf.SegmentState.READ_WRITE )
        {
            throw new MinetraException( MinetraException.IO_ERROR,
                "srcIndex state should be READ_ONLY or READ_WRITE" );
        }

        if ( srcState == MinetraSegmentIf.SegmentState.READ_ONLY )
        {
            // Every index segment of the source is switched to READ_WRITE, while srcState keeps
            // READ_ONLY so restoreSourceState can switch them back.
            setSegmentsState( srcLuceneIndex, MinetraSegmentIf.SegmentState.READ_WRITE );
        }
    }


    private void restoreSourceState()
    {
        // Null when lockSourceState did not run or its state read failed.
        if ( srcState == null )
            return;

        if ( srcState == MinetraSegmentIf.SegmentState.READ_ONLY )
        {
            // Writable pages are flushed before the segments return to READ_ONLY. A source that
            // started as READ_WRITE is left unchanged.
            getSession().flushWritablePages();
            setSegmentsState( srcLuceneIndex, srcState );
        }
    }


    private void setSegmentsState( LuceneExternalIndex index, MinetraSegmentIf.SegmentState state )
    {
        TransactionSession session = getSession();
        // Segment ids come from the index configuration; each is looked up through the session's
        // database and its state set.
        Collection<String> ids = index.getIndexContext().getConfiguration( session ).getIndexSegmentIds();
        for ( String id : ids )
        {
            SegmentBase segmRef = session.getSegmentRef( session.getDatabase(), id, false );
            segmRef.setState( state );
        }
    }
}
