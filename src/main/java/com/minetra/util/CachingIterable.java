package com.minetra.util;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * This class wraps an (anonymous or lambda) Iterator over T values, so that iterator can later be iterated over
 * multiple times. Values are cached as they are read from the wrapped iterator.
 *
 * @param <T> the element type
 */
public class CachingIterable<T> implements Iterable<T> {
    private final List<T> cache;
    private final Iterator<? extends T> it;

    public CachingIterable(final Iterator<? extends T> it) {
        this.cache = Lists.newArrayList();
        this.it = it;
    }

    @Override
    public Iterator<T> iterator() {
        return new CachingIterator();
    }

    private final class CachingIterator implements Iterator<T> {
        private int index;

        @Override
        public boolean hasNext() {
            // Values cached by any iterator are replayed first, then the wrapped iterator is read.
            return (index < CachingIterable.this.cache.size()) || CachingIterable.this.it.hasNext();
        }

        @Override
        public T next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            if (index < CachingIterable.this.cache.size()) {
                return CachingIterable.this.cache.get(index++);
            }
            final T val = CachingIterable.this.it.next();
            // Only values read fresh from the wrapped iterator are cached, so replayed values are
            // never added twice.
            CachingIterable.this.cache.add(val);
            index++;
            return val;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
