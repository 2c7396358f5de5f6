/*
 * Groups adjacent non-final entries into non-shallow merges. Scanning the list in order, a merge
 * opens at the first neighbouring pair that canBeMerged accepts and absorbs each following entry
 * that is compatible with the second entry of that pair; scanning resumes at the first rejected
 * entry. Entries already claimed by a running merge are never chosen. Unless eligibility checking
 * is off, an entry in a segment other than the active one qualifies at once, while a file-based
 * entry or one in the active segment must also be small, visited often enough for its merged
 * sources and committed longer ago than lastingTime.
 */
package com.minetra.lucene.merge;

import com.minetra.core.Loggers;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Session;
import com.minetra.lucene.LuceneProperties;
import com.minetra.lucene.executor.LIRuntimeInfo;
import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.executor.LuceneIndexEntry;
import com.minetra.lucene.executor.LuceneSegmentIndexEntry;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public class LICleanMergeSelector implements
		LIMergeSelectorIf {

	private static final Logger LOGGER = Loggers.getMergingLogger();	
	/**
	 * One minute in milliseconds, the default minimum age since commit for entries that get the
	 * full eligibility check.
	 */
	private static final long DEFAULT_LASTING_TIME = 1000 * 60;
	private final LIRuntimeInfo subIndexesInfo;
	private final boolean checkEligible;
	private final long lastingTime;
	
	public LICleanMergeSelector (LIRuntimeInfo rt) {
		this (DEFAULT_LASTING_TIME, true, rt);
	}
	
	public LICleanMergeSelector (long lastingTime, boolean checkEligible, LIRuntimeInfo rt) {
		this.checkEligible = checkEligible;
		this.subIndexesInfo = rt;
		this.lastingTime = lastingTime;
	}

	@Override
	public TaskTypeInternal getMergeType() {
		return TaskTypeInternal.CLEAN_MERGE;
	}

	@Override
	public void selectMerges(LuceneExternalIndex index,
			List<LuceneIndexEntry> entryList, List<Merge> merges,
			LIMergeTask task) {
		logStartSelection();
		Set<String> mergingSubIndexes = task.getMergingSubIndexesNamesSet ();
		TransactionSession session = task.getSession();
		String activeLuceneSegId = index.getActiveSegment();
		// The loop stops at size - 1 because each step reads the pair at i and i + 1, so fewer
		// than two entries give no merges.
		for (int i = 0; i < entryList.size() - 1; i++) {
			LuceneIndexEntry destEntry = entryList.get(i);
			LuceneIndexEntry srcEntry = entryList.get(i + 1);
			if (canBeMerged (activeLuceneSegId, destEntry, srcEntry, session, mergingSubIndexes)) {
				LOGGER.trace("one merging candidate {} {}", destEntry, srcEntry);
	        	Merge merge = Merge.buildMerge (index, index.getLIContext(), session, 
	        			null/*nextFinalSubIndexId*/, null/*use seg id*/, task, false/*shallow*/);
	        	merge.add(destEntry);
	        	merge.getIndexEntryList().add(srcEntry);
	        	merges.add(merge);
	        	// Trace: entries 0 and 1 pair up, entry 2 is checked against entry 1 and added,
	        	// entry 3 fails, so the outer loop resumes with entry 3 as the next destination.
	        	i++;
	        	LuceneIndexEntry lastEntry = entryList.get(i);
	        	for (; i < entryList.size() - 1; i++) {
	        		LuceneIndexEntry nextEntry = entryList.get(i + 1);
	        		if (canBeMerged(activeLuceneSegId, lastEntry, nextEntry, session, mergingSubIndexes) ) {
	        			merge.getIndexEntryList().add(nextEntry);
	        		} else {	        			
	        			break;
	        		}
	        	}
	        	logEndSelection(merge);	
			}		
		}
	}
	
	void logStartSelection () {
		LOGGER.debug("start to select indexes eligible for non-final merging");
	}
	
	void logEndSelection (Merge merge) {
		LOGGER.debug("indexes eligible for non-final merging: {}", merge.getIndexEntryList());
	}

    public boolean canBeMerged(String activeLuceneSegId, LuceneIndexEntry destEntry, LuceneIndexEntry srcEntry,
            Session session, Set<String> mergingSubIndexes) {
    	LOGGER.trace ("check the merge compatibility of {} and {}", destEntry, srcEntry);
    	// Final entries are left to the final-merge selectors, and names in mergingSubIndexes are
    	// already part of a running merge.
    	if (destEntry.isFinalIndex() || (srcEntry.isFinalIndex())) {
    		return false;
    	}
    	if (mergingSubIndexes.contains(srcEntry.getEntryName()) || mergingSubIndexes.contains(destEntry.getEntryName())) {
    		return false;
    	}		
		// merged entries processed in the cleanup-task, not in merging
		assert LuceneIndexEntry.MergeState.NONE.equals (destEntry.getMergeState()) &&
				LuceneIndexEntry.MergeState.NONE.equals (srcEntry.getMergeState());
		if (isEligibleForMerge(activeLuceneSegId, srcEntry, session) && isEligibleForMerge(activeLuceneSegId, destEntry, session)) {
			LOGGER.trace("can be merged");
			return true;
		} else {
			return false;
		}
    }
    
    private boolean isEligibleForMerge (String activeLuceneSegId, LuceneIndexEntry entry, Session session) {
    	if (!checkEligible) {
    		return true;
    	}
    	String entrySegId = null;
    	if (entry.getEntryType() == LuceneIndexEntry.SubIndexType.SEGMENT_BASED) {
    		entrySegId = ((LuceneSegmentIndexEntry)entry).getSubIndexSegment((TransactionSession) session).getId();		
    	}
    	// A segment-based entry outside the active lucene segment qualifies without the size,
    	// visit and age checks.
    	if (entrySegId != null && !entrySegId.equals(activeLuceneSegId)) {
    		return true;
    	}
    	LuceneProperties props = session.getServer().getLuceneProperties();
    	String entryName = entry.getEntryName();
    	long entrySize = subIndexesInfo.getSize(entryName, entry, session);
    	boolean result = entrySize < props.getNonFinalMaxMergeSize();
		// checking sqrt (merged sources count) <= merge visit time
		int mvt = subIndexesInfo.getMergeVisitTime(entryName);
		int msc = subIndexesInfo.getMergedSourceCount(entryName);
		long ct = subIndexesInfo.getCommittingTime(entryName);
    	// e.g. 2 merge visits against 5 merged sources fail, since sqrt(5) is about 2.24, while 3
    	// visits would pass if the size and age checks also hold.
    	return result && mvt >= Math.sqrt(msc) && (System.currentTimeMillis() - ct) > lastingTime;
    }
    
    @Override
    public String toString () {
    	return "CleanMergeSelector{}";
    }
    
}
