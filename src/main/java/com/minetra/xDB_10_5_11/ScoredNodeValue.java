/*
 * Node value paired with a relevance score. withSession rebinds the node and then reapplies the
 * score through withScore. equals and hashCode defer to NodeValue, so the score is not consulted
 * by them.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomNode;
import com.minetra.kernel.Session;

public class ScoredNodeValue extends NodeValue {

    private Double score;
    
    public ScoredNodeValue(DomNode node, double score ) 
    {
        super(node);
        this.score = score;
    }
    
    /**
     * Rebinds the node, then reattaches this score through withScore.
     */
    public XQueryValue withSession(Session session) {
        return getDomNode().withSession(session).withScore(score);
    }
          
    @Override
    public Double getScore()
    {
        return score;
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
