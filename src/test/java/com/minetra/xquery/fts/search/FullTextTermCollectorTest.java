/*
 * Checks FullTextTermCollector, which gathers single tokens and grouped phrases in arrival order
 * and drops duplicates. Tokens between startGroup and endGroup form one CompositeTerm in the
 * top-level list. Duplicates are judged by text and position, with position 0 taken as 1, and
 * phrases by their tokens in order. A path set with setPathInfo lands on top-level entries but not
 * on the tokens inside a phrase.
 */
package com.minetra.xquery.fts.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The collector gathers the tokens of a full-text query (for the highlighter): single tokens and
 * phrases in the order they come, each once.
 */
class FullTextTermCollectorTest {

    @Test
    void aQueryWithAPhraseCollectsTheTokensAndThePhraseInOrder() {
        FullTextTermCollector collector = new FullTextTermCollector();
        collector.addToken("xml", 1);
        // The group takes its place in the top-level list between xml and query.
        collector.startGroup();
        collector.addToken("native", 1);
        collector.addToken("database", 2);
        collector.endGroup();
        collector.addToken("query", 1);

        List<SearchToken> terms = new ArrayList<SearchToken>(collector.getTerms());
        // Three top-level entries: xml, the phrase and query; the grouped tokens do not appear
        // separately.
        assertEquals(3, terms.size());
        assertEquals("xml", ((PositionedToken) terms.get(0)).getTermText());
        CompositeTerm phrase = (CompositeTerm) terms.get(1);
        assertEquals(2, phrase.getTerms().size());
        assertEquals("database", ((PositionedToken) phrase.getTerms().get(1)).getTermText());
        // A token inside a phrase keeps the position it was added with.
        assertEquals(2, ((PositionedToken) phrase.getTerms().get(1)).getPosition());
        assertEquals("query", ((PositionedToken) terms.get(2)).getTermText());
    }

    @Test
    void aTokenAlreadyCollectedAtTheSamePositionIsNotAddedAgain() {
        FullTextTermCollector collector = new FullTextTermCollector();
        collector.addToken("xml", 1);
        collector.addToken("xml", 1);
        // position 0 counts as position 1
        collector.addToken("xml", 0);
        // A different position makes a new entry, so only the first xml and this one remain.
        collector.addToken("xml", 2);
        assertEquals(2, collector.getTerms().size());
        assertEquals(new PositionedToken("a", 0), new PositionedToken("a", 1));
        assertNotEquals(new PositionedToken("a", 1), new PositionedToken("a", 2));
    }

    @Test
    void equalPhrasesAreCollectedOnceAndOrderMattersForEquality() {
        CompositeTerm ab = phrase("a", "b");
        CompositeTerm ab2 = phrase("a", "b");
        CompositeTerm ba = phrase("b", "a");
        assertEquals(ab, ab2);
        // Reordered phrases share a hash code yet are unequal, so the hash ignores order while
        // equals does not.
        assertEquals(ab.hashCode(), ba.hashCode());
        assertNotEquals(ab, ba);

        FullTextTermCollector collector = new FullTextTermCollector();
        collector.addGroup(ab);
        collector.addGroup(ab2);
        collector.addGroup(ba);
        // ab2 equals ab and is dropped; ba differs and is kept.
        assertEquals(2, collector.getTerms().size());
    }

    @Test
    void thePathInfoReachesTheTopLevelEntriesOnly() {
        FullTextTermCollector collector = new FullTextTermCollector();
        collector.startGroup();
        collector.addToken("a", 1);
        collector.endGroup();
        collector.addToken("b", 1);
        // Set after both entries were added, yet both carry it.
        collector.setPathInfo("title");

        List<SearchToken> terms = new ArrayList<SearchToken>(collector.getTerms());
        assertEquals("title", terms.get(0).getPathInfo());
        assertEquals("title", terms.get(1).getPathInfo());
        // The token inside the phrase gets no path.
        assertNull(((CompositeTerm) terms.get(0)).getTerms().get(0).getPathInfo());
        // a phrase with a path differs from the same phrase without one
        CompositeTerm plain = phrase("a");
        assertTrue(!plain.equals(terms.get(0)));
    }

    /**
     * Positions start at 1 to match the collector's numbering, so phrase("a", "b") puts a at 1 and
     * b at 2.
     */
    private static CompositeTerm phrase(String... words) {
        CompositeTerm term = new CompositeTerm();
        for (int i = 0; i < words.length; i++) {
            term.addTerm(new PositionedToken(words[i], i + 1));
        }
        return term;
    }
}
