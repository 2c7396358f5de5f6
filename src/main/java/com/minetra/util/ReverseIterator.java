package com.minetra.util;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * {@link java.util.Iterator} that is backed by a list that iterates
 * from end to start.
 */
public final class ReverseIterator<T> implements Serializable, Iterator<T> {
    private final List<T> values;
    private int position;

    private ReverseIterator(List<T> values) {
        this.values = values;
        // The size is read once; each later get indexes the list as it is at that time.
        this.position = values.size();
    }

    /**
     * Returns a Iterator that iterates through list in reversed order.
     *
     * @param list the list to iterate
     * @return iterator from the last element to the first
     */
    public static <T> ReverseIterator<T> reversed(List<T> list) {
        return new ReverseIterator<T>(list);
    }

    @Override
    public boolean hasNext() {
        return position > 0;
    }

    @Override
    public T next() {
        // Decrements before checking, so every call after the first element has been returned
        // throws NoSuchElementException.
        position--;
        if (position < 0)
            throw new NoSuchElementException("index: " + position);
        return values.get(position);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
