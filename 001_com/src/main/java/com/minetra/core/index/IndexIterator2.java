package com.minetra.core.index;

/**
 * Value and position iteration, which IndexMerger combines from several iterators.
 */
public interface IndexIterator2 extends SizedIterator {

    /**
     * Returns the size of the index iterator.
     * 
     * @return the size of this index iterator.
     */
    int getSize();
}
