/*
 * Linked-list node around an OidWithPreScoreIterator, holding its current node id, a mask, a
 * prohibited flag and a hit counter.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.OidWithPreScoreIterator;

final class SubScorer {

    final OidWithPreScoreIterator scorer;

    final SubScorer next;

    final int mask;

    long nodeId;

    int numHits;

    private final boolean prohibited;

    SubScorer(OidWithPreScoreIterator scorer, boolean prohibited, SubScorer next, int mask) {
        this.scorer = scorer;
        this.next = next;
        this.mask = mask;
        this.prohibited = prohibited;
    }

    void setNumHits(int numHits) {
        this.numHits = numHits;
    }

    int getNumHits() {
        return this.numHits;
    }

    /**
     * Moves to the next node id; an exhausted iterator gets Long.MAX_VALUE, which sorts after
     * every real id in ScorerQueue.
     */
    void next() {
        if (scorer.hasNextValue()) {
            nodeId = scorer.nextValue();
        } else {
            nodeId = Long.MAX_VALUE;
        }
    }

    double getScore() {
        return scorer.getScore();
    }

    double sumOfSquaredWeights() {
        return scorer.sumOfSquaredWeights();
    }

    boolean isProhibited() {
        return prohibited;
    }

    public String toString() {
        return scorer.toString();
    }
}
