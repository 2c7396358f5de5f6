/*
 * Adds index-path values, a list of string collections, to a scored node value. The list stays
 * attached when the value is rebuilt by importInto or setScore, while equality still depends only
 * on the node.
 */
package com.minetra.xquery.types;

import com.minetra.dom.DomNode;
import com.minetra.kernel.Session;

import java.util.Collection;
import java.util.List;

/**
 * A value representing a node, with a score and values for index paths.
 */
public class XQueryNodeValueWithIndexKeys extends XQueryNodeValueWithScore {

    /**
     * The list is held by reference and passed unchanged to every rebuilt instance.
     */
    private final List<Collection<String>> indexPathsValues;

    public XQueryNodeValueWithIndexKeys(DomNode node, double score, List<Collection<String>> indexPathsValues) {
        super(node, score);
        this.indexPathsValues = indexPathsValues;
    }
    
    @Override
    public XQueryValueIf importInto(Session session) {
        // Imports the node into the session, then wraps it again with the same score and keys.
        return new XQueryNodeValueWithIndexKeys(asNode().importInto(session), getScore(), indexPathsValues);
    }
    
    @Override
    public XQueryValueIf setScore(double s) {
        // Always builds a new instance, even when the score is unchanged.
        return new XQueryNodeValueWithIndexKeys(asNode(), s, indexPathsValues);
    }
    
    @Override
    public List<Collection<String>> getIndexPathsValues() {
        return indexPathsValues;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash are inherited, so the index keys never affect identity.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

}
