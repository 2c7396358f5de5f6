package com.minetra.core.index;

/**
 * Cursor that also reports how many distinct values it holds.
 */
public interface CountedIndex extends IndexCursor
{

    /**
     * Returns number of distinct values in the index.
     */
    int getDistinctCount();
}
