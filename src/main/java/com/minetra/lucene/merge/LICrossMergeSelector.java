/*
 * Puts every entry of the list into one CIMerge that moves source-index entries into the
 * destination index's active segment, with no next final sub-index id. An empty list adds no
 * merge.
 */
package com.minetra.lucene.merge;

import com.minetra.core.Loggers;
import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.executor.LuceneIndexEntry;

import java.util.List;

import org.slf4j.Logger;

public class LICrossMergeSelector implements LIMergeSelectorIf {
	
	private static final Logger LOGGER = Loggers.getMergingLogger();

	/**
	 * Index whose context supplies the blacklists and source context of each CIMerge built here.
	 */
	private final LuceneExternalIndex srcIndex;

	
	/**
	 * @param srcIndex index whose entries are merged into the destination index
	 */
	public LICrossMergeSelector (LuceneExternalIndex srcIndex) {		
		this.srcIndex = srcIndex;
	}
    
    @Override
    public TaskTypeInternal getMergeType () {
    	return TaskTypeInternal.CROSS_MERGE;
    }
    

    @Override
    public void selectMerges(LuceneExternalIndex destIndex,
    		List<LuceneIndexEntry> entryList,
    		List<Merge> merges,
    		LIMergeTask task) {
    	logStartSelection ();
    	Merge merge = null;
    	String activeSegmentId = destIndex.getActiveSegment();
    	for (LuceneIndexEntry entry : entryList) {
    		// Only non-final entries are expected in a cross merge.
    		assert !entry.isFinalIndex ();
    		// The merge is built on the first entry, so all entries share one merge and an empty
    		// list leaves merges unchanged.
    		if (merge == null) {
    			// no next final entry candidate; the merge is forced to use the destination's active segment
    			merge = new CIMerge (destIndex, destIndex.getLIContext(), srcIndex.getLIContext(), task.getSession(), 
    					null, activeSegmentId, task); 
    			merges.add(merge);
    		}
			merge.add(entry);
    	}
    	logEndSelection(merge);
    }
    
	void logStartSelection () {
		LOGGER.debug("start to select entries eligible for cross merging");
	}
	
	void logEndSelection (Merge merge) {
		LOGGER.debug("entries eligible for cross merging: {}", merge);
	}
	
	@Override
	public String toString () {
    	return "LICrossMergeSelector []";
    }
    
}
