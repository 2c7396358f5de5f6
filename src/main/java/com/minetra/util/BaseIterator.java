/*
 * Makes an iterator its own iterable by returning itself from iterator(), so for-each loops
 * consume it, and refuses removal.
 */
package com.minetra.util;

import com.minetra.util.interfaces.IterableIterator;

/**
 * Base class for iterables and iterators.
 */
public abstract class BaseIterator<T> implements IterableIterator<T> {
    @Override
    public IterableIterator<T> iterator() {
        return this;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
