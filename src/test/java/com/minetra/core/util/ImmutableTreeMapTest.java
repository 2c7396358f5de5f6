/*
 * Checks a persistent sorted map. Every with or without returns a new map and leaves the
 * receiver's keys untouched. The views taken from it (head, tail, descending and key set) keep
 * their bounds and their order through navigation and through further updates. mapOf builds maps
 * by chaining with calls, and keysOf turns iteration order into a list, so each assertion compares
 * an exact sequence rather than a bare set of keys.
 */
package com.minetra.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ImmutableTreeMapTest {

    /**
     * Each with returns a new map, so the result must be reassigned, or the keys would be lost.
     * Callers pass keys out of order, for example 5, 1, 9, 3, 7, so sorted iteration proves the
     * tree orders them and does not just keep insertion order.
     */
    private static ImmutableTreeMap<Integer, String> mapOf(int... keys) {
        ImmutableTreeMap<Integer, String> map = ImmutableTreeMap.create();
        for (int key : keys) {
            map = map.with(key, "v" + key);
        }
        return map;
    }

    /**
     * Copies the iteration order into a list, so assertEquals checks the order as well as the
     * members.
     */
    private static List<Integer> keysOf(Iterable<Integer> keys) {
        List<Integer> result = new ArrayList<Integer>();
        for (Integer key : keys) {
            result.add(key);
        }
        return result;
    }

    @Test
    void updatesReturnNewVersionsAndLeaveTheOldOnesUnchanged() {
        ImmutableTreeMap<Integer, String> before = mapOf(5, 1, 9, 3, 7);
        // without(9) acts on the map that with(4) returned. The assertions below then show that
        // both steps left before with its original five keys.
        ImmutableTreeMap<Integer, String> after = before.with(4, "v4").without(9);

        assertEquals(Arrays.asList(1, 3, 5, 7, 9), keysOf(before.keySet()));
        assertEquals(Arrays.asList(1, 3, 4, 5, 7), keysOf(after.keySet()));
        assertEquals("v4", after.get(4));
        assertFalse(before.containsKey(4));
    }

    @Test
    void headAndTailMapsKeepEveryKeyInsideTheBoundAndCanBeUpdated() {
        ImmutableTreeMap<Integer, String> map = mapOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);

        // The two-argument forms choose inclusiveness: 7 stays in head, while 4 is excluded from
        // tail, so tail starts at 5.
        ImmutableNavigableMap<Integer, String> head = map.headMap(7, true);
        ImmutableNavigableMap<Integer, String> tail = map.tailMap(4, false);

        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7), keysOf(head.keySet()));
        assertEquals(Arrays.asList(5, 6, 7, 8, 9, 10), keysOf(tail.keySet()));
        // The head view accepts 0, which lies below every existing key, and the tail view drops 7,
        // and both results stay sorted.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7), keysOf(head.with(0, "v0").keySet()));
        assertEquals(Arrays.asList(5, 6, 8, 9, 10), keysOf(tail.without(7).keySet()));
    }

    @Test
    void theDescendingMapMirrorsEveryNavigationCall() {
        // On the descending view, lower and higher follow iteration order, so lowerKey(5) is 7 and
        // higherKey(5) is 3. ceilingKey(6) is 5 and floorKey(6) is 7. headMap(5) excludes 5, and
        // subMap(7, 1) keeps 7 but not 1.
        ImmutableNavigableMap<Integer, String> descending = mapOf(1, 3, 5, 7, 9).descendingMap();

        assertEquals(Arrays.asList(9, 7, 5, 3, 1), keysOf(descending.keySet()));
        assertEquals(9, descending.firstKey());
        assertEquals(1, descending.lastKey());
        assertEquals(7, descending.lowerKey(5));
        assertEquals(3, descending.higherKey(5));
        assertEquals(5, descending.ceilingKey(6));
        assertEquals(7, descending.floorKey(6));
        assertEquals(Arrays.asList(9, 7), keysOf(descending.headMap(5).keySet()));
        assertEquals(Arrays.asList(7, 5, 3), keysOf(descending.subMap(7, 1).keySet()));
        assertEquals(Arrays.asList(1, 3, 5, 7, 9), keysOf(descending.descendingMap().keySet()));
    }

    @Test
    void updatesThroughTheDescendingMapKeepTheReversedOrder() {
        // An update made through a descending view returns a map that still iterates in reverse,
        // so 2 lands between 3 and 1.
        ImmutableNavigableMap<Integer, String> descending = mapOf(1, 3).descendingMap().with(2, "v2");

        assertEquals(Arrays.asList(3, 2, 1), keysOf(descending.keySet()));
    }

    @Test
    void keySetRangesIncludeTheLowerBoundAndExcludeTheUpper() {
        // The single-argument subSet, headSet and tailSet include the lower bound and exclude the
        // upper, so subSet(1, 4) gives 1, 2, 3.
        MinetraNavigableSet<Integer> keys = mapOf(1, 2, 3, 4, 5).navigableKeySet();

        assertEquals(Arrays.asList(1, 2, 3), keysOf(keys.subSet(1, 4)));
        assertEquals(Arrays.asList(1, 2), keysOf(keys.headSet(3)));
        assertEquals(Arrays.asList(3, 4, 5), keysOf(keys.tailSet(3)));
        assertEquals(Arrays.asList(5, 4, 3, 2, 1), keysOf(keys.descendingSet()));
        assertTrue(keys.contains(4));
        assertEquals(2, keys.higher(1));
    }

    @Test
    void pollingIsRefusedBecauseTheMapNeverChanges() {
        ImmutableTreeMap<Integer, String> map = mapOf(1, 2);

        // Polling would remove an entry, so it throws on the descending map view and on the key
        // set alike.
        assertThrows(UnsupportedOperationException.class, () -> map.descendingMap().pollFirstEntry());
        assertThrows(UnsupportedOperationException.class, () -> map.navigableKeySet().pollFirst());
    }
}
