package com.minetra.kernel;

import com.minetra.core.index.IndexIterator2;
import com.minetra.core.index.IndexIteratorFactory;
import com.minetra.core.index.IndexScanner;
import com.minetra.core.index.PositionalIterator;
import com.minetra.core.index.ScoredIndexIterator;

/**
 * Term lookups on a B+-tree whose keys are packed strings. Every returned value iterator is scored
 * with the numberOfIndexedValues fixed at construction.
 */
final class ConcurrentTermIndex implements IndexIteratorFactory {
    /** B+-tree index implementation */
    private final BTreeIndex index;

    /** number of indexed values (used in scoring) */
    protected final long numberOfIndexedValues;

    /**
     * Term key iterator wrapping a key iterator. The values of the current
     * term are returned as a ScoredIndexIterator using the number of indexed values.
     *
     */
    private static final class TermKeyIterator implements PositionalIterator {
        /** iterator */
        private final ConcurrentKeyIterator iterator;

        /** number of indexed values */
        private final long numberOfIndexedValues;

        /**
         * Constructor
         * @param iterator iterator
         * @param numberOfIndexedValues number of indexed values
         */
        private TermKeyIterator(
                ConcurrentKeyIterator iterator,
                long numberOfIndexedValues) {
            this.iterator = iterator;
            this.numberOfIndexedValues = numberOfIndexedValues;
        }

        /**
         * @see com.minetra.core.index.PositionalIterator#hasNext()
         */
        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        /**
         * @see com.minetra.core.index.PositionalIterator#next()
         */
        @Override
        public Object next() {
            byte[] next = iterator.next();

            // Each key is unpacked over its full length back into the term string.
            return Page.decodeString(next, 0, next.length);
        }

        /**
         * @see com.minetra.core.index.PositionalIterator#currentNode()
         */
        @Override
        public IndexScanner currentNode() {
            // Values belong to the key last returned by next(). Calling this before next() throws
            // IllegalStateException in ConcurrentKeyIterator.
            IndexIterator2 iter = iterator.getValueIterator();
            return new ScoredIndexIterator(iter, numberOfIndexedValues);
        }
    }

    /**
     * Constructor.
     * @param index B+-tree index
     * @param numberOfIndexedValues number of indexed values
     */
    ConcurrentTermIndex(BTreeIndex index, long numberOfIndexedValues) {
        this.index = index;
        this.numberOfIndexedValues = numberOfIndexedValues;
    }

    /**
     * Finds a term and returns an iterator over the keys matching the given term
     * @param term <b>String</b> Term to find
     * @return all keys matching the given term
     *
     * @see com.minetra.core.index.IndexIteratorFactory#openIndex(String)
     */
    @Override
    public PositionalIterator openIndex(String term) {
        int len = Page.encodedLength(term);
        byte[] key = new byte[len];
        Page.writeString(key, 0, term);

        // The same packed term is both bounds. Both are flagged as prefixes and inclusive, and
        // iteration is ascending.
        ConcurrentKeyIterator iterator = index.getKeyIterator(key, key, true, true, false, false, false);
        return new TermKeyIterator(iterator, numberOfIndexedValues);
    }

    /**
     * Finds a term and returns ScoredIndexIterator to values matching the given term
     * @param term <b>String</b> Term to find
     * @return all values matching the given term
     *
     * @see com.minetra.core.index.IndexIteratorFactory#openPositionalIndex(String)
     */
    @Override
    public IndexScanner openPositionalIndex(String term) {
        int len = Page.encodedLength(term);
        byte[] key = new byte[len];
        Page.writeString(key, 0, term);

        // Exact-match lookup of the packed term with lock type 0.
        IndexIterator2 iter = index.lookupValues(key, 0);
        return new ScoredIndexIterator(iter, numberOfIndexedValues);
    }
}
