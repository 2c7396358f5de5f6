package com.minetra.core.index;

import com.google.common.base.Predicate;

/**
 * Wrapper around an {@link IndexKeyWithPositionsIterator} which
 * removes all elements for which filter returns false. 
 */
public class FilteredIndexKeyWithPositionsIterator implements IndexKeyWithPositionsIterator {

    private final IndexKeyWithPositionsIterator rangeIterator;
    private final Predicate<Object> filter;
    /**
     * Element fetched by hasNext and not yet returned. Null means none is buffered, so a null
     * element cannot pass through.
     */
    private Object lookahead;

    /**
     * Constructs a new <code>FilteredIndexKeyWithPositionsIterator</code> given a 
     * {@link IndexKeyWithPositionsIterator} to iterate over and a filter.
     * @param rangeIterator the value range to access objects thru
     * @param filter the filter to apply. Objects for which <code>filter.apply</code>
     * returns false are filtered out.
     */
    public FilteredIndexKeyWithPositionsIterator(IndexKeyWithPositionsIterator rangeIterator, Predicate<Object> filter) {
        this.rangeIterator = rangeIterator;
        this.filter = filter;
    }

    @Override
    public IndexValueIterator getValues(){
        return rangeIterator.getValues();
    }

    @Override
    public boolean hasNext() {
        if (lookahead != null) return true;
        if (!rangeIterator.hasNext()) return false;
        // Pulls ahead to find an element that passes the filter; null means the wrapped iterator
        // ran out first.
        lookahead = getNext();
        return lookahead != null;
    }

    @Override
    public Object next() {
        if (lookahead != null) {
            Object ret = lookahead;
            lookahead = null;
            return ret;
        }
        // Without a prior hasNext, next returns null at the end instead of throwing.
        return getNext();
    }

    /** 
     * Gets the next element from the wrapped iterator.
     * @return the next element, or <code>null</code> if there is no such element
     */
    private Object getNext() {
        Object next;
        // The wrapped iterator signals exhaustion by returning null from next.
        while ((next=rangeIterator.next())!=null) { 
            if (filter.apply(next)) {
                return next;
            }
        }
        return null;
    }

}
