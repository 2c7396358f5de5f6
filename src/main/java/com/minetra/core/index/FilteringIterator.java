/*
 * Wraps an IndexCursor and yields only values the predicate accepts, buffering one accepted value
 * between hasNext and next; currentNode passes straight through.
 */
package com.minetra.core.index;

import com.google.common.base.Predicate;

public class FilteringIterator implements IndexCursor {

    private final IndexCursor iterator;
    private final Predicate<Object> filter;
    private Object value;
    
    public FilteringIterator(IndexCursor rangeIterator, Predicate<Object> filter) {
        this.iterator = rangeIterator;
        this.filter = filter;
    }

    @Override
    public IndexIterator2 currentNode() {
        return iterator.currentNode();
    }
    
    @Override
    public boolean hasNext() {
        // A buffered value means hasNext already answered true. Null doubles as the empty marker,
        // so a null from the wrapped cursor ends iteration.
        if (value != null) {
            return true;
        }
        
        if (! iterator.hasNext()) { 
            return false;
        }
        
        value = nextAccepted();
        
        return value != null;
    }

    @Override
    public Object next() {
        if (value != null) {
            Object ret = value;
            value = null;
            return ret;
        }
        
        // Without a prior hasNext, next pulls directly and returns null when nothing further
        // passes.
        return nextAccepted();
    }

    private Object nextAccepted() {
        Object next;
        // Skips rejected values until one passes or the wrapped cursor returns null.
        do {
            next = iterator.next();
            if (next == null) {
                return null;
            }
        } while (! filter.apply(next));
        return next;
    }
    
}
