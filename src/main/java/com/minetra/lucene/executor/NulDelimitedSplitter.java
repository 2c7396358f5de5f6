/*
 * Splits a string on NUL characters into a fixed-size list, dropping trailing empty strings.
 */
package com.minetra.lucene.executor;

import java.util.Arrays;
import java.util.List;

public final class NulDelimitedSplitter {
    private NulDelimitedSplitter() {
    }

    public static List<String> splitNulSeparated(String p) {
        final String[] ss = p.split("\0");
        return Arrays.asList(ss);
    }
}
