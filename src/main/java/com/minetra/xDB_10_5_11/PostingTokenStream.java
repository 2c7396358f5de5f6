/*
 * Feeds a precomputed sequence of values to Lucene as tokens, one per incrementToken call, with no
 * further analysis. Plain values are turned into strings with a position increment of 1. TextToken
 * entries carry their own actual position, and their increment is the distance from the previous
 * TextToken's position; the first TextToken gets 1. reset clears only this position tracking, not
 * the iterator, so the values cannot be replayed. equals and hashCode compare the iterator, the
 * last position and both attributes.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer;

import java.io.IOException;
import java.util.Iterator;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;

/**
 * A synthetic TokenStream that just returns a given set of strings wrapped in a TokenAttribute.
 */
public final class PostingTokenStream extends TokenStream {

    /**
     * Consumed once, as Lucene pulls tokens. Nothing rewinds it.
     */
    private final Iterator<?> postings;

    /**
     * The actual position of the last TextToken seen. Plain values never update it.
     */
    private int lastPosition;

    private final CharTermAttribute termAttribute;

    private final PositionIncrementAttribute positionIncrementAttribute;

    /**
     * False until the first TextToken is read after construction or reset.
     */
    private boolean initialized;

    /**
     * Create a new PostingTokenStream for one Field
     *
     * @param keys
     *            the ordered values to index, which may be instances of
     *            {@link MinetraIndexWithPathsAnalyzer.TextToken} in order to
     *            add position increments
     */
    public PostingTokenStream(Iterator<?> keys) {
        this.postings = keys;
        // Both attributes are registered once here. incrementToken refills these same instances
        // for each token.
        this.termAttribute = addAttribute(CharTermAttribute.class);
        this.positionIncrementAttribute = addAttribute(PositionIncrementAttribute.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean incrementToken() throws IOException {
        // Empties the term buffer first; without this, the append below would add the new value to
        // the previous term.
        clearAttributes();
        if (postings.hasNext()) {
            final Object posting = postings.next();
            final String value;
            final int gap;
            if (posting instanceof MinetraIndexWithPathsAnalyzer.TextToken) {
                MinetraIndexWithPathsAnalyzer.TextToken textToken = (MinetraIndexWithPathsAnalyzer.TextToken) posting;
                value = textToken.getToken();
                final int curPosition = textToken.getActualPosition();
                if (initialized) {
                    // For example, positions 3 then 7 give increments 1 then 4. Equal positions
                    // give 0, which places both tokens at the same position.
                    gap = curPosition - lastPosition;
                } else {
                    // The first TextToken always gets 1, whatever its actual position; a first
                    // token at position 5 still gets 1.
                    gap = 1;
                    initialized = true;
                }
                lastPosition = curPosition;
            } else {
                // A null entry becomes the text "null" through String.valueOf.
                value = String.valueOf(posting);
                gap = 1;
            }
            termAttribute.append(value);
            positionIncrementAttribute.setPositionIncrement(gap);
            return true;
        }
        return false;
    }

    /**
     * @see org.apache.lucene.analysis.TokenStream#reset()
     */
    @Override
    public void reset() throws IOException {
        // Only the position tracking is cleared. Entries already consumed from the iterator are
        // not restored.
        this.initialized = false;
        this.lastPosition = 0;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // The iterator's hash and lastPosition are mixed in, so the hash can change as tokens are
        // consumed.
        result = prime * result + ((postings == null) ? 0 : postings.hashCode());
        result = prime * result + lastPosition;
        result = prime * result + ((positionIncrementAttribute == null) ? 0 : positionIncrementAttribute.hashCode());
        result = prime * result + ((termAttribute == null) ? 0 : termAttribute.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof PostingTokenStream))
            return false;
        PostingTokenStream other = (PostingTokenStream) obj;
        // Iterators are compared with their own equals, so two streams over distinct iterators are
        // unequal unless those iterators say otherwise.
        if (postings == null) {
            if (other.postings != null)
                return false;
        } else if (!postings.equals(other.postings))
            return false;
        if (lastPosition != other.lastPosition)
            return false;
        if (positionIncrementAttribute == null) {
            if (other.positionIncrementAttribute != null)
                return false;
        } else if (!positionIncrementAttribute.equals(other.positionIncrementAttribute))
            return false;
        if (termAttribute == null) {
            if (other.termAttribute != null)
                return false;
        } else if (!termAttribute.equals(other.termAttribute))
            return false;
        return true;
    }
}
