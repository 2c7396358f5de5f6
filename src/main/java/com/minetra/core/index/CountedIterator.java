package com.minetra.core.index;

/**
 * This iterator returns the iterator (of page/slot reference) from an index lookup, along with the indexedValueCount.
 */

final class CountedIterator implements PositionalIterator {

    /**
     * The term iterator.
     */
    private final IndexCursor termIterator;

    /**
     * The indexed value count.
     */
    private final long indexedValueCount;

    /**
     * Construct CountedIterator.
     * 
     * @param iterator for index lookup
     * @param numberOfIndexedValues count of indexedValues
     */
    CountedIterator(final IndexCursor iterator, final long numberOfIndexedValues) {
        termIterator = iterator;
        indexedValueCount = numberOfIndexedValues;
    }

    @Override
    public boolean hasNext() {
        return termIterator.hasNext();
    }

    @Override
    public Object next() {
        return termIterator.next();
    }

    /**
     * Returns the result value and the count of indexedValues.
     * 
     * @return value and count combined
     */
    @Override
    public IndexScanner currentNode() {
        // Each call wraps the cursor's current node in a new scanner paired with the fixed count.
        IndexIterator2 values = termIterator.currentNode();
        return new ScoredIndexIterator(values, indexedValueCount);
    }
}
