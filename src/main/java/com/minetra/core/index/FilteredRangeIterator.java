/*
 * Yields only the values of a wrapped SortedIndexIterator that the predicate accepts, holding at
 * most one accepted value between hasNext and next. The index-value and value iterators come
 * straight from the wrapped iterator and are not filtered.
 */
package com.minetra.core.index;

import com.google.common.base.Predicate;

/**
 * 
 * An iterator that filters the values returned by the underlying iterator by using the guava Predicate.
 *
 */
public class FilteredRangeIterator implements SortedIndexIterator {

    private final SortedIndexIterator rangeIterator;
    private final Predicate<Object> filter;
    
    /**
     * Holds a match that hasNext found but next has not yet returned; null means nothing is
     * buffered.
     */
    private Object buffered;

    public FilteredRangeIterator(SortedIndexIterator rangeIterator, Predicate<Object> filter) {
        this.rangeIterator = rangeIterator;
        this.filter = filter;
    }

    @Override
    public IndexIterator2 getIndexValues() 
    {
        return getIndexValues(0);
    }

    @Override
    public IndexIterator2 getIndexValues(int lockType) 
    {
        return rangeIterator.getIndexValues(lockType);
    }
    
    @Override
    public boolean hasNext() 
    {
        if (buffered != null) 
        {
            return true;
        }
        
        if (!rangeIterator.hasNext()) 
        {
            return false;
        }
        
        // hasNext may consume several wrapped values; it returns false when none of the remaining
        // values match.
        buffered = this.nextMatch();
        
        if (buffered !=  null) 
        {
            return true;
        }
        
        return false;
    }

    @Override
    public Object next() 
    {
        if (buffered !=  null) 
        {
            Object ret = buffered;
            buffered = null;            
            return ret;
        }
        
        return this.nextMatch();
    }

    private Object nextMatch() 
    {
        Object next;
        while (true)
        {
            // A null from the wrapped next ends the search, so a null element is never passed
            // through.
            next = rangeIterator.next();
            if (next == null) 
            {
                return null;
            }
            if (filter.apply(next)) 
            {
                return next;
            }
        }        
    }

    @Override
    public ValueIterator getValues(int lockType)
    {
        return getIndexValues(lockType);
    }
    
    @Override
    public ValueIterator getValues()
    {
        return getIndexValues();
    }    
}
