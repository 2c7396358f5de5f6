/*
 * Exact, character-by-character substring operations for collations whose ordering is code-point
 * or code-unit based; all are final, and absent needles give "" from the substring methods.
 */
package com.minetra.xDB_10_3_0;

abstract class StringCollationBase extends Collation
{
    @Override
    public final boolean startsWith(String haystack, String needle)
    {
        return haystack.startsWith(needle);
    }

    @Override
    public final boolean endsWith(String haystack, String needle)
    {
        return haystack.endsWith(needle);
    }

    @Override
    public final boolean contains(String haystack, String needle)
    {
        return haystack.indexOf(needle) != -1;
    }

    @Override
    public final String substringAfter(String haystack, String needle)
    {
        // For substringAfter("a=b", "=") the index is 1, so the result is "b"; only the first
        // occurrence counts.
        int index = haystack.indexOf(needle);
        if (index == -1) {
            return "";
        }
        else {
            return haystack.substring(index + needle.length());
        }
    }

    @Override
    public final String substringBefore(String haystack, String needle)
    {
        // For substringBefore("a=b", "=") the result is "a", and a needle that is not found gives
        // "".
        int index = haystack.indexOf(needle);
        if (index == -1) {
            return "";
        }
        else {
            return haystack.substring(0, index);
        }
    }
}
