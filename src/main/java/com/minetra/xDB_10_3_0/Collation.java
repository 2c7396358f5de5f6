/*
 * Abstract collation: a string Comparator plus collation-aware prefix, suffix, containment and
 * substring-before/after operations, which each subclass implements consistently with its compare.
 */
package com.minetra.xDB_10_3_0;

import java.util.Comparator;

public abstract class Collation implements Comparator<String>
{
    public abstract boolean startsWith(String haystack, String needle);

    public abstract boolean endsWith(String haystack, String needle);

    public abstract boolean contains(String haystack, String needle);

    public abstract String substringAfter(String haystack, String needle);

    public abstract String substringBefore(String haystack, String needle);

    @Override
    public abstract int compare(String a, String b);
}
