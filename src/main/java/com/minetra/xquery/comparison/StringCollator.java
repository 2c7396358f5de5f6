/*
 * Abstract collator: ordering through Comparator plus equality, containment, prefix, suffix and
 * split-around-a-match operations, so one object serves both sorting and searching under a
 * collation.
 */
package com.minetra.xquery.comparison;

import java.util.Comparator;

public abstract class StringCollator implements Comparator<String> {

    public abstract int compare(String a, String b);
    public abstract boolean equals(String a, String b);
    public abstract boolean contains(String haystack, String needle);
    public abstract boolean endsWith(String haystack, String needle);
    public abstract boolean startsWith(String haystack, String needle);
    public abstract String substringBefore(String haystack, String needle);
    public abstract String substringAfter(String haystack, String needle);

}
