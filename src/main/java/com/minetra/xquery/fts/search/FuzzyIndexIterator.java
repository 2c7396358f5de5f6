/*
 * Filters index keys down to those close to a fuzzy term. The constructor strips the prefix from
 * the term and opens a key iterator, and TermKeyFilter then calls matches for each key. similarity
 * computes the Levenshtein edit distance with two rolling rows of length m + 1 and scales it by
 * the shorter length.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.IndexFactory;

/**
 * Keeps the index terms whose similarity to the fuzzy term is above the minimum similarity. The
 * similarity is one minus the edit distance divided by the length of the shorter term.
 */
final class FuzzyIndexIterator extends TermKeyFilter {

    private final String fuzzyTerm;

    private final float minimumSimilarity;

    private final boolean useLeadingWildcardIndex;

    FuzzyIndexIterator(IndexFactory index, String term, float minimumSimilarity, boolean useLeadingWildcardIndex) {
        this.fuzzyTerm = QueryUtils.stripPrefix(term);
        this.minimumSimilarity = minimumSimilarity;
        this.useLeadingWildcardIndex = useLeadingWildcardIndex;
        // In the leading wildcard index a term stands as its rotations; the term itself is the
        // rotation that starts with \0.
        setKeyIterator(index.getKeyIteratorStartingWith(useLeadingWildcardIndex ? "\0" : ""));
    }

    @Override
    boolean matches(String key) {
        String term = useLeadingWildcardIndex ? QueryUtils.stripPrefix(key) : key;
        // The test is strictly greater, so a key whose similarity equals the minimum is rejected.
        return similarity(fuzzyTerm, term) > minimumSimilarity;
    }

    static float similarity(String a, String b) {
        int n = a.length();
        int m = b.length();
        // Two empty strings count as identical, and an empty string against a non-empty one gets
        // 0, which also keeps the later division away from zero.
        if (n == 0 || m == 0)
            return n == m ? 1.0f : 0.0f;
        int[] previous = new int[m + 1];
        int[] current = new int[m + 1];
        // This is the row for the empty prefix of a: turning "" into the first j characters of b
        // takes j insertions.
        for (int j = 0; j <= m; j++)
            previous[j] = j;
        for (int i = 1; i <= n; i++) {
            current[0] = i;
            for (int j = 1; j <= m; j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                // Takes the cheapest of an insertion, a deletion, and a substitution or match.
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            // After the swap, previous holds row i, so once the loop ends previous[m] is the full
            // distance.
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        // For example, "kitten" and "sitting" are 3 edits apart and the shorter has 6 characters,
        // giving 1 - 3/6 = 0.5. The result can be negative: "a" against "bcd" has distance 3,
        // giving 1 - 3/1 = -2.
        return 1.0f - ((float) previous[m] / Math.min(n, m));
    }
}
