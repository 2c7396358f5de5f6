/*
 * Feeds a fixed series of strings into a Lucene TokenStream, so that each string is indexed as a
 * term carrying the same payload bytes. Each incrementToken call clears the attributes, appends
 * the next string as the term text and sets the payload. This repeats until the iterator runs out.
 */
package com.minetra.xDB_10_5_11;

import java.io.IOException;
import java.util.Iterator;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.util.BytesRef;

/**
 * A synthetic TokenStream that returns the given strings, each token carrying the same payload
 * (the sort fields or the score bytes of a document).
 */
public final class PayloadTokenStream extends TokenStream {

    /**
     * Consumed once, like the keys of PostingTokenStream.
     */
    private final Iterator<String> values;

    private final byte[] payload;

    private final CharTermAttribute termAttribute;

    private final PayloadAttribute payloadAttribute;

    public PayloadTokenStream(Iterator<String> values, byte[] payload) {
        this.values = values;
        this.payload = payload;
        this.termAttribute = addAttribute(CharTermAttribute.class);
        this.payloadAttribute = addAttribute(PayloadAttribute.class);
    }

    @Override
    public boolean incrementToken() throws IOException {
        // Clearing first stops the next string from being appended to the previous term text.
        clearAttributes();
        if (values.hasNext()) {
            termAttribute.append(values.next());
            // A new BytesRef is made for each token, but every one wraps the same array. Changing
            // that array later therefore changes all the payloads.
            payloadAttribute.setPayload(new BytesRef(payload));
            return true;
        }
        // Once the iterator is exhausted, every further call also returns false. The stream cannot
        // be replayed.
        return false;
    }
}
