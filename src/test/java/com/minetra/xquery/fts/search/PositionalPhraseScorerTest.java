/*
 * Checks PositionalPhraseScorer on exact phrases built from TestPostings cursors. The phrase
 * helper gives term i offset i and collects every node the scorer returns. A node is a hit only
 * when each term stands its offset after the first. The cases cover reversed order, a term with no
 * postings, and the same term twice.
 */
package com.minetra.xquery.fts.search;

import static com.minetra.xquery.fts.search.TestPostings.at;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.minetra.core.index.IndexCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.search.similarities.DefaultSimilarity;
import org.junit.jupiter.api.Test;

/**
 * An exact phrase matches a node when its terms stand at consecutive word positions there, in
 * query order.
 */
class PositionalPhraseScorerTest {

    /** The nodes where the terms form the phrase; term i stands i words after the first. */
    private static List<Long> phrase(TestPostings... terms) {
        // Offsets 0, 1, 2 ... mean each term must follow the previous one directly.
        int[] offsets = new int[terms.length];
        for (int i = 0; i < terms.length; i++) {
            offsets[i] = i;
        }
        // The same offsets go in for both offset arguments, as two separate arrays.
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
        TestPostings hello = new TestPostings(1, at(3), 2, at(1), 3, at(2, 7), 4, at(5));
        TestPostings world = new TestPostings(1, at(4), 2, at(5), 3, at(8), 5, at(6));
        // node 2: the terms are apart; node 3: the second occurrence of hello is followed by
        // world; nodes 4 and 5 hold only one of the terms
        assertEquals(Arrays.asList(1L, 3L), phrase(hello, world));
    }

    @Test
    void termsInTheWrongOrderDoNotMatch() {
        TestPostings hello = new TestPostings(1, at(4));
        TestPostings world = new TestPostings(1, at(3));
        // World stands one word before hello, not after, so node 1 fails.
        assertEquals(Arrays.asList(), phrase(hello, world));
    }

    @Test
    void threeTermPhrase() {
        TestPostings a = new TestPostings(1, at(0, 10), 2, at(0));
        TestPostings b = new TestPostings(1, at(11), 2, at(1));
        TestPostings c = new TestPostings(1, at(1, 12), 2, at(3));
        // In node 1, a at 10, b at 11 and c at 12 match; a at 0 with c at 1 does not, since b is
        // not at 1. Node 2 fails because c would need position 2.
        assertEquals(Arrays.asList(1L), phrase(a, b, c));
    }

    @Test
    void aTermWithoutPostingsMatchesNothing() {
        PositionalPhraseScorer scorer = new PositionalPhraseScorer(
                new IndexCursor[] {new TestPostings(1, at(0)), new TestPostings()}, new int[] {0, 1}, new int[] {0, 1},
                false, new DefaultSimilarity());
        // The second cursor is empty, so no node holds both terms and the scorer is empty from the
        // start.
        assertFalse(scorer.hasNextValue());
    }

    @Test
    void theSameTermTwiceNeedsTwoAdjacentOccurrences() {
        TestPostings first = new TestPostings(1, at(5), 2, at(2, 3));
        TestPostings second = new TestPostings(1, at(5), 2, at(2, 3));
        // Node 1 has one occurrence at 5 and would need another at 6; node 2 has 2 and 3.
        assertEquals(Arrays.asList(2L), phrase(first, second));
    }
}
