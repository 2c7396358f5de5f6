/*
 * Provides four shared, stateless empty index iterators as public constants, so a caller can hand
 * back one instance instead of building an empty iterator. Each reports no elements from its
 * has-next check. Most calls that fetch a value throw instead of returning a default.
 */
package com.minetra.core.index;

import com.minetra.error.MinetraException;

import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

public final class EmptyIterators {

    /**
     * The private constructor stops this holder of constants from being instantiated.
     */
    private EmptyIterators() {
    }

    public static final IndexValueIterator EMPTY_INDEX_VALUE_ITERATOR = new IndexValueIterator() {
        @Override
        public int getSize() {
            return 0;
        }

        @Override
        public int getTextLength() {
            // Unlike EMPTY_OID_WITH_LENGTH, which reports a text length of 0, this iterator
            // reports -1 for the text length and for both cover positions, while getSize reports
            // 0.
            return -1;
        }

        @Override
        public int coversLastPosition() {
            return -1;
        }

        @Override
        public int coversStartPosition() {
            return -1;
        }

        @Override
        public boolean hasNextPosition() {
            return false;
        }

        @Override
        public int nextPosition() {
            // nextPosition throws IllegalStateException but nextValue throws
            // NoSuchElementException, so a caller that catches one of these exception types will
            // not catch the other.
            throw new IllegalStateException();
        }

        @Override
        public boolean hasNextValue() {
            return false;
        }

        @Override
        public long nextValue() {
            throw new NoSuchElementException();
        }
    };

    public static final IndexKeyIterator EMPTY_INDEX_KEY_ITERATOR = new IndexKeyIterator() {
        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public Object next() {
            throw new NoSuchElementException();
        }

        @Override
        public OidIterator getValues() {
            // There is never a current key, because next always throws, so asking for the key's
            // values is rejected.
            throw new IllegalStateException();
        }
    };

    public final static OidWithLengthIterator EMPTY_OID_WITH_LENGTH = new OidWithLengthIterator() {
        @Override
        public long nextValue() {
            // Unlike the other empty iterators here, nextValue returns 0 instead of throwing, so a
            // caller that skips hasNextValue gets 0 rather than an exception.
            return 0;
        }
        @Override
        public boolean hasNextValue() {
            return false;
        }
        @Override
        public int getTextLength() {
            return 0;
        }
    };

    public static final OidWithScoreIterator EMPTY_OID_WITH_SCORE = new OidWithScoreIterator() {
        @Override
        public boolean hasNextValue() {
            return false;
        }
        @Override
        public long nextValue() {
            throw new NoSuchElementException();
        }
        @Override
        public List<Collection<String>> getIndexPathsValues() {
            throw new IllegalStateException();
        }
        // Throws MinetraException code 2 rather than a standard exception.
        @Override
        public double getScore() {
            throw new MinetraException(2, "iterator is empty, getScore should never be called!");
        }
        @Override
        public int getQueryResultSizeEstimation() {
            return 0;
        }
    };

}
