package com.minetra.core.index;

/**
 * An index iterator that also reports match information and the number of matching entries.
 */
public interface SearchableIndex extends IndexIterator2, MatchIndex, SimilarityScorer {

    /**
     * @return the number of matching entries.
     */
    long getCount();
}
