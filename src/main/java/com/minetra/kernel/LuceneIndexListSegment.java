package com.minetra.kernel;

import com.minetra.core.index.ExternalIndex;

/**
 * Segment object that records the root page of the Lucene index list.
 */
public class LuceneIndexListSegment extends SlotObject {
    LuceneIndexListSegment(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Create an LuceneIndexListSegment object
     */
    static LuceneIndexListSegment create(SegmentBase segment, boolean liSegm) {
        final LuceneIndexListSegment segmentObj = createOwnerSlot(segment, false);
        // With liSegm true no index structures are created and the slot's long value is left
        // unset.
        if (!liSegm) {
            long rootpage = segment.getSession().createExternalIndexStructures(segment, ExternalIndex.ExternalStructureType.LUCENE_INDEXES_LIST, null,
                    null);
            segmentObj.setLong(rootpage);
        }
        final long pageid = segmentObj.getPageid();
        // The slot's page is recorded in the superblock in both cases.
        segment.getSession().setSegmnetObjectRefPageIdInSuperblock(pageid);
        return segmentObj;
    }

    /**
     * The root page of the Lucene index list (0 when none was created).
     */
    long getLIListId() {
        return getLong();
    }

    /**
     * Non-zero once the segment is marked for deletion.
     */
    int getDeleteMarker() {
        return getSecondInt();
    }

    void setDeleteMarker(int marker) {
        setSecondInt(marker);
    }
}
