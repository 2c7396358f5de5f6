/*
 * Checks that CopyOnWriteMap.putUnlocked leaves an iterator taken earlier on the old contents,
 * while later gets see the new entry.
 */
package com.minetra.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Comparator;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

class CopyOnWriteMapTest {

    @Test
    void anUnlockedPutLeavesTheValuesAReaderIsWalking() {
        CopyOnWriteMap<String, String> map = new CopyOnWriteMap<String, String>(Comparator.<String>naturalOrder());
        map.put("default", "s0");
        Iterator<String> values = map.values().iterator();
        // The iterator was taken when only "default" was present, so it yields s0 and ends even
        // though seg1 is added before it advances.
        map.putUnlocked("seg1", "s1");
        assertEquals("s0", values.next());
        assertFalse(values.hasNext());
        assertEquals("s1", map.get("seg1"));
    }
}
