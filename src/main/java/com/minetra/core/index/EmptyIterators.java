/*
 * Holds shared, stateless empty implementations of several index iterator interfaces for callers
 * that need an iterator but have no data. Each constant answers its has-next query with false,
 * reports 0 where it has a size or estimate, and fails on calls that need a current element. They
 * differ in detail: which exception an access throws, whether nextValue returns 0 or throws, and
 * whether text length is -1 or 0. So a caller should test hasNext or hasNextValue first rather
 * than rely on a particular failure.
 */
package com.minetra.core.index;

import com.minetra.error.MinetraException;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A utility class holding ready-to-use empty iterators.
 */
public final class EmptyIterators
{
    /**
     * The instances hold no state, so the shared constants serve every caller.
     */
    private EmptyIterators()
    {
    }

    /**
     * Offsets and text length report -1 while size reports 0. nextPosition throws
     * IllegalStateException rather than NoSuchElementException.
     */
    public static final IndexIterator2 emptyPositionIterator
        = new IndexIterator2()
    {
        // Size is 0 while the offset accessors below return -1, so a caller checking for emptiness
        // should use this value or hasNextPosition, not the offsets.
        @Override
        public int getSize()
        {
            return 0;
        }

        @Override
        public int getTextLength()
        {
            return -1;
        }

        @Override
        public int getEndOffset()
        {
            return -1;
        }

        @Override
        public int getStartOffset()
        {
            return -1;
        }

        @Override
        public boolean hasNextPosition()
        {
            return false;
        }

        @Override
        public int nextPosition()
        {
            throw new IllegalStateException();
        }


        @Override
        public boolean hasNextValue()
        {
            return false;
        }

        @Override
        public long nextValue()
        {
            throw new NoSuchElementException();
        }

        // With no entries there is no modification range, so callers get null rather than an empty
        // range and must check for it.
        @Override
        public com.minetra.util.ComparableRange<Date> getLastModified()
        {
            return null;
        }
    };

    /**
     * The entry accessors throw because there is never a current entry.
     */
    public static final IndexIterator emptyObjectIterator
        = new IndexIterator()
    {
        @Override
        public boolean hasNext()
        {
            return false;
        }

        // Throws even though hasNext already reported false, following the java.util.Iterator
        // contract for calls past the end.
        @Override
        public Object next()
        {
            throw new NoSuchElementException();
        }

        @Override
        public ValueIterator getValues()
        {
            throw new IllegalStateException();
        }

        @Override
        public ValueIterator getValues(int lockType)
        {
            throw new IllegalStateException();
        }
    };

    /**
     * Unlike the others, nextValue returns 0 instead of throwing, so only hasNextValue marks the
     * end. Text length is 0 here, not -1.
     */
    public static final TextValueIterator emptyLongIterator
        = new TextValueIterator()
    {
        @Override
        public long nextValue()
        {
            return 0L;
        }

        @Override
        public boolean hasNextValue()
        {
            return false;
        }

        @Override
        public int getTextLength()
        {
            return 0;
        }
    };

    /**
     * close does nothing. No score exists, so getScore throws MinetraException.
     */
    public static final ClosableIterator emptyScoredIterator
        = new ClosableIterator()
    {
        @Override
        public boolean hasNextValue()
        {
            return false;
        }

        @Override
        public long nextValue()
        {
            throw new NoSuchElementException();
        }

        // No entry was ever reached, so there are no index paths to report, and the call fails
        // rather than returning an empty list.
        @Override
        public List<Collection<String>> getIndexPathsValues()
        {
            throw new IllegalStateException();
        }

        @Override
        public double getScore()
        {
            throw new MinetraException(
                MinetraException.INTERNAL_ERROR,
                "iterator is empty, getScore should never be called!");
        }

        @Override
        public int getQueryResultSizeEstimation()
        {
            return 0;
        }

        @Override
        public void close()
        {
        }
    };

    /**
     * This has the same shape as emptyPositionIterator but uses cover-position accessors; both
     * cover methods return -1, as getTextLength does.
     */
    public static final IndexValueIterator EMPTY_INDEX_VALUE_ITERATOR = new IndexValueIterator() {
        @Override
        public int getSize() {
            return 0;
        }

        // Returns -1 for "no text length or position", whereas EMPTY_OID_WITH_LENGTH reports 0 for
        // its text length.
        @Override
        public int getTextLength() {
            return -1;
        }

        // -1 marks that no position is covered, the same sentinel used for text length in this
        // iterator.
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

    /**
     * getValues throws IllegalStateException because hasNext is false from the start, so there is
     * never a current key whose values could be returned.
     */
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
            throw new IllegalStateException();
        }
    };

    /**
     * nextValue returns 0 here instead of throwing, so callers must check hasNextValue first.
     */
    public final static OidWithLengthIterator EMPTY_OID_WITH_LENGTH = new OidWithLengthIterator() {
        @Override
        public long nextValue() {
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

    /**
     * Behaves like emptyScoredIterator method for method, but is typed as OidWithScoreIterator and
     * defines no close.
     */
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
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "iterator is empty, getScore should never be called!");
        }
        @Override
        public int getQueryResultSizeEstimation() {
            return 0;
        }
    };
}
