package com.minetra.xquery.fts.search;

import com.minetra.core.index.IndexIteratorFactory;
import com.minetra.core.index.ValueMatcher;
import com.minetra.core.index.fts.TokenSource2;

import java.io.Serializable;
import java.util.Set;

import org.apache.lucene.search.DefaultSimilarity;
import org.apache.lucene.search.similarities.Similarity;

/**
 * Every query starts with boost 1, score calculation off and its own DefaultSimilarity instance.
 */
public abstract class Query implements TokenSource2, Serializable {
    private float boost = 1;
    /**
     * Defaults to false, so isSearchable is false until setNeedsScore(true) is called.
     */
    private boolean calculateScore;

	private Similarity similarity = new DefaultSimilarity();

    /**
     * @return a copy of this query
     */
    public abstract Query copy();

    abstract ValueMatcher createWeight(IndexIteratorFactory index);
    
    public abstract void extractTerms( final IndexIteratorFactory index, final Set<String> terms );

    /**
     * Adds term to given set without expanding wildcard terms.
     * 
     * @param terms The set to add the terms to.
     */
    public abstract void collectTerms(final Set<String> terms );

	public abstract void addTokens( final PositionSink terms, final int offset );
    
    /**
     * @return true if this query is 'deep', i.e. connectable with subqueries.
     */
    @Override
	public abstract boolean isAppendable();

    public abstract QueryType getType();

    /**
     * Sets the boost for this query clause to b. The boost is 1.0 by default.
     * @param b  the boost
     */
    public void setBoost(float b) {
      boost = b;
    }

    /**
     * Gets the boost for this clause. The boost is 1.0 by default.
     * @return b  the boost
     */
    public float getBoost() {
      return boost;
    }
       
    /**
     * Enables or disables score calculation for this query.
     * @param calculate whether the score should be calculated
     */
    public void setNeedsScore(final boolean calculate) {
        // Composite queries override this to push the flag down to their sub-queries.
        calculateScore = calculate;
    }
    
    /**
     * @return whether a matcher looking for this query should calculate score or not
     */
    @Override
	public final boolean isSearchable() {
        return calculateScore;
    }
    
    public Similarity getSimilarity() {
        return similarity;
    }

    /**
     * Composite queries override this to pass the similarity on to their sub-queries.
     */
    public void setSimilarity(Similarity sim) {
        this.similarity = sim;
    }
    
    /**
     * Validates the query.
     */
    public void validate() {}
    
    /**
     * Returns the query as a string.
     *
     * @return The query as a string.
     */
    public String toQueryString() {
        return toString();
    }
}
