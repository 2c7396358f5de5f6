/*
 * Attaches a fixed score to a node value. setScore and importInto return new instances that carry
 * the score, while equality and hashing stay those of the plain node value.
 */
package com.minetra.xquery.types;

import com.minetra.dom.DomNode;
import com.minetra.kernel.Session;

/**
 * A value representing a node with a score other than 1.0 (for example from a full-text search).
 */
public class XQueryNodeValueWithScore extends XQueryNodeValue {

    private final double score;

    public XQueryNodeValueWithScore(DomNode node, double score) {
        super(node);
        this.score = score;
    }

    @Override
    public Double getScore() {
        return score;
    }

    @Override
    public XQueryValueIf setScore(double s) {
        // Returning this for an unchanged score avoids an allocation. Because score is final, any
        // other score needs a new wrapper around the same node.
        if (s == score) return this;
        return new XQueryNodeValueWithScore(asNode(), s);
    }

    @Override
    public XQueryValueIf importInto(Session session) {
        // Re-wraps the imported node so the score is kept.
        return new XQueryNodeValueWithScore(asNode().importInto(session), score);
    }

    /**
     * The score plays no part in equality or hashing.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
