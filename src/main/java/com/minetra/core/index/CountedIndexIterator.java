/*
 * Wraps a sorted index iterator: plain iteration passes straight through, and every cursor,
 * index-value or value request returns the delegate's index values for that lock type, wrapped
 * with a fixed count of indexed values. All six cursor-style methods route through getCursor.
 */
package com.minetra.core.index;

final class CountedIndexIterator
        implements TypedRangeIterator {
    private final SortedIndexIterator delegate;
    /**
     * Set once in the constructor and handed unchanged to each wrapper that getCursor builds.
     */
    private final long indexedValueCount;

    CountedIndexIterator(SortedIndexIterator iterator, long numberOfIndexedValues) {
        delegate = iterator;
        indexedValueCount = numberOfIndexedValues;
    }

    @Override
    public boolean hasNext() {
        return delegate.hasNext();
    }

    @Override
    public Object next() {
        return delegate.next();
    }

    /**
     * The first cursor and getIndexValues() both go through getCursor with lock type 0, so all cursor
     * variants carry the same count.
     */
    @Override
    public CountedIndex getFirstCursor() {
        return getCursor(0);
    }

    @Override
    public CountedIndex getCursor(int lockType) {
        IndexIterator2 values = delegate.getIndexValues(lockType);
        return new SimilarityIndexValueIterator(values, indexedValueCount);
    }

    @Override
    public IndexIterator2 getIndexValues(int lockType) {
        return getCursor(lockType);
    }

    @Override
    public IndexIterator2 getIndexValues() {
        return getFirstCursor();
    }

    @Override
    public ValueIterator getValues(int lockType) {
        return getCursor(lockType);
    }

    @Override
    public ValueIterator getValues() {
        return getFirstCursor();
    }
}
