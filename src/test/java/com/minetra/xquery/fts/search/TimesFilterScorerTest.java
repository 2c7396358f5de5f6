/*
 * Checks TimesFilterScorer, which passes a node when its count of matches lies within inclusive
 * bounds. The occurrences fixture gives nodes 1 to 4 one to four occurrences. The tests check the
 * bounds, the first reported position and the counts kept below the top level. One test wraps a
 * PositionalWindowScorer to show that a multi-word match keeps its full length.
 */
package com.minetra.xquery.fts.search;

import static com.minetra.xquery.fts.search.TestPostings.at;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetra.core.index.IndexCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.search.similarities.DefaultSimilarity;
import org.junit.jupiter.api.Test;

/**
 * "occurs at least m times / at most n times": a node passes when the number of occurrences of
 * the term in it lies within the range, both bounds included.
 */
class TimesFilterScorerTest {

    private static List<Long> nodes(TimesFilterScorer scorer) {
        List<Long> result = new ArrayList<Long>();
        while (scorer.hasNextValue()) {
            result.add(scorer.nextValue());
        }
        return result;
    }

    /**
     * Node n holds n occurrences: 1, 2, 3 and 4.
     */
    private static TestPostings occurrences() {
        return new TestPostings(1, at(1), 2, at(1, 4), 3, at(1, 4, 9), 4, at(1, 2, 3, 4));
    }

    @Test
    void nodesWithACountInTheRangePass() {
        assertEquals(Arrays.asList(2L, 3L), nodes(new TimesFilterScorer(occurrences(), 2, 3)));
        // A lower bound of 0 still yields only node 1, since the postings list only nodes where
        // the term occurs.
        assertEquals(Arrays.asList(1L), nodes(new TimesFilterScorer(occurrences(), 0, 1)));
        assertEquals(Arrays.asList(4L), nodes(new TimesFilterScorer(occurrences(), 4, 4)));
    }

    @Test
    void aMatchStartsAtTheFirstOccurrence() {
        TimesFilterScorer scorer = new TimesFilterScorer(occurrences(), 2, 2);
        assertTrue(scorer.hasNextValue());
        assertEquals(2L, scorer.nextValue());
        assertTrue(scorer.hasNextPosition());
        // Node 2's occurrences are at 1 and 4; the first is reported.
        assertEquals(1, scorer.nextPosition());
    }

    @Test
    void belowTheTopLevelEveryNodePassesAndItsCountIsKept() {
        TimesFilterScorer scorer = new TimesFilterScorer(occurrences(), 2, 3);
        // Below the top level, nodes are not filtered and getNumHits gives each node's count.
        scorer.setTopLevelScorer(false);
        List<Integer> counts = new ArrayList<Integer>();
        while (scorer.hasNextValue()) {
            scorer.nextValue();
            counts.add(scorer.getNumHits());
        }
        assertEquals(Arrays.asList(1, 2, 3, 4), counts);
    }

    @Test
    void aStartingMatchOfSeveralWordsKeepsItsWholeSpan() {
        // "a ftand b window 5": in node 1 the match covers a at 2 up to b at 4, three words
        PositionalWindowScorer window = new PositionalWindowScorer(
                new IndexCursor[] {new TestPostings(1, at(2)), new TestPostings(1, at(4))}, new int[] {0, 0},
                new int[] {1, 2}, new PositionalFilterQuery.FlatFilter[0], false, 5, false, new DefaultSimilarity());
        TimesFilterScorer scorer = new TimesFilterScorer(window, 1, 1);
        assertTrue(scorer.hasNextValue());
        assertEquals(1L, scorer.nextValue());
        assertTrue(scorer.hasNextPosition());
        assertEquals(2, scorer.nextPosition());
        // From a at 2 to b at 4, inclusive, is 4 - 2 + 1 = 3 words.
        assertEquals(3, scorer.getMatchLength());
    }
}
