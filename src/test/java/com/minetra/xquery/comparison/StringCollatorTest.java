/*
 * Strings are sorted and searched through the StringCollator interface, with the code point
 * collator and with ICU collators built from a locale and an optional strength. The code point
 * collator compares Unicode code points, not UTF-16 units. The search methods (contains,
 * startsWith, substringBefore, substringAfter) follow the collator's own notion of equality.
 * ICUCollator.getCollator reports unusable names with FOCH0002.
 */
package com.minetra.xquery.comparison;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Ordering and matching of strings under the collators that string comparisons and the string
 * functions (contains, starts-with, substring-before ...) use.
 */
class StringCollatorTest {

    /** U+1F600, a supplementary character: the surrogate pair D83D DE00 in UTF-16. */
    private static final String EMOJI = new String(Character.toChars(0x1F600));

    @Test
    void codepointCollatorOrdersByCodePoint() {
        StringCollator c = UnicodeCodepointCollator.getInstance();
        List<String> keys = Arrays.asList("b", EMOJI, "\uFF21", "ab", "B", "a", "");
        // The collator serves as the Comparator for List.sort; the fixed-size list from
        // Arrays.asList allows sorting in place.
        keys.sort(c);
        // Upper case before lower case, a prefix before the longer string, and U+1F600 after
        // U+FF21 although its first UTF-16 code unit is lower.
        assertEquals(Arrays.asList("", "B", "a", "ab", "b", "\uFF21", EMOJI), keys);
        assertEquals(0, c.compare("abc", "abc"));
    }

    @Test
    void codepointCollatorMatchesExactly() {
        StringCollator c = UnicodeCodepointCollator.getInstance();
        assertTrue(c.contains("tattoo", "tt"));
        assertFalse(c.contains("tattoo", "TT"));
        assertEquals("t", c.substringBefore("tattoo", "attoo"));
        assertEquals("too", c.substringAfter("tattoo", "tat"));
        // An absent needle gives the empty string; an empty needle is found at the start.
        assertEquals("", c.substringAfter("tattoo", "x"));
        // An empty needle matches at index 0, so the whole string lies after it and nothing lies
        // before it.
        assertEquals("tattoo", c.substringAfter("tattoo", ""));
        assertEquals("", c.substringBefore("tattoo", ""));
    }

    @Test
    void primaryStrengthIgnoresCaseAndAccents() {
        // At this strength case and accents are ignored, so 'resume' equals 'Résumé', both in
        // comparison and in the search methods.
        StringCollator primary = ICUCollator.getCollator(null, "en/1");
        assertEquals(0, primary.compare("resume", "R\u00e9sum\u00e9"));
        assertTrue(primary.equals("resume", "RESUME"));
        assertTrue(primary.contains("my R\u00e9sum\u00e9 here", "resume"));
        assertTrue(primary.startsWith("R\u00e9sum\u00e9 here", "RESUME"));
        // substringAfter cuts after the matched 'Résumé' even though the search text was 'resume',
        // leaving ' here'.
        assertEquals(" here", primary.substringAfter("R\u00e9sum\u00e9 here", "resume"));

        // Without a strength suffix case and accents count, so the same pair differs while plain
        // letters keep their order.
        StringCollator tertiary = ICUCollator.getCollator(null, "en");
        assertNotEquals(0, tertiary.compare("resume", "R\u00e9sum\u00e9"));
        assertTrue(tertiary.compare("a", "b") < 0);
    }

    @Test
    void badCollationNamesAreFOCH0002() {
        // The first name has a strength of 7 and the second an unknown locale; both throw FOCH0002
        // rather than falling back to a default.
        MinetraXQueryErrorException strength = assertThrows(MinetraXQueryErrorException.class,
                () -> ICUCollator.getCollator(null, "en/7"));
        assertEquals("FOCH0002", strength.getW3CCode());
        MinetraXQueryErrorException locale = assertThrows(MinetraXQueryErrorException.class,
                () -> ICUCollator.getCollator(null, "no_SUCH_locale"));
        assertEquals("FOCH0002", locale.getW3CCode());
    }
}
