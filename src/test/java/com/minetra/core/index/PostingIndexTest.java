/*
 * Checks PostingIndex.fromText, which indexes one text with MinetraStandardAnalyzer into cursors
 * holding the single value 1 and the word's positions. Each test builds a fresh index because a
 * cursor is consumed as it is read. lookup gives the cursor for one word or null, and
 * getKeyIteratorStartingWith walks the terms with a given prefix. Offsets mark the text's first
 * and last indexed words.
 */
package com.minetra.core.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetra.core.index.fts.MinetraStandardAnalyzer;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The in-memory full-text index of one text, as the highlighter and the query evaluation of a
 * single text build it with the standard analyzer.
 */
class PostingIndexTest {

    private static final String TEXT = "The quick fox saw a Quick dog, quietly.";

    private static PostingIndex index() {
        return PostingIndex.fromText(TEXT, new MinetraStandardAnalyzer());
    }

    /** Moves to the text's one value and reads the word's positions in it. */
    private static List<Integer> positions(CountedIndex cursor) {
        List<Integer> result = new ArrayList<Integer>();
        assertTrue(cursor.hasNextValue());
        assertEquals(1L, cursor.nextValue());
        while (cursor.hasNextPosition()) {
            result.add(cursor.nextPosition());
        }
        return result;
    }

    @Test
    void findsAWordAtEachPlaceItStandsWhateverItsCase() {
        CountedIndex cursor = index().lookup("quick");
        // "Quick" matches the same term as "quick", giving positions 2 and 6.
        assertEquals(List.of(2, 6), positions(cursor));
        // The length 8 counts every word of the text, stop words included: The, quick, fox, saw,
        // a, Quick, dog, quietly.
        assertEquals(8, cursor.getTextLength());
        assertFalse(cursor.hasNextValue());
    }

    @Test
    void stopWordsAndAbsentWordsHaveNoEntry() {
        // "the" and "a" have no entry, and "cat" never occurs, so all three give null rather than
        // an empty cursor.
        assertNull(index().lookup("the"));
        assertNull(index().lookup("a"));
        assertNull(index().lookup("cat"));
    }

    @Test
    void aWildcardPrefixOpensEveryTermStartingWithItInOrder() {
        // Each next returns a term, and getFirstCursor opens that term's cursor, which is read
        // before the iterator moves on.
        TypedRangeIterator terms = index().getKeyIteratorStartingWith("qu");
        List<Object> found = new ArrayList<Object>();
        List<List<Integer>> places = new ArrayList<List<Integer>>();
        while (terms.hasNext()) {
            found.add(terms.next());
            places.add(positions(terms.getFirstCursor()));
        }
        // The terms come in sorted order, quick before quietly.
        assertEquals(List.of("quick", "quietly"), found);
        assertEquals(List.of(List.of(2, 6), List.of(8)), places);
        // No term starts with "ca", so the iterator is empty rather than null.
        assertFalse(index().getKeyIteratorStartingWith("ca").hasNext());
    }

    @Test
    void theFirstAndLastWordsOfTheTextAreMarked() {
        // "The" has no entry, so quick at position 2 is the first indexed word and is marked with
        // start 1. Its later occurrence at 6 is marked with 0.
        CountedIndex quick = index().lookup("quick");
        quick.nextValue();
        quick.nextPosition();
        assertEquals(1, quick.getStartOffset());
        quick.nextPosition();
        assertEquals(0, quick.getStartOffset());

        // Quietly at 8 ends the text, so its end mark is 1 while its start mark is 0.
        CountedIndex quietly = index().lookup("quietly");
        quietly.nextValue();
        quietly.nextPosition();
        assertEquals(1, quietly.getEndOffset());
        assertEquals(0, quietly.getStartOffset());
    }
}
