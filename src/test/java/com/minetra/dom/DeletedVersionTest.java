/*
 * Checks how DeletedVersion turns version dates into date ranges. A range ends one millisecond
 * before the following version starts, and new Date(Long.MAX_VALUE) marks an open end. appliesTo
 * tells whether a version lies between a node's first and last root.
 */
package com.minetra.dom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetra.core.VersionContext;
import com.minetra.util.ComparableRange;

import java.util.Date;

import org.junit.jupiter.api.Test;

class DeletedVersionTest {

    /**
     * The versions are consecutive, since each one's second date is the next one's first. V3 has a
     * null second date because it is the newest.
     */
    private static final DeletedVersion V1 = new DeletedVersion(1, new Date(1000), new Date(2000));
    private static final DeletedVersion V2 = new DeletedVersion(2, new Date(2000), new Date(3000));
    private static final DeletedVersion V3 = new DeletedVersion(3, new Date(3000), null);

    /**
     * The anonymous node reports the given versions as its first and last root, and takes its
     * version id from the first.
     */
    private static VersionedNode node(final DeletedVersion first, final DeletedVersion last) {
        return new VersionedNode() {
            public DeletedVersion getFirstRoot() { return first; }
            public DeletedVersion getLastRoot() { return last; }
            public boolean isVisible() { return true; }
            public VersionContext getVersionContext() { return null; }
            public boolean isPrivate() { return false; }
            public int getVersionId() { return first.getVersionNumber(); }
        };
    }

    @Test
    void aVersionLastsUntilTheMillisecondBeforeTheNextAndTheNewestStaysOpen() {
        // endDate subtracts one millisecond, so 2000 becomes 1999. Long.MAX_VALUE is returned
        // unchanged, so an open end never becomes a finite date.
        assertEquals(new Date(1999), DeletedVersion.endDate(new Date(2000)));
        assertEquals(new Date(Long.MAX_VALUE), DeletedVersion.endDate(new Date(Long.MAX_VALUE)));

        // rangeTo(V3) stops before V3 starts, at 3000 - 1 = 2999. That is the same end as
        // rangeThrough(V2), which runs to the end of V2. A null target leaves the range open.
        assertEquals(new ComparableRange<Date>(new Date(1000), new Date(2999)), V1.rangeTo(V3));
        assertEquals(new ComparableRange<Date>(new Date(1000), new Date(Long.MAX_VALUE)), V1.rangeTo(null));
        assertEquals(new ComparableRange<Date>(new Date(1000), new Date(2999)), V1.rangeThrough(V2));
        assertEquals(new ComparableRange<Date>(new Date(2000), new Date(Long.MAX_VALUE)), V2.rangeThrough(V3));
    }

    @Test
    void aRangeUpToTheSameVersionIsEmpty() {
        assertTrue(V1.hasRangeUntil(V2));
        assertTrue(V1.hasRangeUntil(null));
        // A range that starts and stops at the same version covers no dates.
        assertFalse(V2.hasRangeUntil(V2));
    }

    @Test
    void aRootAppliesToTheNodesBetweenTheirFirstAndLastRoot() {
        // A null last root means open-ended, so V3 applies. V1 lies before the first root V2, and
        // V3 lies after the last root V2.
        assertTrue(V2.appliesTo(node(V1, V3)));
        assertTrue(V3.appliesTo(node(V2, null)));
        assertFalse(V1.appliesTo(node(V2, V3)));
        assertFalse(V3.appliesTo(node(V1, V2)));
    }
}
