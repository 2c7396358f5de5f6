/*
 * Checks the cache's lookups in both directions. An unknown name returns -2 and an unknown code
 * returns null, also for codes set out of order or set twice.
 */
package com.minetra.dom.namebase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * The server-wide cache in front of a concurrent namebase: it maps names to codes and back, and
 * tells a miss (-2) from a known name, also after its tables have grown.
 */
class CachedNamebaseTest {

    @Test
    void emptyCacheMissesEveryName() {
        CachedNamebase cache = new CachedNamebase();
        assertEquals(-2, cache.getCodeForName("a"));
        // A missing code gives null, not the -2 that a missing name gives.
        assertNull(cache.getNameForCode(0));
    }

    @Test
    void namesAndCodesAreFoundBothWaysAfterTheTablesGrow() {
        CachedNamebase cache = new CachedNamebase();
        // A hundred consecutive codes are set, then every one is checked in both directions.
        for (int code = 0; code < 100; code++) {
            cache.setCodeForName("name" + code, code);
        }
        for (int code = 0; code < 100; code++) {
            assertEquals(code, cache.getCodeForName("name" + code));
            assertEquals("name" + code, cache.getNameForCode(code));
        }
        assertEquals(-2, cache.getCodeForName("name100"));
        // A code far past any that was set yields null rather than an exception.
        assertNull(cache.getNameForCode(1000));
    }

    @Test
    void codesMayArriveOutOfOrderAndTwice() {
        CachedNamebase cache = new CachedNamebase();
        // Code 40 is set before 3, leaving a gap. Code 4 in that gap reads as null, and setting
        // the same pair again keeps code 40.
        cache.setCodeForName("late", 40);
        cache.setCodeForName("early", 3);
        cache.setCodeForName("late", 40);
        assertEquals(40, cache.getCodeForName("late"));
        assertEquals(3, cache.getCodeForName("early"));
        assertNull(cache.getNameForCode(4));
    }
}
