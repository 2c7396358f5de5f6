/*
 * Package-private base that implements equality and every substring search with exact
 * java.lang.String operations and leaves only compare to subclasses. All methods here are final.
 */
package com.minetra.xquery.comparison;

abstract class UnicodeCollator extends StringCollator {

    public final boolean equals(String a, String b) {
        return a.equals(b);
    }

    public final boolean startsWith(String haystack, String needle) {
        return haystack.startsWith(needle);
    }

    public final boolean endsWith(String haystack, String needle) {
        return haystack.endsWith(needle);
    }

    public final boolean contains(String haystack, String needle) {
        return haystack.indexOf(needle) != -1;
    }

    public final String substringAfter(String haystack, String needle) {
        final int index = haystack.indexOf(needle);
        // A missing needle gives an empty string; an empty needle is found at index 0, so
        // substringAfter then returns the whole haystack and substringBefore an empty string.
        if (index == -1) {
            return "";
        }
        return haystack.substring(index + needle.length());
    }

    public final String substringBefore(String haystack, String needle) {
        final int index = haystack.indexOf(needle);
        if (index == -1) {
            return "";
        }
        return haystack.substring(0, index);
    }
}
