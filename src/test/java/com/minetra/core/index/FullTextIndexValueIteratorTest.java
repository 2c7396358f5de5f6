/*
 * Checks how FullTextIndexValueIterator scores each node in one word's postings, using Lucene's
 * DefaultSimilarity. A hand-built Postings cursor supplies node ids, text lengths and positions.
 * The iterator wraps it together with the count of indexed values, which feeds the idf weight.
 * Each test calls nextValue before reading getScore, getFrequency or getTextLength, because these
 * describe the current entry.
 */
package com.minetra.core.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.lucene.search.similarities.DefaultSimilarity;
import org.junit.jupiter.api.Test;

/**
 * Scoring of the nodes a full-text index finds for one word: the more often the word occurs in a
 * node's text and the shorter the text, the higher the score.
 */
class FullTextIndexValueIteratorTest {

    /**
     * The index values of one word: node ids, their text lengths and the word's positions.
     */
    private static final class Postings implements IndexValueIterator {
        private final long[] oids;
        private final int[] lengths;
        private final int[][] positions;
        /**
         * Starts at -1 so that the first nextValue, which pre-increments, lands on index 0.
         * getTextLength and the position methods read lengths[value] and positions[value], so they
         * may be called only after a nextValue.
         */
        private int value = -1;
        /**
         * Index of the next position to hand out within positions[value]. nextValue resets it to
         * 0, so each node's positions are read from the start.
         */
        private int position;

        Postings(long[] oids, int[] lengths, int[][] positions) {
            this.oids = oids;
            this.lengths = lengths;
            this.positions = positions;
        }

        @Override
        public int getSize() {
            return oids.length;
        }

        @Override
        public int getTextLength() {
            return lengths[value];
        }

        @Override
        public int coversLastPosition() {
            return -1;
        }

        @Override
        public int coversStartPosition() {
            return -1;
        }

        @Override
        public boolean hasNextPosition() {
            // A null positions array models postings stored without positions. The frequency test
            // expects the iterator to count 1 for such postings.
            if (positions == null) {
                throw new UnsupportedOperationException();
            }
            return position < positions[value].length;
        }

        @Override
        public int nextPosition() {
            return positions[value][position++];
        }

        @Override
        public boolean hasNextValue() {
            // True while an id remains after the current index; for example, with 3 ids and value
            // 1, the check is 2 < 3.
            return value + 1 < oids.length;
        }

        @Override
        public long nextValue() {
            position = 0;
            return oids[++value];
        }
    }

    /**
     * Passes the number of indexed values, which the iterator uses as the collection size for idf.
     * The normalize flag decides whether idf enters the score, as the second test shows with
     * false.
     */
    private static FullTextIndexValueIterator scored(Postings postings, long indexedValues, boolean normalize) {
        FullTextIndexValueIterator iterator = new FullTextIndexValueIterator(postings, indexedValues);
        iterator.setSimilarity(new DefaultSimilarity());
        iterator.setNormalize(normalize);
        return iterator;
    }

    @Test
    void nodesWithMoreOccurrencesAndShorterTextsScoreHigher() {
        // Nodes 10 and 20 have texts of length 4 and node 30 a text of length 16. Node 10 holds
        // the word twice.
        Postings postings = new Postings(new long[] { 10, 20, 30 }, new int[] { 4, 4, 16 },
                new int[][] { { 0, 2 }, { 1 }, { 3 } });
        FullTextIndexValueIterator iterator = scored(postings, 100, true);

        assertTrue(iterator.hasNextValue());
        assertEquals(10, iterator.nextValue());
        // normalized: tf(2) * norm(4) = sqrt(2) * 0.5, without idf
        assertEquals(Math.sqrt(2) * 0.5, iterator.getScore(), 1e-6);
        assertEquals(20, iterator.nextValue());
        // Node 20 scores tf(1) = 1 times norm(4) = 1/sqrt(4) = 0.5.
        assertEquals(0.5, iterator.getScore(), 1e-6);
        assertEquals(30, iterator.nextValue());
        // Node 30 scores tf(1) = 1 times norm(16) = 1/sqrt(16) = 0.25, so the longer text ranks
        // lowest.
        assertEquals(0.25, iterator.getScore(), 1e-6);
        assertFalse(iterator.hasNextValue());
    }

    @Test
    void withoutNormalizationTheScoreIsWeightedByTheWordsRarity() {
        Postings postings = new Postings(new long[] { 20 }, new int[] { 4 }, new int[][] { { 1 } });
        FullTextIndexValueIterator iterator = scored(postings, 100, false);

        // The score and the weights describe the current value, so the cursor must be moved first.
        iterator.nextValue();
        // idf = 1 + ln(100 / (1 + 1))
        double idf = 1 + Math.log(100.0 / 2);
        // tf(1) * norm(4) = 0.5, scaled once by idf. The looser tolerance allows for float
        // rounding inside the similarity.
        assertEquals(0.5 * idf, iterator.getScore(), 1e-4);
        // For a single value the sum of squared weights is idf squared, compared here as a float.
        assertEquals((float) (idf * idf), iterator.sumOfSquaredWeights(), 1e-3);
    }

    @Test
    void theFrequencyCountsTheWordsPositionsOrOneWithoutPositions() {
        // Three positions give a frequency of 3. The same node without positions must still count
        // as one occurrence.
        FullTextIndexValueIterator withPositions = scored(
                new Postings(new long[] { 10 }, new int[] { 8 }, new int[][] { { 0, 3, 5 } }), 10, true);
        withPositions.nextValue();
        assertEquals(3, withPositions.getFrequency());

        FullTextIndexValueIterator withoutPositions = scored(
                new Postings(new long[] { 10 }, new int[] { 8 }, null), 10, true);
        withoutPositions.nextValue();
        assertEquals(1, withoutPositions.getFrequency());
    }

    @Test
    void aStoredTextLengthOfZeroCountsAsOne() {
        FullTextIndexValueIterator iterator = scored(
                new Postings(new long[] { 10 }, new int[] { 0 }, new int[][] { { 0 } }), 10, true);
        iterator.nextValue();
        assertEquals(1, iterator.getTextLength());
        // A length of 1 gives norm 1/sqrt(1) = 1, and with tf(1) = 1 the normalized score is
        // exactly 1.
        assertEquals(1.0, iterator.getScore(), 1e-6);
    }
}
