/*
 * Feeds index postings to Lucene as terms, expanding each text token through
 * FullTextQueryConverter.rotateTerms and buffering the extra terms between calls. Text tokens
 * carry absolute positions, which become the increments Lucene expects once the previous text
 * token's position is subtracted. Any other posting becomes its string form with an increment of
 * 1. The buffer is always drained before the next posting is pulled, so each incrementToken call
 * either emits one buffered term or consumes exactly one posting.
 */
package com.minetra.xDB_10_5_11;

import com.google.common.collect.Lists;
import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer;
import com.minetra.lucene.fulltext.FullTextQueryConverter;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;

// emits each text token followed by its rotated variants at the same position
public final class ExpandedTokenStream extends TokenStream 
{
    private final Iterator<?> postings;
    /**
     * Absolute position of the last text token. It starts at 0, so a first text token at position
     * 3 gets an increment of 3.
     */
    private int lastPosition;
    private final CharTermAttribute termAttribute;
    private final PositionIncrementAttribute positionAttribute;
    /**
     * Terms from rotateTerms that have not been emitted yet.
     */
    private final List<String> tokens = Lists.newArrayList();

     public ExpandedTokenStream(final Iterator<?> keys) {
        super();
        this.postings = keys;
        this.termAttribute = addAttribute(CharTermAttribute.class);
        this.positionAttribute = addAttribute(PositionIncrementAttribute.class);
    }

    @Override
    public boolean incrementToken() throws IOException {
    	// Clearing first is required because append adds to whatever text the term attribute still
    	// holds from the previous call.
    	this.clearAttributes();
    	// Buffered terms go out with increment 0, so they stack on the position of the term
    	// emitted just before them.
    	if (tokens != null && tokens.size() != 0) {
        	this.termAttribute.append(tokens.get(0));
            this.positionAttribute.setPositionIncrement(0);
            tokens.remove(0);
            return true;
    	}
    	else if (this.postings.hasNext()) {
        	Object posting = this.postings.next();
        	String value;
        	int gap;
        	if (posting instanceof MinetraIndexWithPathsAnalyzer.TextToken) {
	        	MinetraIndexWithPathsAnalyzer.TextToken textToken = (MinetraIndexWithPathsAnalyzer.TextToken) posting;
	        	// Only the first element of the rotated list is emitted now, with the real
	        	// increment; it is removed below and the rest wait in the buffer.
	        	tokens.addAll(FullTextQueryConverter.rotateTerms(textToken.getToken()));
	        	value = tokens.get(0);
	    		int curPosition = textToken.getActualPosition();
	    		// Example: text tokens at positions 3 and then 7 give increments of 3 and 4; two
	    		// tokens at the same position give 0.
	    		gap = curPosition - this.lastPosition;
	    		this.lastPosition = curPosition;
	    		tokens.remove(0);
        	}
    		else {
    			// Non-text postings leave lastPosition unchanged, so a later text token's
    			// increment is still measured from the last text token.
    			value = String.valueOf(posting);
        		gap = 1;
        	}
        	this.termAttribute.append(value);
            this.positionAttribute.setPositionIncrement(gap);
            return true;
        }   
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((this.postings == null) ? 0 : this.postings.hashCode());
        result = prime * result + this.lastPosition;
        result = prime * result + ((this.positionAttribute == null) ? 0 : this.positionAttribute.hashCode());
        result = prime * result + ((this.termAttribute == null) ? 0 : this.termAttribute.hashCode());
        result = prime * result + ((this.tokens == null) ? 0 : this.tokens.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof ExpandedTokenStream)) {
            return false;
        }
        ExpandedTokenStream other = (ExpandedTokenStream) obj;
        if (this.postings == null) {
            if (other.postings != null) {
                return false;
            }
        }
        else if (!this.postings.equals(other.postings)) {
            return false;
        }
        if (this.lastPosition != other.lastPosition) {
            return false;
        }
        if (this.positionAttribute == null) {
            if (other.positionAttribute != null) {
                return false;
            }
        }
        else if (!this.positionAttribute.equals(other.positionAttribute)) {
            return false;
        }
        if (this.termAttribute == null) {
            if (other.termAttribute != null) {
                return false;
            }
        }
        else if (!this.termAttribute.equals(other.termAttribute)) {
            return false;
        }
        if (this.tokens == null) {
            if (other.tokens != null) {
                return false;
            }
        }
        else if (!this.tokens.equals(other.tokens)) {
            return false;
        }
        return true;
    }    
}
