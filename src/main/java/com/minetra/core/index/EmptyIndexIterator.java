/*
 * Supplies a TypedRangeIterator that never yields anything: hasNext reports false at once, so a
 * caller looping on hasNext never reaches next, and every accessor that would expose a current
 * cursor fails because none exists.
 */
package com.minetra.core.index;

import java.util.NoSuchElementException;

/**
 * Has no entries. The cursor accessors throw IllegalStateException, and getIndexValues and getValues
 * delegate to them, so they throw too.
 */
final class EmptyIndexIterator
    implements TypedRangeIterator
{
    @Override
    public boolean hasNext()
    {
        return false;
    }

    @Override
    public Object next()
    {
        throw new NoSuchElementException();
    }

    @Override
    public CountedIndex getFirstCursor()
    {
        throw new IllegalStateException();
    }

    @Override
    public CountedIndex getCursor(int lockType)
    {
        throw new IllegalStateException();
    }

    @Override
    public IndexIterator2 getIndexValues(int lockType)
    {
        // This compiles because CountedIndex is assignable to both IndexIterator2 and
        // ValueIterator, so the two throwing cursor accessors serve all four value methods.
        return getCursor(lockType);
    }

    @Override
    public IndexIterator2 getIndexValues()
    {
        return getFirstCursor();
    }

    @Override
    public ValueIterator getValues(int lockType)
    {
        return getCursor(lockType);
    }

    @Override
    public ValueIterator getValues()
    {
        return getFirstCursor();
    }
}
