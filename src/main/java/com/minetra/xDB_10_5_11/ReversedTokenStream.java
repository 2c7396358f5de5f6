/*
 * Feeds index postings to Lucene as reversed terms. Before reversing, the character with code 1 is
 * added to the end of each term, so it ends up first. Text tokens supply absolute positions that
 * are converted into increments against the previous text token. Other postings use their string
 * form and an increment of 1. There is no buffering: each incrementToken call consumes one posting
 * or reports the end.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer;

import java.io.IOException;
import java.util.Iterator;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;

public final class ReversedTokenStream extends TokenStream 
{
    private final Iterator<?> postings;
    /**
     * Position of the last text token seen, starting at 0.
     */
    private int lastPosition;
    private final CharTermAttribute termAttribute;
    private final PositionIncrementAttribute positionAttribute;

     public ReversedTokenStream(final Iterator<?> keys) {
        super();
        this.postings = keys;
        this.termAttribute = addAttribute(CharTermAttribute.class);
        this.positionAttribute = addAttribute(PositionIncrementAttribute.class);
    }

    @Override
    public boolean incrementToken() throws IOException {
    	// Clears the term left from the previous call, since append adds to any existing text.
    	this.clearAttributes();
        if (this.postings.hasNext()) {
        	Object posting = this.postings.next();
        	String value;
        	int gap;
        	if (posting instanceof MinetraIndexWithPathsAnalyzer.TextToken) {
	        	MinetraIndexWithPathsAnalyzer.TextToken textToken = (MinetraIndexWithPathsAnalyzer.TextToken) posting;
	        	value = textToken.getToken();
	    		int curPosition = textToken.getActualPosition();
	    		// Absolute positions become increments: text tokens at 2 and then 5 give 2 and 3,
	    		// and a repeated position gives 0.
	    		gap = curPosition - this.lastPosition;
	    		this.lastPosition = curPosition;
        	}
    		else {
    			value = String.valueOf(posting);
        		// lastPosition is left unchanged here, so the next text token is still measured
        		// from the last text token.
        		gap = 1;
        	}
        	// Example: "abc" gives the code-1 character followed by "cba". StringBuilder.reverse
        	// keeps surrogate pairs in their original order.
        	final String reversevalue = new StringBuilder(value).append((char) 1).reverse().toString();
        	this.termAttribute.append(reversevalue);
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
        if (!(obj instanceof ReversedTokenStream)) {
            return false;
        }
        ReversedTokenStream other = (ReversedTokenStream) obj;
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
        return true;
    }    
}
