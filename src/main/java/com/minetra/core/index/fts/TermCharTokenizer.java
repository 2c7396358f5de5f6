package com.minetra.core.index.fts;

import java.io.Reader;

import org.apache.lucene.analysis.util.CharTokenizer;
import org.apache.lucene.util.Version;

/**
 * A tokenizer whose tokens consist of letters, digits and a few special marker characters.
 */
class TermCharTokenizer extends CharTokenizer {

    /**
     * Any character that isTokenChar rejects, such as whitespace or punctuation, ends the current
     * token.
     */
    public TermCharTokenizer(Reader in)
    {
        super(Version.LUCENE_45, in);
    }

    /** Accepts letters, digits and the characters 0xFFFF, 0xFFFE, 0x04, 0x01, 0x03 and 0x02. */
    @Override
    protected boolean isTokenChar(int c)
    {
        // Accepting these marker characters keeps them inside a token instead of splitting the
        // token around them.
        return Character.isLetterOrDigit(c) || c == 0xFFFF
               || c == 0xFFFE
               || c == 4
               || c == 1
               || c == 3
               || c == 2;
    }
}
