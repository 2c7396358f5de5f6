/*
 * Besides the scored iteration, gives sumOfSquaredWeights for the query norm, and takes the Lucene
 * similarity and the normalize flag from the query that uses it.
 */
package com.minetra.core.index;

import org.apache.lucene.search.similarities.Similarity;

/**
 * A scored oid iterator used as a sub-scorer of a full-text query: the score depends on the
 * similarity and on whether it is normalized, and the weight enters the query norm.
 */
public interface OidWithPreScoreIterator extends OidWithScoreIterator {

    public float sumOfSquaredWeights();

    public void setNormalize(boolean normalize);

    public void setSimilarity(Similarity similarity);
}
