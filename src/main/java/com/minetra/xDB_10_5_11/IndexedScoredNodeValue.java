/*
 * Scored node value that also carries, for each node, collections of index path values. Both
 * rebinding methods build a new instance that passes along the same list reference. Equality and
 * hashing defer to ScoredNodeValue, so the index values play no part in them.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomNode;
import com.minetra.kernel.Session;

import java.util.Collection;
import java.util.List;

public class IndexedScoredNodeValue extends ScoredNodeValue {
    private final List<Collection<String>> indexPathsValues;

    public IndexedScoredNodeValue(DomNode node, double score, List<Collection<String>> indexPathsValues) {
        super(node, score);
        this.indexPathsValues = indexPathsValues;
    }

    @Override
    public XQueryValue withSession(Session session) {
        // The node is rebound to the session, while the score and the index values are kept
        // unchanged.
        return new IndexedScoredNodeValue(getDomNode().forSession(session), getScore(), indexPathsValues);
    }

    @Override
    public XQueryValue withScore(double score) {
        return new IndexedScoredNodeValue(getDomNode(), score, indexPathsValues);
    }

    @Override
    public List<Collection<String>> getIndexPathsValues() {
        return indexPathsValues;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
