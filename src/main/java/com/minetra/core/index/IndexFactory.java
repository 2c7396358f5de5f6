package com.minetra.core.index;

/**
 * Opens the term keys starting with a prefix, and the values stored under a term.
 */
public interface IndexFactory
{
    public TypedRangeIterator getKeyIteratorStartingWith(String prefix);
    
    public CountedIndex lookup(String term);
    
    public CountedIndex lookup(String term, int lockType); 
}
