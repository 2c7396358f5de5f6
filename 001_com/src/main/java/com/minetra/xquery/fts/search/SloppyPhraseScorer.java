package com.minetra.xquery.fts.search;

import com.minetra.core.index.SearchableIndex;

import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.search.similarities.TFIDFSimilarity;

/**
 * Phrase scorer that lets the phrase terms lie up to slop positions apart.
 */
final class SloppyPhraseScorer extends PhraseScorer {

  private final int slop;

  SloppyPhraseScorer(final SearchableIndex[] tps, final int[] offsets,
      final int[] queryPositions, final int s, final boolean needsScore,
      final Similarity similarity) {
    super(tps, offsets, queryPositions, needsScore, similarity);
    slop = s;
  }

  /**
   * Advances the cursors until the top of the priority queue holds the minimum
   * position; every window no longer than the slop adds the sloppy frequency
   * of its length.
   */
  @Override
  float computeFrequency() {
    queue.clear(); // reset priority queue

    // end holds the largest current position over all cursors, so start..end covers every term.
    int end = 0;
    for (PositionCursor pp = firstCursor; pp != null; pp = pp.next) {
      pp.initialize(); // flush cached pp data
      if (pp.position > end) {
        end = pp.position;
      }
      queue.add(pp); // build queue from list
    }

    float freq = 0F;
    boolean done = false;

    do {
      final PositionCursor pp = queue.remove();
      int start = pp.position;
      final int next = ((PositionCursor) queue.peek()).position;
      // pp moves on while it stays at or below the next-smallest cursor; start keeps its last such
      // position, the tightest window start.
      for (int pos = start; pos <= next; pos = pp.position) {
        start = pos; // advance pp to min window
        if (!pp.advanceStep()) {
          done = true; // ran out of a term -- done
          break;
        }
      }

      // Example: start 3 and end 5 give length 2, which is scored only when slop is at least 2.
      final int matchLength = end - start;
      if (matchLength <= slop) {
        freq += ((TFIDFSimilarity) similarity).sloppyFreq(matchLength); // score match
      }

      // After advancing, pp may lie beyond every other cursor, so end must be raised before it
      // goes back into the queue.
      if (pp.position > end) {
        end = pp.position;
      }
      queue.add(pp); // restore queue
    } while (!done && hasMore);

    return freq;
  }

  @Override
  void resetState() {
    // nothing to reset
  }

  @Override
  float computeNorm() {
    // norm over the whole cursor list
    return ScoreNorms.computeNorm(firstCursor);
  }
}
