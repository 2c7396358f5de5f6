package com.minetra.xquery.fts.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.minetra.core.index.IndexCursor;
import com.minetra.util.ComparableRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.apache.lucene.search.similarities.DefaultSimilarity;
import org.apache.lucene.search.similarities.Similarity;
import org.junit.jupiter.api.Test;

/**
 * An exact phrase matches a node when its terms stand at consecutive word positions there, in
 * query order.
 */
class PositionalPhraseScorerTest {

    /** The postings of one term: for each node id, the word positions of the term in it. */
    private static final class Postings implements IndexCursor {
        private final TreeMap<Long, int[]> positions = new TreeMap<Long, int[]>();
        private final List<Long> nodes;
        private int nextNode;
        private int[] current;
        private int nextPosition;
        private int lastPosition;

        Postings(Object... nodeAndPositions) {
            for (int i = 0; i < nodeAndPositions.length; i += 2) {
                positions.put(((Number) nodeAndPositions[i]).longValue(), (int[]) nodeAndPositions[i + 1]);
            }
            nodes = new ArrayList<Long>(positions.keySet());
        }

        public boolean hasNextValue() {
            return nextNode < nodes.size();
        }

        public long nextValue() {
            long node = nodes.get(nextNode++);
            current = positions.get(node);
            nextPosition = 0;
            return node;
        }

        public boolean hasPositions() {
            return current != null && nextPosition < current.length;
        }

        public int nextPosition() {
            lastPosition = current[nextPosition++];
            return lastPosition;
        }

        public int getStartOffset() {
            return 0;
        }

        public int getEndOffset() {
            return 0;
        }

        public int getTextLength() {
            return 10;
        }

        public int getSize() {
            return nodes.size();
        }

        public ComparableRange<Date> getLastModified() {
            return null;
        }

        public long getCount() {
            return nodes.size();
        }

        public int getMatchLength() {
            return 1;
        }

        public void addPositions(List<Integer> container) {
            container.clear();
            container.add(lastPosition);
        }

        public void removePositions(List<Integer> container) {
            container.clear();
            container.add(1);
        }

        public void setDiscountOverlaps(boolean discountOverlaps) {
        }

        public float getNorm() {
            return 1f;
        }

        public void setSimilarity(Similarity similarity) {
        }

        public double getScore() {
            return 1.0;
        }

        public List<Collection<String>> getIndexPathsValues() {
            return null;
        }

        public int getQueryResultSizeEstimation() {
            return nodes.size();
        }
    }

    private static int[] at(int... positions) {
        return positions;
    }

    /** The nodes where the terms form the phrase; term i stands i words after the first. */
    private static List<Long> phrase(Postings... terms) {
        int[] offsets = new int[terms.length];
        for (int i = 0; i < terms.length; i++) {
            offsets[i] = i;
        }
        PositionalPhraseScorer scorer = new PositionalPhraseScorer(terms, offsets, offsets.clone(), false,
                new DefaultSimilarity());
        List<Long> hits = new ArrayList<Long>();
        while (scorer.hasNextValue()) {
            hits.add(scorer.nextValue());
        }
        return hits;
    }

    @Test
    void adjacentTermsInQueryOrderMatch() {
        Postings hello = new Postings(1, at(3), 2, at(1), 3, at(2, 7), 4, at(5));
        Postings world = new Postings(1, at(4), 2, at(5), 3, at(8), 5, at(6));
        // node 2: the terms are apart; node 3: the second occurrence of hello is followed by
        // world; nodes 4 and 5 hold only one of the terms
        assertEquals(Arrays.asList(1L, 3L), phrase(hello, world));
    }

    @Test
    void termsInTheWrongOrderDoNotMatch() {
        Postings hello = new Postings(1, at(4));
        Postings world = new Postings(1, at(3));
        assertEquals(Arrays.asList(), phrase(hello, world));
    }

    @Test
    void threeTermPhrase() {
        Postings a = new Postings(1, at(0, 10), 2, at(0));
        Postings b = new Postings(1, at(11), 2, at(1));
        Postings c = new Postings(1, at(1, 12), 2, at(3));
        assertEquals(Arrays.asList(1L), phrase(a, b, c));
    }

    @Test
    void aTermWithoutPostingsMatchesNothing() {
        PositionalPhraseScorer scorer = new PositionalPhraseScorer(
                new IndexCursor[] {new Postings(1, at(0)), new Postings()}, new int[] {0, 1}, new int[] {0, 1},
                false, new DefaultSimilarity());
        assertFalse(scorer.hasNextValue());
    }

    @Test
    void theSameTermTwiceNeedsTwoAdjacentOccurrences() {
        Postings first = new Postings(1, at(5), 2, at(2, 3));
        Postings second = new Postings(1, at(5), 2, at(2, 3));
        assertEquals(Arrays.asList(2L), phrase(first, second));
    }
}
