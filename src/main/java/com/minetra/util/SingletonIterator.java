/*
 * Iterator over exactly one element, which may be null; next returns it once, after which hasNext
 * is false and next throws NoSuchElementException.
 */
package com.minetra.util;

import java.util.NoSuchElementException;

public class SingletonIterator<T> extends BaseIterator<T>
{
    private final T element;

    private boolean pending = true;

    public SingletonIterator(T singleton)
    {
        this.element = singleton;
    }

    @Override
    public boolean hasNext()
    {
        return pending;
    }

    @Override
    public T next()
    {
        if (!pending)
            throw new NoSuchElementException();

        pending = false;

        return element;
    }
}
