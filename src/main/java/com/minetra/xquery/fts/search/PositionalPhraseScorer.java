/*
 * Phrase scorer that finds the places where all terms of the chain line up. computeFrequency
 * resets and queues every term, builds the chain, then calls advance repeatedly. It records each
 * match in the buffer with one start position and a length equal to the term count. Without
 * needsScore it stops after the first match. hasMatch links the steps: initTerms sets it, and
 * currentPosition reloads the tail term and clears it once the tail is exhausted, which ends
 * advance.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.IndexCursor;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.similarities.Similarity;

/**
 * Scorer for positional phrase queries. Matches
 * sequences of tokens from head to tail.
 */
final class PositionalPhraseScorer extends BufferedPositionsScorer {

    private final int startOffset;
    private boolean hasMatch;
    private int matchStart;
    /**
     *  invar: isEmpty or contains one single element
     */
    private final ArrayList<Integer> matchPositions = new ArrayList<Integer>();

    /**
     * Holds a single value, the number of terms, set in the constructor and read by matchLength.
     */
    private final ArrayList<Integer> matchLengths = new ArrayList<Integer>();
    private int startBoundary;
    private int endBoundary;

    PositionalPhraseScorer(IndexCursor[] tTempPosAllTerms, int[] offsets, int[] queryPositions, boolean needsScore, Similarity openSimilarity) {
        super(tTempPosAllTerms, offsets, queryPositions, needsScore, openSimilarity);
        startOffset = offsets[0];
        matchLengths.add(tTempPosAllTerms.length);
    }

    @Override
    float computeFrequency() {
        // reset all terms and queue them
        for (TermPosition pp = headTerm; pp != null; pp = pp.nextTerm) {
            pp.resetPositions();
            termQueue.add(pp);
        }
        buildChain();
        int freq = 0;
        while (advance()) {
            currentPosition();
            buffer.addMatch(matchPositions, matchLengths, matchLength(), startBoundary, endBoundary);
            freq++;
            if (!needsScore) {
                return freq;
            }
        }
        return freq;
    }

    @Override
    boolean advance() {
        if (hasMatch) {
            // The head is moved forward until it reaches or passes the tail, then rotated. The
            // loop repeats until the head no longer lags, and it returns false when the head runs
            // out of positions.
            while (headTerm.position < tailTerm.position) {
                do {
                    if (!headTerm.loadPositions()) return false;
                } while (headTerm.position < tailTerm.position);
                rotateHead();
            }
            matchStart = headTerm.position;
            collectMatchPositions();
            return true;
        } else {
            return false;
        }
    }

    private void collectMatchPositions() {
        matchPositions.clear();
        // Seeded with Integer.MAX_VALUE, then lowered to the smallest position plus offset.
        // Example: term positions 10 and 11 with offsets 0 and -1 give 10.
        matchPositions.add(Integer.MAX_VALUE);
        startBoundary = 0;
        endBoundary = 0;
        for (TermPosition pp = headTerm; pp != null; pp = pp.nextTerm) {
            int pos = pp.position + pp.offset;
            if (pos < matchPositions.get(0)) {
                matchPositions.set(0, pos);
            }
            // The last term in the chain reporting 1 or -1 sets the boundary; a 0 keeps the
            // earlier value.
            if (pp.coversStart == 1 || pp.coversStart == -1) {
                startBoundary = pp.coversStart;
            }
            if (pp.coversLast == 1 || pp.coversLast == -1) {
                endBoundary = pp.coversLast;
            }
        }
    }

    /**
     * Loads the next positions of the tail term.
     * @return the start position of the current match plus the start offset
     */
    @Override
    int currentPosition() {
        // Called after each match is found, so the tail term is already advanced before the next
        // advance.
        hasMatch = tailTerm.loadPositions();
        return matchStart + startOffset;
    }

    @Override
    void initTerms() {
        hasMatch = true;
        buffer.clearMatches();
    }

    @Override
    void fillMatchPositions(List<Integer> poses) {
        poses.clear();
        poses.addAll(matchPositions);
    }

    @Override
    void fillMatchLengths(List<Integer> lens) {
        lens.clear();
        lens.addAll(matchLengths);
    }

    @Override
    public int matchCoversEnd() {
        return endBoundary;
    }

    @Override
    public int matchCoversStart() {
        return startBoundary;
    }

    @Override
    int matchLength() {
        return matchLengths.get(0); // should contain only one value
    }

    /**
     * returns the scoring contribution of all terms
     * to a match of the full phrase.
     */
    protected static float sumWeights(TermPosition head) {
        float sumOfSquaredWeights = 0;
        TermPosition term = head;
        // The body runs before the null test, so head must not be null; the getWeight values of
        // every term in the chain are summed.
        do {
            sumOfSquaredWeights += term.getWeight();
            term = term.nextTerm;
        } while (term != null);
        return sumOfSquaredWeights;
    }

    @Override
    float computeWeight() {
        return sumWeights(headTerm);
    }

}
