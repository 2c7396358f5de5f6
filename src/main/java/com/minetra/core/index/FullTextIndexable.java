/*
 * Declares what query code needs from a full-text index: scored search over keys, the analyzer
 * that splits text into terms, result filtering, the leading-wildcard setting, and node lookup
 * from a stored index value.
 */
package com.minetra.core.index;

import com.google.common.base.Predicate;
import com.minetra.core.index.fts.FtsIndexAccess;
import com.minetra.dom.DomNode;
import com.minetra.index.interfaces.PathStep;
import com.minetra.xDB_10_5_11.XQueryValue;

import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;

public interface FullTextIndexable {
    ScoredValueIterator search(FtsIndexAccess query, List< ? > keys, int max, Predicate<Object> condition,
            List<List<PathStep>> indexPaths);

    Analyzer getAnalyzer();

    Iterator<XQueryValue> filterResults(Iterator<XQueryValue> result, FtsIndexAccess query);

    /**
     * FullTextIndex returns its leading-wildcard option here and, when it is set, indexes every
     * rotation of each term.
     */
    boolean getAllowLeadingWildcard();

    DomNode getNode(long indexValue, int docBase);

    Iterator<DomNode> getNodes(long indexValue, int docBase);

    boolean hasVersionInfo();

    boolean isVersioned();
}
