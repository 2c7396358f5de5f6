/*
 * Singleton collator that compares strings by their UTF-16 code units.
 */
package com.minetra.xquery.comparison;

/**
 * Orders strings by their UTF-16 code units (String.compareTo), the default collation. It differs
 * from UnicodeCodepointCollator only for characters outside the Basic Multilingual Plane.
 */
public final class UnicodeUTF16Collator extends UnicodeCollator {

    private static final UnicodeUTF16Collator INSTANCE = new UnicodeUTF16Collator();

    private UnicodeUTF16Collator() {
    }

    public static UnicodeUTF16Collator getInstance() {
        return INSTANCE;
    }

    public int compare(String a, String b) {
        int c = a.compareTo(b);
        // String.compareTo may return any int with the right sign, so it is narrowed to -1, 0 or
        // 1; example: "a" against "f" gives -5, returned as -1.
        return c == 0 ? 0 : (c < 0 ? -1 : 1);
    }
}
