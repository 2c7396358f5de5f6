/*
 * Declares lookup of a term's values and iteration over keys starting with a term.
 */
package com.minetra.core.index;

public interface FullTextIndexLookup { 

    FullTextIndexKeyIterator getKeyIteratorStartingWith(String term);
    
    IndexValueWithMetricsIterator lookup(String term);
}
