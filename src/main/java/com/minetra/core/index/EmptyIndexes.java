/*
 * Provides constant, field-free implementations of the index iterator, counter and result
 * interfaces that report no remaining value. Each can be handed out wherever a real iterator or
 * result set is expected. Size and estimate accessors return 0 or -1, and most element accessors
 * throw.
 */
package com.minetra.core.index;

import com.minetra.error.MinetraException;

import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * <p>
 * An collection of empty iterators, counters and results.
 * </p>
 */
public final class EmptyIndexes {

    private EmptyIndexes() {
        // not instantiable
    }

    /**
     * Has a size of 0, while the text length and both position flags are -1. Asking for a position
     * throws IllegalStateException, and asking for a value throws NoSuchElementException.
     */
    public static final IndexIterator2 EMPTY_POSITIONS = new IndexIterator2() {

        @Override
        public int getSize() {
            return 0;
        }

        @Override
        public int getTextLength() {
            return -1;
        }

        @Override
        public int getPositionFlagLast() {
            return -1;
        }

        @Override
        public int getPositionFlagFirst() {
            return -1;
        }

        @Override
        public boolean hasNextPosition() {
            return false;
        }

        @Override
        public int nextPosition() {
            throw new IllegalStateException();
        }

        @Override
        public boolean hasNextValue2() {
            return false;
        }

        @Override
        public long nextValue2() {
            throw new NoSuchElementException();
        }
    };

    public static final IndexIterator EMPTY_ITERATOR = new IndexIterator() {

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public Object next() {
            throw new NoSuchElementException();
        }

        @Override
        public IndexCursor2 currentNode() {
            throw new IllegalStateException();
        }
    };

    /**
     * Unlike the other constants, nextValue2 returns 0 instead of throwing. The text length is 0,
     * not the -1 that EMPTY_POSITIONS reports.
     */
    public static final IndexResults EMPTY_COUNTER = new IndexResults() {
        @Override
        public long nextValue2() {
            return 0l;
        }

        @Override
        public boolean hasNextValue2() {
            return false;
        }

        @Override
        public int getTextLength() {
            return 0;
        }
    };

    public static final FullTextResults EMPTY_RESULTS = new FullTextResults() {
        @Override
        public boolean hasNextValue2() {
            return false;
        }

        @Override
        public long nextValue2() {
            throw new NoSuchElementException();
        }

        @Override
        public List<Collection<String>> getIndexPathsValues() {
            throw new IllegalStateException();
        }

        // Throws MinetraException with code 2 instead of returning a default score, so a caller
        // must check hasNextValue2 before asking for a score.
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
