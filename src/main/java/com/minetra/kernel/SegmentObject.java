/*
 * Wraps a packed field object for a segment; a factory creates it, sets up index structures and
 * records its page id in the superblock.
 */
package com.minetra.kernel;

import com.minetra.core.index.ExternalIndex;

/**
 * Segment object. Contains a segment pageid.
 */
public class SegmentObject extends PackedFieldObject {
  SegmentObject(final Page page, final int slot) {
    super(page, slot);
  }

  static SegmentObject createSegmentObject(SegmentBase segment, boolean liSegm) {
    SegmentObject segmentObj = create(segment, false);
    if (!liSegm) { // external index structures are created unless liSegm is set
      long rootpage = segment.getSession().createExternalIndexStructures(
          segment, ExternalIndex.ExternalStructureType.LUCENE_INDEXES_LIST, null, null);
      // Stores the root page of the new index-list structure in the first long field; when liSegm
      // is set, this field is not written here.
      segmentObj.setFirstLong(rootpage);
    }
    long pageid = segmentObj.getPageid();
    segment.getSession().setSegmnetObjectRefPageIdInSuperblock(pageid);

    return segmentObj;
  }

}
