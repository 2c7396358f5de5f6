/*
 * Builds the ANTLR exception for a token mismatch without throwing it. The unwanted-token test is
 * tried first, then the missing-token test against the follow set, and a plain mismatch is the
 * fallback.
 */
package com.minetra.xquery.parser;

import org.antlr.runtime.BaseRecognizer;
import org.antlr.runtime.BitSet;
import org.antlr.runtime.IntStream;
import org.antlr.runtime.MismatchedTokenException;
import org.antlr.runtime.MissingTokenException;
import org.antlr.runtime.UnwantedTokenException;

/**
 * Creates the exception describing a token mismatch: an unwanted token, a missing token,
 * or a plain mismatch.
 */
public final class MismatchedTokenFactory {
    private MismatchedTokenFactory() {
    }

    public static MismatchedTokenException createMismatchedToken(BaseRecognizer recognizer, IntStream input, int ttype, BitSet follow) {
        MismatchedTokenException mte;
        if (recognizer.mismatchIsUnwantedToken(input, ttype)) {
            mte = new UnwantedTokenException(ttype, input);
        } else {
            if (recognizer.mismatchIsMissingToken(input, follow)) {
                // No substitute token is supplied, so the exception carries null as the inserted
                // value.
                mte = new MissingTokenException(ttype, input, null);
            } else {
                mte = new MismatchedTokenException(ttype, input);
            }
        }
        return mte;
    }
}
