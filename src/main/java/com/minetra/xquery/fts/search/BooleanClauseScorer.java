/*
 * Merges several clause scorers into one stream of matching node ids with combined scores.
 * addClause builds a linked list of ClauseCursor entries and gives each required or prohibited
 * clause its own mask bit. The first hasNextValue builds the coordination factors and the queue,
 * advancing every cursor once. Each next() step drains all cursors sitting on the smallest key,
 * ORs their bits and sums their scores. The key is accepted only when every required bit is set
 * and no prohibited bit is. hasNextValue and nextValue share pendingValue, so hasNextValue must
 * come before each nextValue.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.SimilarityScorer;

import java.util.Collection;
import java.util.List;

import org.apache.lucene.search.similarities.Similarity;

/**
 * Boolean combination scorer over required, optional and prohibited clauses.
 */
class BooleanClauseScorer implements SimilarityScorer {

    private ClauseCursor clauses;
    private DocKeyOrder scorerQueue;
    private int clauseCount;
    private int requiredMask;
    private int prohibitedMask;
    /**
     * Each required or prohibited clause shifts this left once; the 32nd shift moves the bit out
     * of the int and leaves 0, which addClause treats as the limit.
     */
    private int nextBit = 1;
    /**
     * 0 means nothing is buffered, and next() also returns 0 when exhausted, so a node id of 0 can
     * never be reported.
     */
    private long pendingValue;
    private double score;
    /**
     * Counts non-prohibited clauses and sizes coordFactors.
     */
    private int maxCoord;
    private float[] coordFactors;
    private final boolean needScore;
    private Similarity similarity;
    private float lastSumSquaredWeights;
    private boolean normalizeScores = true;

    public BooleanClauseScorer(boolean needScore, Similarity similarity) {
        this.needScore = needScore;
        this.similarity = similarity;
    }

    void addClause(SimilarityScorer scorer, boolean required, boolean prohibited) {
        int mask = 0;
        // Optional clauses keep mask 0, so they never affect the required or prohibited bit tests.
        if (required || prohibited) {
            if (nextBit == 0) {
                throw new IndexOutOfBoundsException("More than 32 required/prohibited clauses in query.");
            }
            mask = nextBit;
            nextBit <<= 1;
        }
        if (!prohibited) {
            maxCoord++;
        }
        if (prohibited) {
            prohibitedMask |= mask; // update prohibited mask
        } else if (required) {
            requiredMask |= mask; // update required mask
        }
        scorer.setSimilarity(similarity);
        // New clauses are prepended, so the list runs in reverse order of addition.
        clauses = new ClauseCursor(scorer, prohibited, clauses, mask); // prepend to linked list
        clauseCount++;
    }

    private void initCoordFactors() {
        // Index i holds coord(i + 1, maxCoord); with maxCoord 3, index 0 is coord(1, 3).
        coordFactors = new float[maxCoord];
        for (int i = 0; i < maxCoord; i++) {
            coordFactors[i] = similarity.coord(i + 1, maxCoord);
        }
    }

    protected void initQueue() {
        scorerQueue = new DocKeyOrder();
        for (ClauseCursor t = clauses; t != null; t = t.nextClause) {
            t.next();
            scorerQueue.add(t);
        }
    }

    public boolean hasNextValue() {
        if (pendingValue == 0) {
            pendingValue = next();
        }
        return pendingValue != 0;
    }

    public long nextValue() {
        long result = pendingValue;
        pendingValue = 0;
        return result;
    }

    // Returns the next matching node id, or 0 when there is none
    private long next() {
        long hit = 0L;
        score = 0.0;
        if (coordFactors == null) {
            initCoordFactors();
        }
        if (scorerQueue == null) {
            initQueue();
        }
        if (clauses == null) {
            return 0L;
        }
        // Long.MAX_VALUE on the top cursor is the exhausted marker, so the loop ends once the top
        // key reaches it or a hit is found.
        while (hit == 0L && ((ClauseCursor) scorerQueue.peek()).currentKey != Long.MAX_VALUE) {
            ClauseCursor ss = (ClauseCursor) scorerQueue.peek();
            long nodeId = ss.currentKey;
            int bits = ss.mask;
            int coord = 0;
            float sumOfSquaredWeights = 0;
            double score = 0;
            // The top cursor's score is added but coord is not incremented for it. For example,
            // two non-prohibited cursors on key 7 give coord 1, which selects coord(2, maxCoord).
            if (needScore && !ss.isProhibited()) {
                score = ss.getScore();
                sumOfSquaredWeights += ss.getSumOfSquaredWeights();
            }
            ss.next();
            scorerQueue.fixTop();
            ClauseCursor current = (ClauseCursor) scorerQueue.peek();
            // Each next() plus fixTop re-orders the queue, so this loop visits every other cursor
            // on the same nodeId.
            while (current.currentKey == nodeId) {
                bits |= current.mask;
                if (needScore && !current.isProhibited()) {
                    score += current.getScore();
                    sumOfSquaredWeights += current.getSumOfSquaredWeights();
                    coord++;
                }
                current.next();
                scorerQueue.fixTop();
                current = (ClauseCursor) scorerQueue.peek();
            }
            // Example: with requiredMask 0b011 and prohibitedMask 0b100, bits 0b011 is a hit and
            // bits 0b111 is rejected.
            boolean notMatchingProhibited = (bits & prohibitedMask) == 0;
            boolean matchingRequired = (bits & requiredMask) == requiredMask;
            if (notMatchingProhibited && matchingRequired && matches()) {
                hit = nodeId;
                if (needScore) {
                    this.score = score * coordFactors[coord];
                    if (normalizeScores) {
                        // The norm uses only the squared weights of the clauses that matched this
                        // node.
                        this.score *= similarity.queryNorm(sumOfSquaredWeights);
                        this.score = com.minetra.core.index.fts.SimilarityScorer.clampScore(this.score);
                    }
                    // sumOfSquaredWeights reports this sum for the last hit.
                    lastSumSquaredWeights = sumOfSquaredWeights;
                }
            }
        }
        return hit;
    }

    protected boolean matches() {
        return true;
    }

    public double getScore() {
        return score;
    }

    public List<Collection<String>> getIndexPathsValues() {
        return null;
    }

    public float sumOfSquaredWeights ( ) {
        return lastSumSquaredWeights;
    }

    public void setNormalize(boolean normalize) {
        this.normalizeScores = normalize;
    }

    @Override
    public void setSimilarity(Similarity similarity) {
        this.similarity = similarity;
    }

    @Override
    public int getQueryResultSizeEstimation() {
        return -1;
    }

    /**
     * Null until the first hasNextValue call builds the queue.
     */
    DocKeyOrder getQueue() {
        return this.scorerQueue;
    }
}
