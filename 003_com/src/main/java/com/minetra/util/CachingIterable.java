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
        private Iterator<? extends T> cursor;

        CachingIterator() {
            // Every new iterator first replays the values cached so far, then continues with the
            // wrapped iterator that all iterators share.
            this.cursor = CachingIterable.this.cache.iterator();
        }

        @Override
        public boolean hasNext() {
            // Once a cursor has switched to the wrapped iterator it never returns to the cache.
            if (cursor == CachingIterable.this.it) {
                return cursor.hasNext();
            } else if ((cursor == null) || !cursor.hasNext()) {
                // cached values are exhausted, continue with the wrapped iterator
                cursor = CachingIterable.this.it;
                return cursor.hasNext();
            }
            return true;
        }

        @Override
        public T next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            final T val = cursor.next();
            // Only values read fresh from the wrapped iterator are cached, so replayed values are
            // never added twice.
            if (cursor == CachingIterable.this.it) {
                CachingIterable.this.cache.add(val);
            }
            return val;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
