package com.minetra.xquery.fts.search;

import com.minetra.core.index.IndexCursor;

import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.search.similarities.TFIDFSimilarity;

final class SloppyPhraseScorer extends PositionalScorer {
    private final int slop;

    SloppyPhraseScorer(IndexCursor[] tps, int[] offsets,
            int[] queryPositions, int slopValue, boolean needsScore,
            Similarity similarity) {
        super(tps, offsets, queryPositions, needsScore, similarity);
        slop = slopValue;
    }

    /**
     * Scores a candidate document for sloppy phrase occurrences. The return
     * value is the sum of the sloppy frequencies of the occurrences whose
     * match length is within the slop; when no score is needed it stops after
     * the first pass.
     */
    float computeFrequency()
    {
        // pq is rebuilt for every document because each PhrasePositions is reset to its first
        // position below.
        termQueue.clear(); //
        // collect first position and end position of a phrase instance
        int next;
        // end holds the largest current position over all terms. An occurrence spans from the
        // smallest position to end.
        int end = 0;
        for (TermPosition pp = headTerm; pp != null; pp = pp.nextTerm) {
            pp.resetPositions();
            if (pp.position > end)
                end = pp.position;
            termQueue.add(pp); // build pq from list
        }
        float freq = 0.0f;

        boolean done = false;
        do {
            TermPosition pp = (TermPosition) termQueue.remove();
            int start = pp.position;
            next = ((TermPosition) termQueue.peek()).position;
            // Advances the lowest term while it stays at or below the next lowest, keeping in
            // start the last position not past next.
            for (int pos = start; pos <= next; pos = pp.position) {
                start = pos; // advance head's position until next or
                // nextposition
                if (!pp.loadPositions()) {
                    done = true;
                    break; // exhausted a list
                }
            }
            // Example: start 3 and end 5 give matchLength 2, which is counted only if slop is at
            // least 2.
            int matchLength = end - start;
            if (matchLength <= slop) {
                freq += ((TFIDFSimilarity) similarity).sloppyFreq(matchLength);
            }
            if (pp.position > end)
                end = pp.position;
            termQueue.add(pp); // restore pq
        } while (!done && needsScore); // if needsScore == false -> stop after
        // first occurrence
        return freq;
    }

    @Override
    void initTerms() {
    }

    @Override
    float computeWeight() {
        return PositionalPhraseScorer.sumWeights(headTerm);
    }
}
