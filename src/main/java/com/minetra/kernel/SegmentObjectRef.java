/*
 * Creates and initialises the reference object for a segment, which is held in a page slot.
 * `createSegmentObjectRefAndInit` builds the object and, unless the segment learns an index,
 * creates an external index-list structure and stores its root page in the object. It then passes
 * the object's page id to the session's superblock setter.
 */
package com.minetra.kernel;

import com.minetra.core.index.ExternalIndex;

/***************************************************************************
 *                                                                         *
 * This class represents a complex type that resides inside a Page.        *
 *                                                                         *
 **************************************************************************/
public class SegmentObjectRef extends SegmentObjectRefStore {



	// METHODS
	
	
	SegmentObjectRef(Page page, int slot) {
		super(page, slot);
	}
	
	static SegmentObjectRef createSegmentObjectRefAndInit(SegmentBase segm, boolean learnIndexSegm) {
		SegmentObjectRef segmentObj = createSegmentObjectRef(segm, false);
		if (!learnIndexSegm) {
			// Segments created with `learnIndexSegm` set skip this step, so their object gets no
			// index-list root page.
			long rootpage = segm.getSession().createExternalIndexStructures(segm, ExternalIndex.ExternalStructureType.LUCENE_INDEXES_LIST, null, null);
			segmentObj.setLuceneIndexesList(rootpage);
			
		}
		long pageid = segmentObj.getPageid();
		// This runs for both kinds of segment, after any index-list setup on the object.
		segm.getSession().setSegmnetObjectRefPageIdInSuperblock(pageid);
		return segmentObj;
	}
	      
	
}
