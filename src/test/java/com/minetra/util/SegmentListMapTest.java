/*
 * Checks a map from library path to an ordered, duplicate-free list of segment names.
 * copyExcluding builds the next map by dropping the named keys and reusing the remaining list
 * objects, so writes through either map show in both.
 */
package com.minetra.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class SegmentListMapTest {

    @Test
    void aNewGenerationLeavesOutTheChangedLibrariesAndSharesTheOthers() {
        // Two segments go under /lib1 and one under /lib2, and only /lib2 is excluded below.
        SegmentListMap current = new SegmentListMap();
        current.add("/lib1", "seg1");
        current.add("/lib1", "seg2");
        current.add("/lib2", "seg3");

        SegmentListMap next = SegmentListMap.copyExcluding(current, Collections.singleton("/lib2"));

        assertFalse(next.containsKey("/lib2"));
        assertSame(current.get("/lib1"), next.get("/lib1"));
        // This add reaches the source map because both maps hold the same list object for /lib1.
        next.add("/lib1", "seg4");
        assertTrue(current.get("/lib1").contains("seg4"), "kept lists are shared with the source");
    }

    @Test
    void segmentsOfALibraryKeepTheirOrderWithoutDuplicates() {
        SegmentListMap map = new SegmentListMap();
        map.add("/lib", "b");
        map.add("/lib", "a");
        map.add("/lib", "b");
        // putAll appends only c because a is already present, just as the second add of b was
        // ignored, so the order stays b, a, c.
        map.putAll("/lib", Arrays.asList("c", "a"));

        assertEquals(Arrays.asList("b", "a", "c"), Arrays.asList(map.get("/lib").toArray()));
        // keyContaining searches the lists for a segment and yields the key that holds it, or null
        // when none does.
        assertEquals("/lib", map.keyContaining("c"));
        assertNull(map.keyContaining("d"));

        map.remove("/lib", "a");
        assertEquals(Arrays.asList("b", "c"), Arrays.asList(map.get("/lib").toArray()));
    }
}
