package com.minetra.core.index;

/**
 * Index cursor combining value iteration with position access.
 */
public interface IndexCursor extends IndexIterator2, PositionedIndex, SimilarityScorer
{

    /**
     * Returns total number of hits in the index.
     */
    long getCount();

}
