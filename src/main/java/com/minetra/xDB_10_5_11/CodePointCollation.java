/*
 * Orders strings by Unicode code point rather than by UTF-16 unit, through one shared instance
 * returned by getInstance; the string helpers come from BaseCollation.
 */
package com.minetra.xDB_10_5_11;

/**
 * Collation that compares strings by their Unicode code points.
 */
public final class CodePointCollation
        extends BaseCollation {
    private static final CodePointCollation instance = new CodePointCollation();

    private CodePointCollation() {
    }

    public static CodePointCollation getInstance() {
        return instance;
    }


    @Override
    public int compare(String arg0, String arg1) {
        int na = arg0.length();
        int nb = arg1.length();
        int i = 0;
        int min = Math.min(na, nb);
        int cha, chb;
        // Stepping by charCount keeps both strings aligned, since they hold the same code point at
        // i; so U+10000 (units D800 DC00) sorts after U+FFFF, unlike String.compareTo.
        while (i < min) {
            cha = arg0.codePointAt(i);
            chb = arg1.codePointAt(i);
            if (cha != chb) {
                return (cha < chb ? -1 : 1);
            }
            i += Character.charCount(cha);
        }
        if (na == nb) {
            return 0;
        } else {
            return (na < nb ? -1 : 1);
        }
    }
}
