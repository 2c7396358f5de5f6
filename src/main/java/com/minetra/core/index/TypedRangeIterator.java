package com.minetra.core.index;

/**
 * Sorted index iterator that can also create cursors.
 */
public interface TypedRangeIterator extends SortedIndexIterator
{
    /**
     * Returns a new cursor.
     */
    public CountedIndex getFirstCursor();

    /**
     * Returns a new cursor for the given cursor type.
     */
    public CountedIndex getCursor(int cursorType);
}
