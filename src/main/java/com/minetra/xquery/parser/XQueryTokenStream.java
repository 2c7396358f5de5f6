package com.minetra.xquery.parser;

import com.google.common.collect.Lists;

import java.util.ArrayList;

import org.antlr.runtime.Token;
import org.antlr.runtime.TokenSource;
import org.antlr.runtime.TokenStream;

/** token stream that links each token to its hidden-channel predecessor */  
public class XQueryTokenStream implements TokenStream {
	
    /** cache for the tokens */
	private final ArrayList<XQToken> tokens = Lists.newArrayList();
	
    /** index of the next token to produce*/	
	private int offset;

    /** index of last used marker */	
	private int lastMarker;

    /** the source of the tokens */	
	private TokenSource tokenSource;
	
	/** maximum index of a token returned by lookahead */	
	private int range = -1;	
	
	/** debug flag */
	private static final boolean DEBUG = false;
	
	public XQueryTokenStream(TokenSource source) {
		tokenSource = source;
	}

	/**
	 * produce all tokens including next one
	 * @param size number of tokens in total
	 * @return true if tokens are available from tokenSource 
	 */
	private boolean fillBuffer(int size) {
		// The buffer holds only non-hidden tokens; hidden tokens are not stored but linked from
		// the token that follows them.
		if (size < tokens.size())
			return true;
		int current = tokens.size();
		XQToken hiddenToken = null;
		// size counts stored tokens, e.g. fillBuffer(3) on an empty buffer reads until three are
		// stored; end of input returns false and leaves the buffer partly filled.
		while (current < size) {
			Token t = tokenSource.nextToken();
			if (t.getType() == Token.EOF) {
				return false;
			}
			XQToken xqt = (XQToken)t;
			// Set before the channel test, so hidden tokens also chain to the hidden token before
			// them; appendToken walks this chain.
			xqt.setHiddenPredecessor(hiddenToken);
			if (xqt.getType() == Token.EOF)
				return false;
			if (xqt.getChannel() == Token.HIDDEN_CHANNEL) {
				hiddenToken = xqt;
			} else {
				// Indexes count stored tokens only, so they match positions in the buffer.
				xqt.setTokenIndex(current);
				current++;
				tokens.add(xqt);
				hiddenToken = null;
			}
		}
		return true;
	}
	
	@Override
	public void consume() {
		offset++;
	}
	
	/**
	 * get the token k lookahead positions away
	 */
	public XQToken getLookaheadToken(int k) {
		// Lookahead is 1-based: k=1 is the token at offset and k=0 has no token; k=-1 is the token
		// just before offset.
		if( k==0 ) {
			return null;
		}
		if ( k<0 ) {
            // nothing before the start of the stream
            if ((offset + k) < 0) {
                return null;
            }
            if (!fillBuffer(offset + k + 1)) {
                // At end of input NONE is returned rather than null, so LA can read its type.
                return XQToken.NONE;
            }
			return tokens.get(offset + k);
		}
		if (!fillBuffer(offset + k)) {
			return XQToken.NONE;
		}
		int i = offset+k-1;
		// Tracks the furthest index ever peeked; seek does not reset it.
		if (i > range)
			range = i;
		return tokens.get(i);
	}
	
	@Override
	public int LA(int i) {
		return getLookaheadToken(i).getType();
	}

	public XQToken getTokenAt(int i) {
		if (!fillBuffer(i + 1)) return XQToken.NONE; 
		return tokens.get(i);
	}

	public TokenSource getTokenSource() {		
		return tokenSource;
	}
	
	@Override
	public String toString(int start, int stop) {
		if ( start==-1 ) return "";
		if ( stop==-1 ) return ""; 
		// Indexes past the end of input are skipped; hidden text between tokens is left out,
		// unlike in appendToken.
		fillBuffer(stop);
		StringBuilder sb = new StringBuilder();
		for (int i = start; i <= stop && i < tokens.size(); i++) {
			XQToken token = tokens.get(i);
			sb.append(token.getText());
		}
		return sb.toString();
	}

    public void appendToken(StringBuilder target, XQToken t) {
        if (t.getHiddenPredecessor() != null)
            appendToken(target, t.getHiddenPredecessor());
        target.append(t.getText());
    }

	@Override
	public String toString(Token start, Token stop) {
		return this.toString(start.getTokenIndex(), stop.getTokenIndex());
	}
	
	public String getSourceName() {
		return tokenSource.getSourceName();
	}

	/**
	 * ANTLR TokenStream implementation
	 */
	
	public int index() {
		return offset;
	}
	
	public int mark() {
		// Only one marker is kept, so a second mark overwrites the first; release does nothing.
		lastMarker = offset;
		return lastMarker;
	}
	
	public void release(int marker) {
	}
	
	public void rewind() {
		seek(lastMarker);
	}
	
	public void rewind(int marker) {
		seek(marker);
	}
	
	public void seek(int index) {
		// Moves the offset only; tokens are read lazily on the next lookahead.
		offset = index;
	}

	public int getOffset() {
		return offset;
	}
	
	public int size() {
		return tokens.size();
	}
	
	public void setTokenSource(TokenSource source) {
		tokenSource = source;
	}
	
	public TokenSource getCurrentTokenSource() {
		return tokenSource;
	}
	
	public int range(){
		return range;
	}
	
	@Override
	public Token get(int index) {
		return getTokenAt(index);
	}
	
	@Override
	public Token LT(int k) {
		return getLookaheadToken(k);
	}
}
