/*
 * A scored iterator whose scoring is set through a Lucene Similarity, a normalization flag and a
 * sum of squared weights.
 */
package com.minetra.core.index;

import org.apache.lucene.search.similarities.Similarity;

public interface SimilarityScorer extends ScoredValueIterator {
    void setNormalize(boolean normalize);

    float sumOfSquaredWeights();

    void setSimilarity(Similarity similarity);
}
