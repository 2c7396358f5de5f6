/*
 * Singleton collation that orders strings by Unicode code point, so characters stored as surrogate
 * pairs sort above every single-unit character, while substring tests come from
 * StringCollationBase.
 */
package com.minetra.xDB_10_3_0;

public final class CodePointCollation extends StringCollationBase
{
    private static final CodePointCollation INSTANCE = new CodePointCollation();

    private CodePointCollation()
    {
    }

    public static CodePointCollation getInstance()
    {
        return INSTANCE;
    }

    @Override
    public int compare(String a, String b)
    {
        // compare string, code point by code point.
        int na = a.length();
        int nb = b.length();
        int min = Math.min(na, nb);
        // Both strings agreed on every earlier code point, so the index advanced by a's character
        // width also lines up in b.
        for (int i = 0; i < min; i += Character.charCount(a.codePointAt(i))) {
            int cha = a.codePointAt(i);
            int chb = b.codePointAt(i);
            if (cha != chb) {
                return (cha < chb ? -1 : 1);
            }
        }
        // With a common prefix, the shorter string sorts first: "ab" against "abc" gives -1.
        if (na == nb) {
            return 0;
        }
        return (na < nb ? -1 : 1);
    }
}
