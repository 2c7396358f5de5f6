/*
 * Presents a BTreeIndex whose keys are encoded strings as a term dictionary. Terms are encoded
 * with Page.encodedLength and Page.writeString. getKeyIteratorStartingWith scans with the term as
 * both bounds, while lookup seeks the exact encoded term. Values come back wrapped in a
 * SimilarityIndexValueIterator together with numberOfIndexedValues, and the lock type defaults to
 * 0.
 */
package com.minetra.kernel;

import com.minetra.core.index.CountedIndex;
import com.minetra.core.index.IndexFactory;
import com.minetra.core.index.IndexIterator2;
import com.minetra.core.index.SimilarityIndexValueIterator;
import com.minetra.core.index.TypedRangeIterator;
import com.minetra.core.index.ValueIterator;
import com.minetra.util.ComparableRange;

import java.util.Date;

final class TermIndex implements IndexFactory {

    private static final class TermIterator implements TypedRangeIterator {
        private final ConcurrentKeyIterator iterator;
        private final long numberOfIndexedValues;

    private TermIterator(final ConcurrentKeyIterator iterator, final long numberOfIndexedValues) {
        this.iterator = iterator;
        this.numberOfIndexedValues = numberOfIndexedValues;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }
    @Override
    public Object next() {
        // Keys are decoded back to strings with Page.decodeString over the whole key array.
        final byte[] next=iterator.advance();
        return Page.decodeString(next, 0, next.length);
    }

    @Override
    public CountedIndex getFirstCursor() {
        return getCursor(0);
    }

    @Override
    public CountedIndex getCursor(final int lockType) {
        // These are the values of the key last returned by next. If next has not been called,
        // ConcurrentKeyIterator throws IllegalStateException.
        final IndexIterator2 iter = iterator.getIndexValues(lockType);
        return new SimilarityIndexValueIterator(iter, numberOfIndexedValues);
    }

    /**
     * The int argument of getValues and getIndexValues is passed on as the lock type.
     */
    @Override
    public ValueIterator getValues(final int i) { return getCursor(i); }

    @Override
    public IndexIterator2 getIndexValues(final int i) { return getCursor(i); }

    @Override
    public ValueIterator getValues() {return getFirstCursor(); }

    @Override
    public IndexIterator2 getIndexValues() { return getFirstCursor(); }
}

    private final BTreeIndex index;
    protected final long numberOfIndexedValues;
    private final ComparableRange<Date> dateRange;

    TermIndex(final BTreeIndex index, final long numberOfIndexedValues, final ComparableRange<Date> dateRange) {
        this.index = index;
        this.numberOfIndexedValues = numberOfIndexedValues;
        this.dateRange = dateRange;
    }

    @Override
    public TypedRangeIterator getKeyIteratorStartingWith(final String term) {
        final int len=Page.encodedLength(term);
        // The array is sized by encodedLength before writeString fills it from offset 0. lookup
        // uses the same encoding, so both produce identical key bytes for a term.
        final byte[] key=new byte[len];
        Page.writeString(key, 0, term);
        // The same array serves as start and end with both prefix flags set, so the ascending scan
        // is bounded by the term on both sides. Ascending, inclusive and endPrefix give
        // ConcurrentKeyIterator an end threshold of -1.
        final ConcurrentKeyIterator iterator=index.openRangeIterator(key, key, true, true, false, false, false, dateRange);
        return new TermIterator(iterator, numberOfIndexedValues);
    }

    @Override
    public CountedIndex lookup(final String term) {
        return lookup(term, 0);
    }

    @Override
    public CountedIndex lookup(final String term, final int lockType) {
        final int len=Page.encodedLength(term);
        final byte[] key=new byte[len];
        Page.writeString(key, 0, term);
        final IndexIterator2 iter=index.seekIterator(key, lockType, dateRange);
        return new SimilarityIndexValueIterator(iter, numberOfIndexedValues);
    }
}
