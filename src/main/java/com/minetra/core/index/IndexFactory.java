package com.minetra.core.index;

/**
 * Indexes are opened or created by file name.
 */
public interface IndexFactory
{
    public TypedRangeIterator openIndex(String filename);
    
    public CountedIndex createKeyNode(String filename);
    
    public CountedIndex createRangeNode(String filename, int depth); 
}
