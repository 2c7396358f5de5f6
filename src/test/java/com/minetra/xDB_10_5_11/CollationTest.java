/*
 * Checks the two Collation singletons. CodePointCollation is tested for sorting, three-way
 * comparison, equality and the substring helpers. CodeUnitCollation is tested only where its order
 * of a supplementary character differs from code point order.
 */
package com.minetra.xDB_10_5_11;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The codepoint collation (the XQuery default, by its URI) orders strings by Unicode code point;
 * the code unit collation (the fallback when no default is set) orders by UTF-16 code units. The
 * two differ once a character beyond the BMP meets one in the private-use or specials range.
 */
class CollationTest {

    /** U+1F600, a supplementary character: the surrogate pair D83D DE00 in UTF-16. */
    private static final String EMOJI = new String(Character.toChars(0x1F600));
    /** U+FF21, FULLWIDTH LATIN CAPITAL LETTER A: one code unit above any high surrogate. */
    private static final String FULLWIDTH_A = "\uFF21";

    @Test
    void orderBySequenceSortsStringsByCodePoint() {
        // Arrays.asList gives a fixed-size list whose elements can still be set, which is all
        // List.sort needs. The keys start out of order, so the sort has to move most of them.
        List<String> keys = Arrays.asList("b", EMOJI, "ab", FULLWIDTH_A, "a", "");
        keys.sort(CodePointCollation.getInstance());
        // The empty string comes first as a prefix of every key, and ab falls between a and b.
        // U+1F600 follows U+FF21 because it has the higher code point.
        assertEquals(Arrays.asList("", "a", "ab", "b", FULLWIDTH_A, EMOJI), keys);
    }

    @Test
    void codePointAndCodeUnitDisagreeOnSupplementaryCharacters() {
        // U+1F600 is above U+FF21 as a code point, but its first code unit D83D is below FF21.
        assertTrue(CodePointCollation.getInstance().compare(EMOJI, FULLWIDTH_A) > 0);
        assertTrue(CodeUnitCollation.getInstance().compare(EMOJI, FULLWIDTH_A) < 0);
    }

    @Test
    void aPrefixSortsBeforeTheLongerStringAndEqualStringsCompareEqual() {
        Collation c = CodePointCollation.getInstance();
        // The result is pinned to exactly -1 and 1 for a proper prefix, not just to its sign.
        assertEquals(-1, c.compare("abc", "abcd"));
        assertEquals(1, c.compare("abcd", "abc"));
        assertEquals(0, c.compare("x" + EMOJI, "x" + EMOJI));
        assertTrue(c.equals("x" + EMOJI, "x" + EMOJI));
    }

    @Test
    void substringFunctionsGiveEmptyWithoutAMatchAndSplitAtTheFirstMatch() {
        Collation c = CodePointCollation.getInstance();
        assertEquals("", c.substringBefore("tattoo", "x"));
        assertEquals("", c.substringAfter("tattoo", "x"));
        // attoo first matches at index 1, leaving t before it. tat matches at index 0, so
        // substringAfter returns the rest from index 3, which is too.
        assertEquals("t", c.substringBefore("tattoo", "attoo"));
        assertEquals("too", c.substringAfter("tattoo", "tat"));
        // an empty match is found at the start
        assertEquals("tattoo", c.substringAfter("tattoo", ""));
        assertEquals("", c.substringBefore("tattoo", ""));
        assertTrue(c.contains("tattoo", "tt"));
        assertTrue(c.startsWith("tattoo", "tat"));
        assertFalse(c.endsWith("tattoo", "tat"));
    }
}
