/*
 * Checks MergedIndexIterator.create, which combines several IndexIterator2 cursors into one. The
 * term cursors come from a PostingIndex over a single text, so all of them hold value 1. The
 * merged cursor must yield each value once and, for that value, the union of the terms' positions
 * in ascending order, with a shared position counted once. create returns null for no cursors and
 * the cursor itself for a single one. Hand-made cursors without positions check that values found
 * in only some cursors are still read.
 */
package com.minetra.core.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetra.core.index.fts.MinetraStandardAnalyzer;
import com.minetra.util.ComparableRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A key lookup over several terms at once (as for a wildcard) reads the terms' cursors through one
 * merged cursor: each value once, the positions of all terms in order.
 */
class MergedIndexIteratorTest {

    /**
     * Under the standard analyzer "The" and "a" give no entry and "Quick" matches "quick". The
     * tests therefore expect quick at 2 and 6, dog at 7 and quietly at 8.
     */
    private static final String TEXT = "The quick fox saw a Quick dog, quietly.";

    private static IndexIterator2 cursor(String word) {
        // Each call builds a new index, so every cursor starts before its first value and is
        // consumed independently.
        return PostingIndex.fromText(TEXT, new MinetraStandardAnalyzer()).lookup(word);
    }

    /** A cursor over the given values, without positions. */
    private static IndexIterator2 values(final long... values) {
        // Reports no positions and -1 offsets, so only the merging of values is exercised.
        return new IndexIterator2() {
            private int next;
            public boolean hasNextValue() { return next < values.length; }
            public long nextValue() { return values[next++]; }
            public int getTextLength() { return 0; }
            public boolean hasNextPosition() { return false; }
            public int nextPosition() { throw new UnsupportedOperationException(); }
            public int getStartOffset() { return -1; }
            public int getEndOffset() { return -1; }
            public int getSize() { return values.length; }
            public ComparableRange<Date> getLastModified() { return null; }
        };
    }

    /**
     * Drains the positions of the merged cursor's current value, so it must follow a nextValue.
     */
    private static List<Integer> positions(IndexIterator2 merged) {
        List<Integer> result = new ArrayList<Integer>();
        while (merged.hasNextPosition()) {
            result.add(merged.nextPosition());
        }
        return result;
    }

    @Test
    void theTermsOfOneTextGiveOneValueWithAllTheirPositionsInOrder() {
        List<IndexIterator2> terms = new ArrayList<IndexIterator2>();
        terms.add(cursor("dog"));
        terms.add(cursor("quick"));
        IndexIterator2 merged = MergedIndexIterator.create(terms);
        assertTrue(merged.hasNextValue());
        assertEquals(1L, merged.nextValue());
        // Dog's 7 and quick's 2 and 6 come out as one ascending list, even though dog's cursor was
        // given first.
        assertEquals(List.of(2, 6, 7), positions(merged));
        assertFalse(merged.hasNextValue());
    }

    @Test
    void aPositionTwoTermsShareIsReadOnce() {
        List<IndexIterator2> terms = new ArrayList<IndexIterator2>();
        terms.add(cursor("quick"));
        terms.add(cursor("quick"));
        IndexIterator2 merged = MergedIndexIterator.create(terms);
        assertEquals(1L, merged.nextValue());
        // Both cursors hold 2 and 6, and each position is read once.
        assertEquals(List.of(2, 6), positions(merged));
    }

    @Test
    void noCursorGivesNothingAndOneCursorIsUsedAsItIs() {
        assertNull(MergedIndexIterator.create(Collections.<IndexIterator2>emptyList()));
        IndexIterator2 only = cursor("fox");
        // A single cursor is returned without a wrapper, so it is the very same object.
        assertSame(only, MergedIndexIterator.create(Collections.singletonList(only)));
    }

    @Test
    void valuesAfterOneAllCursorsShareAreStillRead() {
        // Value 1 is in both cursors, 2 only in the first and 3 only in the second. After the
        // shared 1 is taken, the merge must still drain each cursor's rest, giving 1, 2, 3.
        IndexIterator2 merged = MergedIndexIterator.create(List.of(values(1, 2), values(1, 3)));
        List<Long> result = new ArrayList<Long>();
        while (merged.hasNextValue()) {
            result.add(merged.nextValue());
        }
        assertEquals(List.of(1L, 2L, 3L), result);
    }
}
