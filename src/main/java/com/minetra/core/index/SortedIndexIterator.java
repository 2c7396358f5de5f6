package com.minetra.core.index;

/**
 * Adds cursors that start at the beginning or a relative offset.
 */
public interface SortedIndexIterator extends IndexIterator {
	/** Get a moving cursor in the index. */
	public IndexIterator2 rewindCursor();

	/** Get a moving cursor in the index. 
	 * @param offsetFromCurrent offset from the current position. */
	public IndexIterator2 seekCursor(int offsetFromCurrent);
}
