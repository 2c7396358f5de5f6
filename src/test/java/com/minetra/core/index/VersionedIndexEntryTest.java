/*
 * Checks DateRangeMatcher, which chooses the date range an index entry of a versioned node carries
 * and which entries a date query matches. V1, V2 and V3 are consecutive versions, each ending
 * where the next begins, with V3 left without an end. node builds a VersionedNode from its first
 * and last root versions. dispatch feeds that node to a handler and records each REMOVE or ADD
 * with its range in milliseconds. The boolean given to each handler says whether the index keeps
 * version information.
 */
package com.minetra.core.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.minetra.core.VersionContext;
import com.minetra.dom.DeletedVersion;
import com.minetra.dom.VersionedNode;
import com.minetra.util.ComparableRange;

/**
 * The date range under which an index keeps a node's entry as versions of its document are made,
 * and the look-ups that a date range answers.
 */
class VersionedIndexEntryTest {

    /**
     * Each version is given as its number, start time and end time in milliseconds, so V1 covers
     * 1000 to 2000.
     */
    private static final DeletedVersion V1 = new DeletedVersion(1, new Date(1000), new Date(2000));
    private static final DeletedVersion V2 = new DeletedVersion(2, new Date(2000), new Date(3000));
    private static final DeletedVersion V3 = new DeletedVersion(3, new Date(3000), null);

    private static VersionedNode node(final DeletedVersion first, final DeletedVersion last, final boolean isPrivate) {
        return new VersionedNode() {
            public DeletedVersion getFirstRoot() { return first; }
            public DeletedVersion getLastRoot() { return last; }
            public boolean isVisible() { return true; }
            public VersionContext getVersionContext() { return null; }
            public boolean isPrivate() { return isPrivate; }
            public int getVersionId() { return first.getVersionNumber(); }
        };
    }

    private static List<String> dispatch(IndexChangeDispatcher handler, VersionedNode node) {
        List<String> changes = new ArrayList<>();
        // The callback receives the change kind and its range. Both ends are written as epoch
        // milliseconds, so the expected strings hold plain numbers.
        handler.dispatchChange(node, MinetraIndex.ChangeType.ADD, (change, range) ->
                changes.add(change + " " + range.getBegin().getTime() + ".." + range.getEnd().getTime()));
        return changes;
    }

    @Test
    void anEntryIsOpenWhileItsNodeIsCurrentAndClosedWhenANewerVersionReplacesIt() {
        // An open entry runs from its start to Long.MAX_VALUE.
        String open = "1000.." + Long.MAX_VALUE;
        // A node with no last root gets an open entry from V1's start at 1000.
        assertEquals(List.of("ADD " + open),
                dispatch(new DateRangeMatcher.ElementChangeHandler(true), node(V1, null, false)));
        // Version 3 no longer holds the node: its entry now ends where version 3 starts.
        assertEquals(List.of("REMOVE " + open, "ADD 1000..2999"),
                dispatch(new DateRangeMatcher.UpdateRangeHandler(true), node(V1, V3, false)));
        // An index without version information keeps only the current entries.
        assertEquals(List.of("REMOVE " + open),
                dispatch(new DateRangeMatcher.UpdateRangeHandler(false), node(V1, V3, false)));

        // V2's range runs from 2000 until V3 begins.
        ComparableRange<Date> second = V2.rangeTo(V3);
        // With version information, a query over 1000..2999 overlaps V2's range, while a query
        // from 3000 onward misses it, so the range ends before V3 begins.
        assertTrue(DateRangeMatcher.matchesDateRange(true, second, 1000, 2999));
        assertFalse(DateRangeMatcher.matchesDateRange(true, second, 3000, Long.MAX_VALUE));
        // A null range matches nothing when version information is kept.
        assertFalse(DateRangeMatcher.matchesDateRange(true, null, 1000, 2999));
        // Without version information, the same range matches a query that it misses when version
        // information is kept.
        assertTrue(DateRangeMatcher.matchesDateRange(false, second, 3000, Long.MAX_VALUE));
    }

    @Test
    void deletingAVersionCutsTheEntriesThatRanThroughIt() {
        // Only V1 holds the node, and its entry ran to 2999. Deleting V2 cuts the entry back to
        // 1999, just before V2's start at 2000.
        assertEquals(List.of("REMOVE 1000..2999", "ADD 1000..1999"),
                dispatch(new DateRangeMatcher.DeleteVersionHandler(true, V2), node(V1, V1, false)));
        // A node whose last root is V3 gets no change when V2 is deleted.
        assertEquals(List.of(), dispatch(new DateRangeMatcher.DeleteVersionHandler(true, V2), node(V1, V3, false)));
        // A node that only its first version holds loses the range up to the deleted version.
        assertEquals(List.of("REMOVE 1000..1999"),
                dispatch(new DateRangeMatcher.SingleVersionRemover(true, V2), node(V1, V1, false)));
    }
}
