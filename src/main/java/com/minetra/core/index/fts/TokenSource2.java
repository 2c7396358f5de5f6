package com.minetra.core.index.fts;

import com.minetra.core.index.FullTextResults;
import com.minetra.core.index.IndexIteratorFactory;

/**
 * A token source turned into FullTextResults on demand. The iterator factory is passed in on each
 * call.
 */
public interface TokenSource2 {

    /**
     * Converts this source into full-text results, using the given iterator factory.
     * 
     * @param iterators
     *            the iterator factory to use
     * 
     * @return the results
     */
    public FullTextResults convert(IndexIteratorFactory iterators);

    public boolean isSearchable();

    public boolean isAppendable();

}
