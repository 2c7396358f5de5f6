/*
 * Abstract base for selectors that build at most one merge per call around a final sub-index. The
 * final entry with the smallest max LSN becomes the destination, and the next-oldest final entry's
 * segment id is passed to the merge. Non-final entries are then appended in list order until the
 * first one a subclass rejects. Subclasses decide shallowness, mergeability and logging, and the
 * finished merge is queued only when it holds more than one entry or its single entry is marked
 * not optimized.
 */
package com.minetra.lucene.merge;

import com.minetra.core.Loggers;
import com.minetra.kernel.TransactionSession;
import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.executor.LuceneIndexEntry;
import com.minetra.lucene.executor.LuceneSegmentIndexEntry;

import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import org.slf4j.Logger;

public abstract class LIBasicFinalMergeSelector implements
		LIMergeSelectorIf {
	
	static final Logger LOGGER = Loggers.getMergingLogger();
	
	abstract boolean isShallowMerge();
	
	abstract boolean canBeMerged(LuceneIndexEntry destEntry, Set<String> mergingSubIndexes);
	
	List<LuceneIndexEntry> getFinalEntriesCandidateList(
			List<LuceneIndexEntry> entryList) {
		return entryList;
	}
	
	abstract void logStartSelection();
	
	abstract void logEndSelection(Merge merge);
	
	/**
	 * Orders entries by ascending max LSN, so a PriorityQueue using it polls the oldest final
	 * entry first.
	 */
	public static final Comparator<LuceneIndexEntry> FINAL_ENTRY_COMPARATOR = new Comparator<LuceneIndexEntry>() {
			@Override
			public int compare(LuceneIndexEntry o1, LuceneIndexEntry o2) {
				if (o1.getMaxLSN() > o2.getMaxLSN()) {
					return 1;
				} else if (o1.getMaxLSN() < o2.getMaxLSN()) {
					return -1;
				} else {
					return 0;
				}
			}
	};
	
	/**
	 * Non-final entries are left out, so the queue holds only final sub-indexes; an empty list
	 * gives an empty queue.
	 */
	PriorityQueue<LuceneIndexEntry> getFinalSubIndexes (List<LuceneIndexEntry> entryList) {
		// prepare priority-queue so we select oldest final sub-indexes
		PriorityQueue<LuceneIndexEntry> queue = new PriorityQueue<LuceneIndexEntry> (4, FINAL_ENTRY_COMPARATOR); 
		for (LuceneIndexEntry subIndex : entryList) {
			if (subIndex.isFinalIndex()) {
				queue.add(subIndex);
			}
		}
		return queue;
	}

	@SuppressWarnings("null")
	@Override
	public void selectMerges(LuceneExternalIndex destIndex,
			List<LuceneIndexEntry> entryList, List<Merge> merges,
			LIMergeTask task) {		
		logStartSelection ();
		Set<String> mergingSubIndexes = task.getMergingSubIndexesNamesSet ();
		TransactionSession session = task.getSession();
		// selecting destination-index - oldest non-merged final index
		PriorityQueue<LuceneIndexEntry> queue = getFinalSubIndexes(entryList);
		// The head of the queue is the final entry with the smallest max LSN; the code presumes
		// the list holds at least one final entry.
		LuceneIndexEntry finalEntryCandidate = queue.poll();
		
		assert finalEntryCandidate != null;// impossible
		
		// The second-oldest final entry supplies its segment id only when it is segment-based;
		// with a file-based entry or a single final entry the id stays null.
		LuceneIndexEntry nextFinalEntryCandidate = queue.poll();
		String nextFinalSubIndexId = null; // in case of File-Based next final sub-indexes are not used
		if (nextFinalEntryCandidate != null && 
				nextFinalEntryCandidate.getEntryType() == LuceneIndexEntry.SubIndexType.SEGMENT_BASED) {
			nextFinalSubIndexId = ((LuceneSegmentIndexEntry)nextFinalEntryCandidate).getSubIndexSegment(session).getId();
		}
		String forceUseSegmentIdForMerge = null; // optionally, to force merge to use particular segment
		// Only OPTIMIZE merges are pinned to the destination's current active segment.
		if (getMergeType() == TaskTypeInternal.OPTIMIZE) {
			forceUseSegmentIdForMerge = destIndex.getActiveSegment();
		}
		Merge merge = Merge.buildMerge (destIndex, destIndex.getLIContext(), session, nextFinalSubIndexId, forceUseSegmentIdForMerge, task, isShallowMerge() );
		merge.add(finalEntryCandidate);
		// now verifying and selecting all require index-entries 
		for (LuceneIndexEntry entry : entryList) {
			if (entry.isFinalIndex()) {
				continue;
			}
			// Final entries are skipped, but the first rejected non-final entry ends selection;
			// e.g. entries [F1, A, B, C] with C rejected give a merge of F1, A and B.
			if (!canBeMerged(entry, mergingSubIndexes)) {
				break;// only selecting a continuous range of mergeable sub-indexes
			}
			merge.add(entry);
			
		}
		
		logEndSelection (merge);
		List<LuceneIndexEntry> list = merge.getIndexEntryList();
		
		assert list.size () > 0;
		
		// A merge holding only the final destination entry is queued only when that entry is
		// marked not optimized.
		if (list.size() > 1 ||
				list.get(0).getNotOptimized()) {
			merges.add(merge);
		}

	}

}
