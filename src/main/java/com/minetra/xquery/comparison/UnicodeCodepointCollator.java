/*
 * Single shared collator that orders strings by Unicode code point, and takes its equality and
 * search operations from the plain String methods of its base class.
 */
package com.minetra.xquery.comparison;

public final class UnicodeCodepointCollator extends UnicodeCollator {

    private static final UnicodeCodepointCollator INSTANCE = new UnicodeCodepointCollator();

    private UnicodeCodepointCollator() {
    }

    public static UnicodeCodepointCollator getInstance() {
        return INSTANCE;
    }

    public int compare(String a, String b) {
        int na = a.length();
        int nb = b.length();
        int min = Math.min(na, nb);
        // Both strings agree up to i, so i stays on a code point boundary in each. A supplementary
        // character counts as one code point above every char in the basic plane, and a proper
        // prefix sorts first, so ab comes before abc.
        for (int i = 0; i < min;) {
            int cha = a.codePointAt(i);
            int chb = b.codePointAt(i);
            if (cha != chb) {
                return cha < chb ? -1 : 1;
            }
            i += Character.charCount(cha);
        }
        if (na == nb) {
            return 0;
        } else {
            return na < nb ? -1 : 1;
        }
    }
}
