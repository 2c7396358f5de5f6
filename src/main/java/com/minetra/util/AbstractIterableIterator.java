package com.minetra.util;

import com.minetra.util.interfaces.IterableIterator;

/**
 * Abstract base class for an {@link IterableIterator}.
 * 
 * @param <T> the element type of the iterator
 */
public abstract class AbstractIterableIterator<T> implements IterableIterator<T> {

    /**
     * Returns this, so the object serves one for-each loop; a second loop resumes where the first
     * stopped.
     */
    @Override
    public final IterableIterator<T> iterator() {
        return this;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
