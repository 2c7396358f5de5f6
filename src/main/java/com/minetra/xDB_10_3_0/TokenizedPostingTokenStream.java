/*
 * Turns an iterator of postings into a Lucene token stream. For each TextToken posting, the text
 * is expanded through FullTextQueryConverter.rotateTerms. The first resulting term is emitted at
 * the gap from the previous text position, and the rest are queued and emitted next with increment
 * 0, so they stack on the same position. Any other posting is emitted as its String.valueOf text
 * with increment 1. The queue and last position persist between incrementToken calls, so terms
 * must be consumed in order.
 */
package com.minetra.xDB_10_3_0;

import com.google.common.collect.Lists;
import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer;
import com.minetra.lucene.fulltext.FullTextQueryConverter;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;

public final class TokenizedPostingTokenStream extends TokenStream {
	
	 private final Iterator<?> keys;
	 
	 /**
	  * Starts at 0, so a first TextToken at position 3 gets increment 3. Only TextToken postings
	  * update it.
	  */
	 private int lastPosition;
	 
	 private final CharTermAttribute termAttribute;
	 
	 private final PositionIncrementAttribute posIncAttribute;
	 

	 /**
	  * A FIFO of terms from the last expansion that are still waiting to be emitted. It is created
	  * once and never replaced.
	  */
	 private  final List<String> tokens;
	 
	 public TokenizedPostingTokenStream(Iterator<?> keys) {
		 this.tokens = Lists.newArrayList();
		 this.keys = keys;
		 this.termAttribute = addAttribute(CharTermAttribute.class);
		 this.posIncAttribute = addAttribute(PositionIncrementAttribute.class);
	 }

	 @Override
	 public boolean incrementToken() throws IOException {
		 // append adds to the term buffer, so it must be cleared first, or the previous term's
		 // text would be prefixed to this one.
		 clearAttributes();
		 // pending sub-tokens of the previous posting share its position
		 if (tokens != null && tokens.size() != 0) {
			 termAttribute.append(tokens.get(0));
			 posIncAttribute.setPositionIncrement(0);
			 tokens.remove(0);
			 return true;
		 }
		 if (keys.hasNext()) {
			 Object posting = keys.next();
			 String value;
			 int gap;
			 if (posting instanceof MinetraIndexWithPathsAnalyzer.TextToken) {
				 MinetraIndexWithPathsAnalyzer.TextToken textToken = (MinetraIndexWithPathsAnalyzer.TextToken) posting;
				 // rotateTerms is expected to return at least one term. With an empty list, the
				 // get(0) below throws IndexOutOfBoundsException.
				 tokens.addAll(FullTextQueryConverter.rotateTerms(textToken.getToken()));
				 value = tokens.get(0);
				 int curPosition = textToken.getActualPosition();
				 // Example: postings at positions 3 and 5, each expanding to three terms. The
				 // stream yields increments 3, 0, 0, then 2, 0, 0.
				 gap = curPosition - lastPosition;
				 lastPosition = curPosition;
				 tokens.remove(0);

			 } else {
				 value = String.valueOf(posting);
				 gap = 1;
			 }
			 termAttribute.append(value);
			 posIncAttribute.setPositionIncrement(gap);
			 return true;
		 }
		 return false;
	 }

	/**
	 * Hashes the same fields that equals compares. Both include lastPosition and the pending
	 * terms, so the result changes as the stream is consumed.
	 */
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
		result = prime * result + ((tokens == null) ? 0 : tokens.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof TokenizedPostingTokenStream))
			return false;
		TokenizedPostingTokenStream other = (TokenizedPostingTokenStream) obj;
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
		if (tokens == null) {
			if (other.tokens != null)
				return false;
		} else if (!tokens.equals(other.tokens))
			return false;
		return true;
	}
}
