package com.minetra.xquery.fts.search;

import static com.minetra.xquery.fts.search.TestPostings.at;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetra.core.index.CountedIndex;
import com.minetra.core.index.IndexCursor;
import com.minetra.core.index.IndexFactory;
import com.minetra.core.index.IndexIterator2;
import com.minetra.core.index.ScoredValueIterator;
import com.minetra.core.index.TypedRangeIterator;
import com.minetra.core.index.ValueIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.lucene.search.similarities.DefaultSimilarity;
import org.junit.jupiter.api.Test;

/**
 * Queries over several index terms (prefix, fuzzy, wildcard) and the sloppy phrase, run over an
 * in-memory term index.
 */
class MultiTermQueryTest {

    /**
     * Terms in sorted order, each with its postings (node, positions, node, positions ...); every
     * lookup reads them afresh. getKeyIteratorStartingWith(prefix) walks the terms with that prefix.
     */
    static final class TestTermIndex implements IndexFactory {
        private final TreeMap<String, Object[]> terms = new TreeMap<String, Object[]>();

        TestTermIndex add(String term, Object... nodeAndPositions) {
            terms.put(term, nodeAndPositions);
            return this;
        }

        public TypedRangeIterator getKeyIteratorStartingWith(String prefix) {
            final Iterator<String> keys = terms.subMap(prefix, prefix + '\uffff').keySet().iterator();
            return new TypedRangeIterator() {
                private String current;

                public boolean hasNext() {
                    return keys.hasNext();
                }

                public Object next() {
                    current = keys.next();
                    return current;
                }

                public CountedIndex getFirstCursor() {
                    return lookup(current);
                }

                public CountedIndex getCursor(int cursorType) {
                    return getFirstCursor();
                }

                public IndexIterator2 getIndexValues() {
                    return getFirstCursor();
                }

                public IndexIterator2 getIndexValues(int offsetFromCurrent) {
                    return getFirstCursor();
                }

                public ValueIterator getValues() {
                    return getFirstCursor();
                }

                public ValueIterator getValues(int offset) {
                    return getFirstCursor();
                }
            };
        }

        public CountedIndex lookup(String term) {
            return new TestPostings(terms.get(term));
        }

        public CountedIndex lookup(String filename, int depth) {
            throw new UnsupportedOperationException();
        }
    }

    static List<Long> values(ValueIterator iterator) {
        List<Long> result = new ArrayList<Long>();
        while (iterator.hasNextValue()) {
            result.add(iterator.nextValue());
        }
        return result;
    }

    private static Set<String> terms(Query query, IndexFactory index) {
        Set<String> result = new TreeSet<String>();
        query.collectTerms(index, result);
        return result;
    }

    @Test
    void prefixQueryMergesThePositionsOfEveryMatchingTerm() {
        TestTermIndex index = new TestTermIndex()
                .add("car", 2, at(5), 3, at(4))
                .add("cat", 1, at(2), 3, at(1))
                .add("dog", 3, at(7), 4, at(1));

        IndexCursor cursor = new PrefixQuery("ca").createIterator(index);
        List<Long> nodes = new ArrayList<Long>();
        List<Integer> positionsOfNode3 = new ArrayList<Integer>();
        while (cursor.hasNextValue()) {
            long node = cursor.nextValue();
            nodes.add(node);
            while (node == 3 && cursor.hasNextPosition()) {
                positionsOfNode3.add(cursor.nextPosition());
            }
        }
        assertEquals(Arrays.asList(1L, 2L, 3L), nodes);
        assertEquals(Arrays.asList(1, 4), positionsOfNode3);
    }

    @Test
    void prefixQueryScoresEachNodeOnce() {
        TestTermIndex index = new TestTermIndex()
                .add("car", 2, at(5), 3, at(4))
                .add("cat", 1, at(2), 3, at(1));
        ScoredValueIterator scorer = new PrefixQuery("ca").indexEntryFor(index);
        assertEquals(Arrays.asList(1L, 2L, 3L), values(scorer));
        assertEquals(new TreeSet<String>(Arrays.asList("car", "cat")), terms(new PrefixQuery("ca"), new TestTermIndex()
                .add("car").add("cat").add("dog")));
    }

