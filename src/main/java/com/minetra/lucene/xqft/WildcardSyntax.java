package com.minetra.lucene.xqft;

import com.minetra.util.Pair;

/**
 * Shows a wildcard term in the full-text wildcard syntax: the stored markers become ".*" (U+FFFF),
 * "." (U+FFFE), ".?" (U+0004), ".+" (U+0001) and ".{low,high}" (U+0002 low U+0003 high U+0003);
 * the \0 pad of the rotated index is left out.
 */
public final class WildcardSyntax {

    private WildcardSyntax() {
    }

    /**
     * @return the display form, and whether the term holds a wildcard
     */
    public static Pair<String, Boolean> toDisplayForm(final String term) {
        final StringBuilder sb = new StringBuilder();
        boolean existsWildcard = false;
        for (int i = 0; i < term.length(); i++) {
            final char c = term.charAt(i);
            switch (c) {
            case '\0':
                break;
            case '\uffff':
                sb.append(".*");
                existsWildcard = true;
                break;
            case '\ufffe':
                sb.append('.');
                existsWildcard = true;
                break;
            case '\u0004':
                sb.append(".?");
                existsWildcard = true;
                break;
            case '\u0001':
                sb.append(".+");
                existsWildcard = true;
                break;
            case '\u0002':
                final int low = term.indexOf('\u0003', i + 1);
                final int high = term.indexOf('\u0003', low + 1);
                sb.append(".{").append(term, i + 1, low).append(',').append(term, low + 1, high).append('}');
                i = high;
                existsWildcard = true;
                break;
            default:
                sb.append(c);
            }
        }
        return new Pair<String, Boolean>(sb.toString(), existsWildcard);
    }
}
