/*
 * A periodic cleanup task that removes merged sub-indexes once no undo can reach them and then
 * reclaims empty index segments. executeTaskActivity picks merged entries whose covering entries
 * were post-committed before the server's globally oldest undo LSN. It deletes their storage, then
 * drops them from the info record and the filtered bit-set map while disk writes are suspended and
 * both write locks are held. The deletedSubIndex flag carries that outcome to postProcess, which
 * reconstructs empty lucene blob segments in its own transaction and shrinks them after commit;
 * cleanupSession clears the flag.
 */
package com.minetra.lucene.merge;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.kernel.LocalSegment;
import com.minetra.kernel.LocalServer;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Segment;
import com.minetra.kernel.SegmentObjectRef;
import com.minetra.kernel.SegmentBase;
import com.minetra.lucene.executor.LIRuntimeInfo;
import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.executor.LuceneIndexEntry;
import com.minetra.lucene.executor.LuceneSegmentIndexEntry;
import com.minetra.lucene.store.ExternalIndexInfoRecord;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class LICleanIndexTask extends LITask {
	
	/**
	 * Empty segments with fewer pages than this are not worth shrinking and are skipped; the
	 * setter can change the threshold per task.
	 */
	private static final int EMPTY_SEGMENT_SIZE_THRESHOLD = 100;
	/**
	 * Set once any entry is deleted in executeTaskActivity so that postProcess runs even without
	 * passed-in segment ids; cleared in cleanupSession.
	 */
	private boolean deletedSubIndex;
	private int emptySegmentThreshold = EMPTY_SEGMENT_SIZE_THRESHOLD;
	
	public LICleanIndexTask (LuceneExternalIndex ghostIndex, LocalServer server) {
		super(ghostIndex, server, LITaskStats.newCleanIndexTaskStats());
	}
	
	@Override
	public TaskTypeInternal getType () {
		return TaskTypeInternal.CLEAN_INDEX;
	}
	
	@Override
	long getDefaultInterval() {
		return getServer().getLuceneProperties().getCleanIndexInterval();
	}

	@Override
	long getDefaultDelay() {
		return 0;
	}

	@Override
	public void executeTaskActivity() {
		LOGGER.trace ("Started cleaning task");
		List<LuceneIndexEntry> toDeleteEntries = selectEntriesToDelete();
		// deleting transacted index segments
		Set <String> ids = Sets.newHashSet(getIndex().getLIContext().getSubIndexesSegmentIds(getSession()));
		// Each entry's index reader is closed before its storage is deleted, and every delete call
		// receives the same set of sub-index segment ids.
		for (LuceneIndexEntry entry : toDeleteEntries) {
			getIndex().closeIndexReaderForEntry(entry.getEntryName());
			entry.delete(getSession(), ids);
			deletedSubIndex = true;
		}
		
		LOGGER.trace ("Selected entries number for delete: " + toDeleteEntries.size());
		try {
			// Disk writes are suspended before the write locks are taken and resumed only after
			// they are released, in finally.
			getIndex().getExternalIndexManager().suspendDiskWritesEnter(this);
			getIndex().writeLockBoth(this);
			// The runtime info receives the names of all entries, still including the ones removed
			// just below.
			cleanupRuntimeInfo (getIndex().getLIContext().getExternalIndexInfoRecord(getSession()).getAllEntries());
			for (LuceneIndexEntry entry : toDeleteEntries) {
				String entryName = entry.getEntryName();
				getIndex().getLIContext().getExternalIndexInfoRecord(getSession()).removeEntry(entryName);
				getIndex().getSubIndexesRTInfo().getFilteredBitSetMap().remove(entryName);
			}
			getStats ().setStat(MinetraMultiPathIndexTaskStatsIf.TaskStat.CLEAN_INDEX_DELETED_ENTRIES_NUMBER, toDeleteEntries.size());
			LOGGER.trace ("Deleted entries: " +  toDeleteEntries);
		} finally {
			getIndex().writeUnlockBoth();
			getIndex().getExternalIndexManager().suspendDiskWritesLeave();
		}
	}
	
	@Override
	void cleanupSession (boolean success) {
		super.cleanupSession (success);
		deletedSubIndex = false;
	}
	
	
	@Override
	void postProcess (Collection<String> deletedSegmIds) {
		// Nothing to reconstruct when this run deleted no entry and no segment ids were passed in.
		if (!deletedSubIndex && deletedSegmIds.isEmpty()) {
			return;
		}
		// The shrink-segments lock serializes reconstruction, and segments are shrunk only after
		// the transaction that reconstructed them has committed.
		synchronized(getIndex().getShrinkSegmentsLock()) {
			beginTransaction(false);
			LOGGER.trace("start to reconstruct empty segments");
			Collection<Segment> reconstructedSegments = reconstructEmptySegments(deletedSegmIds);
			LOGGER.trace("finish reconstructing empty segments {}", reconstructedSegments.size());
			commitTransaction();
			for (Segment segment : reconstructedSegments) {
				((Segment)segment).shrinkSegment();
			}
		}
	}
	
	List<LuceneIndexEntry> selectEntriesToDelete() {
		try {			
			List<LuceneIndexEntry> entriesToDelete = Lists.newArrayList();
			getIndex().readLockBoth(this);
			ExternalIndexInfoRecord indexRecord = getIndex().getLIContext().getExternalIndexInfoRecord(getSession());
			List<LuceneIndexEntry> subIndexes = indexRecord.getAllEntries();
			long globallyOldestUndoLSN = getSession().getServer().getGloballyOldestUndoLSN();
			// Only merged entries are candidates; e.g. covering entries with post-commit LSNs 40
			// and 90 give 40, below an oldest undo LSN of 50, so the entry is deleted, while an
			// entry with no covering entry gets Long.MAX_VALUE and stays.
			for (LuceneIndexEntry entry : subIndexes) {
				if (entry.isMerged()) {
					if (getPostCommitLsnOfMergedFromEntry(entry, subIndexes) < globallyOldestUndoLSN) {
						entriesToDelete.add(entry);
					}
				}
			}
			return entriesToDelete;
		} finally {
			getIndex().readUnlockBoth();
		}
	}
	
	private void cleanupRuntimeInfo (List<LuceneIndexEntry> allSubIndexes) {
		// clean up delete info
		LIRuntimeInfo rtInfo = getSubIndexesInfo();
		Set<String> subIndexesSet = Sets.newHashSet();
		for (LuceneIndexEntry subIndex : allSubIndexes) {
			subIndexesSet.add(subIndex.getEntryName());
		}
		rtInfo.deleteSubIndexes (subIndexesSet);
	}
	
	/**
	 * An entry covers the given one when its LSN interval contains the given interval; the given
	 * entry itself is skipped, and the smallest covering post-commit LSN is returned.
	 */
	private long getPostCommitLsnOfMergedFromEntry (LuceneIndexEntry entry, Collection<LuceneIndexEntry> entries) {
		long lsn = Long.MAX_VALUE;
		LIRuntimeInfo rtInfo = getIndex().getSubIndexesRTInfo();
    	for (LuceneIndexEntry e : entries) {
    		// find the other entries whose LSN interval covers the verified entry
    		if (e == entry) {
    			continue;
    		}    			
    		if (e.getMinLSN() <= entry.getMinLSN() &&
    				e.getMaxLSN() >= entry.getMaxLSN()) {
    			long postCommitLsn = rtInfo.getPostCommitLSN(e.getEntryName());
    			lsn = Math.min(lsn, postCommitLsn);
    		}
    	}
    	return lsn;
	}
	
	private Collection<Segment> reconstructEmptySegments (Collection<String> shrinkNotUsedSegments) {
        TransactionSession session = getSession();
        session.getServer().checkServerNotTerminated(); // need to do this first, we don't want to do things if server is terminated!!
        Collection<Segment> recostructedSegments = Lists.newArrayList();
        // The segment cleaner is quiesced before segments are handed to it for processing and
        // removal below.
        session.quiesceSegmentCleaner();
        Collection<String> segmIds = getIndexSegmentsForShrinking();
        segmIds.addAll(shrinkNotUsedSegments);
        processSegmentsInSegmentCleaner(segmIds);
        // Dirty pages are flushed once before any segment is reconstructed as empty; with no
        // candidate ids nothing is flushed or reconstructed.
        if (segmIds.size() != 0) {
        	session.getServer().flushAllDirtyPages(false);
        	for (String id : segmIds) {
        		LocalSegment segment = getSession().getSegmentRef(session.getDatabase(), id, false);
        		segment.reconstructEmptySegment();
        		recostructedSegments.add(segment.getSegment());
        		LOGGER.info("shrinked the logical size of segment: " + segment.getId() + " to zero");
        	}
        }
        return recostructedSegments;
	}
	
	private void processSegmentsInSegmentCleaner(Collection<String> segmentIds) {
		for(String id : segmentIds){
			LocalSegment segment = getSession().getSegmentRef(getSession().getDatabase(), id, false);
			segment.getSegment().processAndDeleteFromCleaner();

		}
	}
	
	/**
	 * A segment is returned only if it is not a master segment, not the active or final-merge
	 * segment, holds no segment-based sub-index, has no parent references, is empty and has at
	 * least the threshold number of pages; e.g. with the default 100, an empty 40-page segment is
	 * skipped.
	 */
	private Collection<String> getIndexSegmentsForShrinking() {
		Collection<String> results = Lists.newArrayList();
		Collection<String> ids = getIndex().getLIContext().getExternalIndexConfig(getSession()).getIndexSegmentIds();
		try {
			getIndex().readLockBoth(this);
			TransactionSession session = getSession();
			List<LuceneIndexEntry> subIndexes = getIndex().getLIContext().getExternalIndexInfoRecord(getSession()).getAllEntries();
			
			for (String id : ids) {
				if(id.contains("master")){
					continue;
				}
				// Any non-master id is expected to be a lucene blob segment.
				assert id.contains("luceneblobs") : "not a lucene blob segment: " + id;
				String segmentIdChosenForFinalMerging = getIndex().getSegmentIdChosenForFinalMerging();			
				if (getIndex().getActiveSegment().equals(id) ||
						(segmentIdChosenForFinalMerging != null && segmentIdChosenForFinalMerging.equals(id))) {
					continue;
				}
				if (existsBlobInSegment(id, subIndexes)) {
					continue;
				}
				LocalSegment segment = getSession().getSegmentRef(session.getDatabase(), id, false);
				/*logic deleted segment size is usually larger than physical size, because fill segment will fill the segment physically which make
				 * physical size of a deleted segment larger than the logical size, result in not being able to identify empty segment
				 */
				boolean isEmpty = segment.isEmpty();
				// small empty segments are not worth shrinking
				if (segment.getSegment().getSegmentNumPages() < getEmptySegmentThreshold()
						&& isEmpty) {
					continue;
				}
				// An unreferenced segment that is not empty is only logged, never returned.
				if(!isEmpty){
					LOGGER.info("At the moment there are no references to the segment  {}, but it is not empty", segment.getId());
				} else {
					results.add(id);
				}
			}
		} finally {
			getIndex().readUnlockBoth();
		}
		return results;
	}
	
	/**
	 * Looks first for a segment-based sub-index stored in the segment, then falls back to the
	 * segment's parent reference count, where any non-zero count means the segment is in use.
	 */
	private boolean existsBlobInSegment(String id, List<LuceneIndexEntry> subIndexes) {
		// linear seek for a blob index residing in this segment		
		for (LuceneIndexEntry subIndex : subIndexes) {
			if (subIndex.getEntryType() == LuceneIndexEntry.SubIndexType.SEGMENT_BASED) {
				LuceneSegmentIndexEntry segmentSubIndex = (LuceneSegmentIndexEntry)subIndex;
				if (segmentSubIndex.getSubIndexSegment(getSession()).getId().equals(id)) {
					return true;
				}
			}
		}
		// in case there are system index included in the test segments we need also to check if
		// the segment is empty. For this we need to check directly the ref-counting
		TransactionSession session = getSession();
		SegmentBase segmRef = session.getSegmentRef(session.getDatabase(), id, false);
		SegmentObjectRef objRef = session.getSegmentObjectRef(segmRef);
		return objRef.getParentRefCount() != 0;
	}
	
	public int getEmptySegmentThreshold() {
		return emptySegmentThreshold;
	}
	
	public void setEmptySegmentThreshold(int threshold) {
		this.emptySegmentThreshold = threshold;
	}

}
