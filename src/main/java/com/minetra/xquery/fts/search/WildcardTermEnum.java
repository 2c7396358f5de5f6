package com.minetra.xquery.fts.search;

import com.minetra.core.index.FullTextIndexLookup;
import com.minetra.util.Pair;

import java.util.Arrays;

/**
 * WildcardTermEnum implements wildcard searches in the term index.
 * <p/>
 * Wildcard characters in the pattern: <br>
 * unicode ffff: any sequence of characters, possibly empty <br>
 * unicode 1: one or more characters <br>
 * unicode fffe: exactly one character (a surrogate pair counts as one) <br>
 * unicode 4: an optional character <br>
 * unicode 2 (low) unicode 3 (high) unicode 3: a number of characters in the
 * given decimal range <br>
 * any other character matches itself.
 * @see FilteredTermEnum
 */
public class WildcardTermEnum extends FilteredTermEnum {
    private final String text;
    private final int preLen;

    /**
     * Creates a new <code>WildcardTermEnum</code>.
     *
     * @param index    The index to enumerate the terms of.
     * @param term     The wildcard term to match.
     */ 
    public WildcardTermEnum(FullTextIndexLookup index, String term) {

        int sidx = term.indexOf("\uffff");
        int nesidx = term.indexOf("\u0001");
        int cidx = term.indexOf("\ufffe");
        int ocidx = term.indexOf("\u0004");
        int rsidx = term.indexOf("\u0002");

        int idx = getFirstWildcardIndex(sidx, nesidx, cidx, ocidx, rsidx);

        String pre;

        if (idx == -1) {
            pre = term;
        } else {
            pre = term.substring(0, idx);
        }

        preLen = pre.length();
        text = term.substring(preLen);
        setKeyIterator(index.getKeyIteratorStartingWith(pre));
    }

    final boolean matches(String term) {

        return wildcardEquals(text, 0, term, preLen);
    }

    private int getFirstWildcardIndex(int w1, int w2, int w3, int w4, int w5) {
        int[] w = new int[5];
        w[0] = w1;
        w[1] = w2;
        w[2] = w3;
        w[3] = w4;
        w[4] = w5;

        Arrays.sort(w);

        for (int i = 0; i < 5; i++) {
            if (w[i] >= 0) {
                return w[i];
            }
        }
        return -1;
    }

    /**
     * Determines if a word matches a wildcard pattern.
     *
     * @param pattern the pattern to match any string against.
     * @param string  the string to check if it matches the pattern.
     * @return true if the string matches, false if it doesn't.
     */
    public static boolean wildcardEquals(String pattern, String string) {
        return wildcardEquals(pattern, 0, string, 0);
    }

    private static boolean wildcardEquals(final String pattern, int p,
            final String string, int s) {
        while (p < pattern.length()) {
            final char pChar = pattern.charAt(p++);
            switch (pChar) {
            case 0x1:
                if (s < string.length() && string.charAt(s) == 0xffff) {
                    return false;
                }
                for (int s2 = string.length(); s2 >= s + 1; s2--) {
                    if (wildcardEquals(pattern, p, string, s2)) {
                        return true;
                    }
                }
                return false;
            case '\u0004':
                return wildcardEquals(pattern, p, string, s)
                        || wildcardEquals(pattern, p, string, Math.min(string
                                .length(), s + 1));

            case '\u0002': {
                Pair<Integer,Integer> val = consumeIntegerinRangeWildcard(pattern, p);
                int lowBoundary = val.first;
                p += val.second + 1;
                val = consumeIntegerinRangeWildcard(pattern, p);
                int highBoundary = val.first;
                p += val.second + 1;

                if (s < string.length() && string.charAt(s) == 0xffff) {
                    if (lowBoundary > s) {
                        return false;
                    }
                }
                for (int s2 = Math.min(s + highBoundary, string.length()); s2 >= s
                        + lowBoundary; s2--) {
                    if (wildcardEquals(pattern, p, string, s2)) {
                        return true;
                    }
                }
                return false;
            }
            case 0xffff:
                for (int s2 = string.length(); s2 >= s; s2--) {
                    if (wildcardEquals(pattern, p, string, s2)) {
                        return true;
                    }
                }
                return false;

            case '\ufffe':
                if (s != string.length() && string.charAt(s) != 0xffff) {
                    s++;
                    if (Character.isHighSurrogate(string.charAt(s - 1))) {
                        if (s == string.length()
                                || !Character.isLowSurrogate(string.charAt(s++))) {
                            return false;
                        }
                    }
                    break;
                }
                return false;
            default:
                if (s != string.length() && string.charAt(s++) == pChar) {
                    break;
                }
                return false;
            }
        }
        return s == string.length();
    }

    private static Pair<Integer,Integer> consumeIntegerinRangeWildcard(String in, int pos) {
        int i = pos;
        StringBuilder val = new StringBuilder();
        char c;
        while ((c = in.charAt(i)) != '\u0003') {
            val.append(c);
            i++;
        }

        return new Pair<Integer, Integer>(Integer.valueOf(val.toString()), Integer.valueOf(i - pos));
    }
}
