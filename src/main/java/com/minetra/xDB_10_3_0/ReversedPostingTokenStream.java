package com.minetra.xDB_10_3_0;

import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer;

import java.io.IOException;
import java.util.Iterator;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;

/**
 * Token stream implementation for postings based path.
 */
public final class ReversedPostingTokenStream extends TokenStream {

    private final Iterator<?> keys;

    private int lastPosition;

    private boolean firstToken = true;

    private final CharTermAttribute termAttribute;

    private final PositionIncrementAttribute posIncAttribute;

    public ReversedPostingTokenStream(Iterator<?> keys) {
        this.keys = keys;
        this.termAttribute = addAttribute(CharTermAttribute.class);
        this.posIncAttribute = addAttribute(PositionIncrementAttribute.class);
    }

    @Override
    public boolean incrementToken() throws IOException {
        clearAttributes();
        if (keys.hasNext()) {
        	Object posting = keys.next();
            String value;
            int gap;
            if (posting instanceof MinetraIndexWithPathsAnalyzer.TextToken) {
            	MinetraIndexWithPathsAnalyzer.TextToken textToken = (MinetraIndexWithPathsAnalyzer.TextToken) posting;
                value = textToken.getToken();
                int curPosition = textToken.getActualPosition();
                gap = (firstToken && curPosition == lastPosition) ? 1 : curPosition - lastPosition;
                lastPosition = curPosition;

            } else {
                value = String.valueOf(posting);
                gap = 1;
            }
            
            String reversevalue = new StringBuilder(value).append('\u0001').reverse().toString();
            termAttribute.append(reversevalue);
            posIncAttribute.setPositionIncrement(gap);
            firstToken = false;
            return true;
        }
        return false;
    }
    
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((keys == null) ? 0 : keys.hashCode());
		result = prime * result + lastPosition;
		result = prime * result
				+ ((posIncAttribute == null) ? 0 : posIncAttribute.hashCode());
		result = prime * result
				+ ((termAttribute == null) ? 0 : termAttribute.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof ReversedPostingTokenStream))
			return false;
		ReversedPostingTokenStream other = (ReversedPostingTokenStream) obj;
		if (keys == null) {
			if (other.keys != null)
				return false;
		} else if (!keys.equals(other.keys))
			return false;
		if (lastPosition != other.lastPosition)
			return false;
		if (posIncAttribute == null) {
			if (other.posIncAttribute != null)
				return false;
		} else if (!posIncAttribute.equals(other.posIncAttribute))
			return false;
		if (termAttribute == null) {
			if (other.termAttribute != null)
				return false;
		} else if (!termAttribute.equals(other.termAttribute))
			return false;
		return true;
	}
    
    
}
