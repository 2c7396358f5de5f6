/*
 * Wraps a key iterator and passes keys through while they begin with a prefix. With index -1, each
 * key is itself the string tested; otherwise each key is a List and its element at that position
 * is tested. hasNext fetches one key ahead into nextKey, and next moves it into currentKey for
 * getNodes.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.core.index.DomIndexKeyIterator;
import com.minetra.dom.DomMinetraNodeIteratorIf;
import com.minetra.util.AbstractIterableIterator;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * An iterator over a collection of keys that start with the given string prefix.
 */
final class StartsWithKeyIterator extends AbstractIterableIterator<Object> implements DomIndexKeyIterator {
    private final String prefix;
    private final DomIndexKeyIterator iterator;
    private final int index;

    private Object currentKey;
    private Object nextKey;

    public StartsWithKeyIterator(final String prefix, DomIndexKeyIterator iterator, final int index) {
        this.prefix = prefix;
        this.iterator = iterator;
        this.index = index;
    }

    /**
     * Stops at the first key that fails the prefix test instead of skipping it, so only a leading
     * run of matching keys is returned.
     */
    private Object getNext() {
        if (iterator.hasNext()) {
            Object key = iterator.next();

            Object keyObject = index == -1 ? key : ((List) key).get(index);
            String keyString = (String) keyObject;
            if (keyString.startsWith(prefix)) {
                return key;
            }
        }
        return null;
    }

    @Override
    public boolean hasNext() {
        if (nextKey == null) nextKey = getNext();
        return nextKey != null;
    }

    @Override
    public Object next() {
        if (!hasNext()) throw new NoSuchElementException();
        currentKey = nextKey;
        nextKey = null;
        return currentKey;
    }

    @Override
    public DomMinetraNodeIteratorIf getNodes() {
        // Valid only after next has returned a key; the nodes come from the wrapped iterator at
        // its current position.
        if (currentKey == null) throw new IllegalStateException();
        return iterator.getNodes();
    }
}
