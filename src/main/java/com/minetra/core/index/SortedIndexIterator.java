package com.minetra.core.index;

/**
 * Also hands out the values of the key last returned as an IndexIterator2.
 */
public interface SortedIndexIterator extends IndexIterator {
	/** Get the values of the key last returned by next(); see getIndexValues(int). */
	public IndexIterator2 getIndexValues();

	/** Get the values of the key last returned by next(). 
	 * @param lockType the lock type the values are read with. */
	public IndexIterator2 getIndexValues(int lockType);
}
