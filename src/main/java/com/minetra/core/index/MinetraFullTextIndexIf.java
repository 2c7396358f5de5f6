/*
 * Declares what callers need from a full-text index: searching, the analyzer that tokenizes text,
 * result filtering, leading-wildcard support and turning a stored key back into a node.
 */
package com.minetra.core.index;

import com.google.common.base.Predicate;
import com.minetra.core.index.fts.FullTextQuery;
import com.minetra.dom.DomNode;
import com.minetra.index.interfaces.PathStep;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;

public interface MinetraFullTextIndexIf {

    public OidWithScoreIterator fullTextSearch(FullTextQuery query, List<?> indexedDocuments,
        int maxResults, Predicate<Object> indexFilter, List<List<PathStep>> indexedPredicatePaths);

    public Analyzer getAnalyzer();
    
    /**
     * MinetraFullTextIndex returns the iterator as given, so callers cannot rely on this step to
     * drop duplicate keys.
     */
    Iterator<XQueryValueIf> filterDuplicateKeys(Iterator<XQueryValueIf> result, FullTextQuery query);

    /**
     * When true, MinetraFullTextIndex stores every rotation of each token, so a term can be
     * matched with a leading wildcard.
     */
    boolean getAllowLeadingWildcard();
    
    DomNode createNodeFromValue(long value, int termCount);

}