    @Test
    void fuzzyQueryKeepsTermsAboveTheMinimumSimilarity() {
        TestTermIndex index = new TestTermIndex();
        for (String term : new String[] { "ca", "cart", "cat", "cats", "cut", "dog" }) {
            index.add(term, 1, at(1));
        }
        // "ca" is one edit from "cat" over two letters: 0.5, not above the minimum of 0.5
        assertEquals(new TreeSet<String>(Arrays.asList("cart", "cat", "cats", "cut")),
                terms(new FuzzyQuery("cat", 0.5f), index));
        assertEquals(new TreeSet<String>(Arrays.asList("cat")), terms(new FuzzyQuery("cat", 0.7f), index));
    }

    @Test
    void wildcardMatcherKeepsTheTermsThePatternMatches() {
        TestTermIndex index = new TestTermIndex();
        for (String term : new String[] { "cart", "cat", "ct", "cut", "dot" }) {
            index.add(term, 1, at(1));
        }
        List<Object> single = new ArrayList<Object>();
        for (WildcardMatcher m = new WildcardMatcher(index, "c\ufffet"); m.hasNext();) {
            single.add(m.next());
        }
        assertEquals(Arrays.<Object>asList("cat", "cut"), single);

        assertTrue(WildcardMatcher.matchesWildcard("c\uffff", "c"));
        assertTrue(WildcardMatcher.matchesWildcard("c\ufffft", "cart"));
        assertFalse(WildcardMatcher.matchesWildcard("c\u0001t", "ct"));
        assertTrue(WildcardMatcher.matchesWildcard("c\u0001t", "cat"));
        assertTrue(WildcardMatcher.matchesWildcard("ca\u0004t", "cat"));
        assertTrue(WildcardMatcher.matchesWildcard("ca\u0004t", "cast"));
        assertTrue(WildcardMatcher.matchesWildcard("c\u00021\u00032\u0003t", "cat"));
        assertFalse(WildcardMatcher.matchesWildcard("c\u00021\u00032\u0003t", "ct"));
    }

    @Test
    void sloppyPhraseAcceptsGapsUpToTheSlop() {
        TestTermIndex index = new TestTermIndex()
                .add("a", 1, at(1), 2, at(1), 3, at(1))
                .add("b", 1, at(2), 2, at(3), 3, at(5));
        PhraseQuery phrase = new PhraseQuery();
        phrase.add(new TermQuery("a"), 0);
        phrase.add(new TermQuery("b"), 1);
        phrase.setSlop(1);
        assertEquals(Arrays.asList(1L, 2L), values(phrase.createWeight(index)));
    }

    @Test
    void mildNotLeavesOutTheOccurrencesInsideTheNotInPhrase() {
        TestTermIndex index = new TestTermIndex()
                .add("a", 1, at(1), 2, at(1, 5), 3, at(4))
                .add("b", 1, at(2), 2, at(2));
        PhraseQuery notIn = new PhraseQuery();
        notIn.add(new TermQuery("a"), 0);
        notIn.add(new TermQuery("b"), 1);
        MildNotQuery query = new MildNotQuery(new TermQuery("a"), notIn);
        assertEquals(Arrays.asList(2L, 3L), values(query.createIterator(index)));
    }

    @Test
    void mildNotCountsASurvivingOccurrenceOnceInTheScore() {
        // one a survives in node 1 (the other is inside the phrase) and one a stands in node 2
        TestTermIndex index = new TestTermIndex()
                .add("a", 1, at(1, 5), 2, at(5))
                .add("b", 1, at(2));
        PhraseQuery notIn = new PhraseQuery();
        notIn.add(new TermQuery("a"), 0);
        notIn.add(new TermQuery("b"), 1);
        MildNotQuery query = new MildNotQuery(new TermQuery("a"), notIn);
        query.setSimilarity(new DefaultSimilarity());
        query.setCalculateScore(true);
        IndexCursor it = query.createIterator(index);
        List<Double> scores = new ArrayList<Double>();
        while (it.hasNextValue()) {
            it.nextValue();
            scores.add(it.getScore());
        }
        assertEquals(2, scores.size());
        assertEquals(scores.get(1), scores.get(0));
    }

    @Test
    void mildNotReadsTheNotInPhraseAfreshForEachNode() {
        // node 1 is left out whole; the phrase at 2 there must not stay in force for node 2,
        // where the phrase stands at 1 and covers the only a
        TestTermIndex index = new TestTermIndex()
                .add("a", 1, at(2), 2, at(1))
                .add("b", 1, at(3), 2, at(2));
        PhraseQuery notIn = new PhraseQuery();
        notIn.add(new TermQuery("a"), 0);
        notIn.add(new TermQuery("b"), 1);
        MildNotQuery query = new MildNotQuery(new TermQuery("a"), notIn);
        assertEquals(Arrays.asList(), values(query.createIterator(index)));
    }
}
