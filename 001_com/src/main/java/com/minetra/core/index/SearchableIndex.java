package com.minetra.core.index;

/**
 * An index iterator that also reports match information and the number of matching entries.
 */
public interface SearchableIndex extends IndexIterator2, MatchIndex, ValueMatcher {

    /**
     * @return the number of matching entries.
     */
    long getCount();
}
