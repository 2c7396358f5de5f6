package com.minetra.util;

import java.util.Collections;
import java.util.Iterator;

/**
 * Wraps an {@link Iterator} and returns its elements as a
 * {@link com.minetra.util.interfaces.IterableIterator}.
 * 
 * @param <T> the element type of the wrapped iterator
 */
public final class IteratorWrapper<T> extends AbstractIterableIterator<T> {
    
    /** The wrapped iterator. */
    private final Iterator<? extends T> wrappedIterator;

    private IteratorWrapper(Iterator<? extends T> wrappedIterator) {
        this.wrappedIterator = wrappedIterator;
    }

    /**
     * Accepts an iterator over a subtype, so an Iterator<Integer> can be exposed as
     * IterableIterator<Number>.
     */
    public static <T> IteratorWrapper<T> wrap(Iterator<? extends T> wrappedIterator) {
        return new IteratorWrapper<T>(wrappedIterator);
    }
    
    public static <T> IteratorWrapper<T> empty() {
        return wrap(Collections.<T>emptySet().iterator());
    }
    
    @Override
    public boolean hasNext() {
        return wrappedIterator.hasNext();
    }

    @Override
    public T next() {
        return wrappedIterator.next();
    }

    @Override
    public void remove() {
        // Removal goes to the wrapped iterator, which decides whether it is supported.
        wrappedIterator.remove();
    }
}
