package com.minetra.util;

import java.util.Iterator;

/**
 * An iterator that casts each element of an underlying iterator to a given class.
 * 
 * @param <T> the element type of the resulting iterator
 */
public final class CastingIterator<T> extends AbstractIterableIterator<T> {
    
    /** The underlying iterator. */
    private final Iterator<?> iterator;
    
    /** The class to which elements are expected to be cast. */
    private final Class<T> clazz;

    /**
     * Instances come from create(), which infers T from the given class.
     */
    private CastingIterator(Iterator<?> iterator, Class<T> clazz) {
        this.iterator = iterator;
        this.clazz = clazz;
    }

    public static <T> CastingIterator<T> create(Iterator<?> iterator, Class<T> clazz) {
        return new CastingIterator<T>(iterator, clazz);
    }
    
    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    /**
     * Returns the next element, cast to the given class.
     * @throws ClassCastException
     *      if a next element of the underlying iterator could not be cast
     *      to the given class.
     */
    @Override
    public T next() {
        // Fails on the element itself rather than later at the caller; a null element passes
        // through, as Class.cast accepts null.
        return clazz.cast(iterator.next());
    }

    @Override
    public void remove() {
        // Unlike the base class, removal is delegated; the underlying iterator decides whether it
        // is supported.
        iterator.remove();
    }    
}
