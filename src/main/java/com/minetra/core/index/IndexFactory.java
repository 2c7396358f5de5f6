package com.minetra.core.index;

/**
 * Indexes are opened or created by file name.
 */
public interface IndexFactory
{
    public TypedRangeIterator openIndex(String filename);
    
    public CountedIndex lookup(String term);
    
    public CountedIndex lookup(String term, int lockType); 
}
