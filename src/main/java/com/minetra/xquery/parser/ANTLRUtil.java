/*
 * Static helper that chooses which ANTLR recognition exception describes a token that failed to
 * match the expected type.
 */
package com.minetra.xquery.parser;

import org.antlr.runtime.BaseRecognizer;
import org.antlr.runtime.BitSet;
import org.antlr.runtime.IntStream;
import org.antlr.runtime.MismatchedTokenException;
import org.antlr.runtime.MissingTokenException;
import org.antlr.runtime.UnwantedTokenException;

public final class ANTLRUtil {

    private ANTLRUtil() {
    }

    /**
     * Create an exception for a mismatched token or missing or extra token
     */
    public static MismatchedTokenException mismatch(
            BaseRecognizer baseRecognizer,
            IntStream input,
            int ttype,
            BitSet follow) {
        // Order matters: a surplus token is tested first, then a missing one judged against the
        // follow set, and only when neither applies is a plain mismatch reported.
        if (baseRecognizer.mismatchIsUnwantedToken(input, ttype)) {
            return new UnwantedTokenException(ttype, input);
        }
        if (baseRecognizer.mismatchIsMissingToken(input, follow)) {
            return new MissingTokenException(ttype, input, null);
        }
        return new MismatchedTokenException(ttype, input);
    }
}
