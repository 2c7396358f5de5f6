package com.minetra.core.index;

import com.google.common.base.Predicate;
import com.minetra.core.index.fts.TokenSource2;
import com.minetra.dom.DomNode;
import com.minetra.index.interfaces.PathStep;
import com.minetra.xDB_10_3_0.Item;

import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;

/**
 * Interface that full text searchable indexes need to implement 
 *
 * @see FullTextIndex
 */
public interface FullTextSearchable {
    
    
    /**
     * Searches this index for the given query.
     * @param scores the query
     * @param pathSteps path steps to search
     * @param offset
     * @param predicate
     * @param restrictions
     * @return the results
     */
    public FullTextResults search(TokenSource2 scores, List<?> pathSteps, int offset, Predicate<Object> predicate, List<List<PathStep>> restrictions);


    /**
     * Returns the analyzer that is used by this fulltext index.
     */
    public Analyzer getAnalyzer();

    
    /**
     * Filter query hits for the given query.
     * @param query full text query
     * @return the filtered query hits
     */
    public Iterator<Item> filter(Iterator<Item> iter, TokenSource2 query);
    
    
    /**
     * Check if a leading wildcard (<code>*</code>) is allowed.
     */
    public boolean getAllowLeadingWildcard();

    /**
     * Returns a DomNode for an index hit.
     */
    public DomNode findNode(long hit, int slot);
    
}
