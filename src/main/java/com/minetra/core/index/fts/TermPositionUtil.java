/*
 * Feeds each term of a TokenStream to a TermConsumer along with a running position, a weight read
 * from its payload, and first/last flags. PositionLookaheadFilter supplies those flags. Positions
 * come either from position increments or, in legacy mode, from a plain counter. The final counter
 * is returned so a caller can continue numbering in the next stream.
 */
package com.minetra.core.index.fts;

import com.minetra.core.index.TermWithPosition;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.TokenMetadata;

import java.io.IOException;
import java.util.Collection;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.BytesRef;

public final class TermPositionUtil {

	private TermPositionUtil() {
	}
	
	/**
	 * Adds every term of the TokenStream to terms.
	 * 
	 * @return the position reached after the last token
	 */
	public static int addTerms(TokenStream ts, final Collection<TermWithPosition> terms, boolean hasLegacyPositions, int totalCount, final boolean includeStartEndFlagsInPosition) {
		// Start and end flags are stored only when includeStartEndFlagsInPosition is set;
		// otherwise the three-argument TermWithPosition is used.
		return forEachTerm(ts, hasLegacyPositions, totalCount, new TermConsumer() {
			@Override
			public void accept(String term, int position, float weight, boolean firstToken, boolean lastToken) {
				if (includeStartEndFlagsInPosition)
					terms.add(new TermWithPosition(term, position, weight, firstToken, lastToken));
				else
					terms.add(new TermWithPosition(term, position, weight));
			}
		});
	}
	
	/**
	 * Runs a consumer over every term in the TokenStream, also correctly inspects the positions and payload of tokens for weight
	 * 
	 * @return the position reached after the last token
	 */
	public static int forEachTerm(TokenStream ts, boolean hasLegacyPositions, int totalCount, final TermConsumer consumer) {
		try {
			// The lookahead reads a whole group of tokens that share one position. Every token in
			// the first group is reported as first, and every token in the final group as last.
			PositionLookaheadFilter tsWithSE = new PositionLookaheadFilter(ts);
			// An empty stream calls no consumer and returns totalCount unchanged.
			if (tsWithSE.incrementToken()) { // check for no next token
				CharTermAttribute termAtt = tsWithSE.getAttribute(CharTermAttribute.class);
				if (termAtt != null) {
					// With no increment attribute, or in legacy mode, each token counts as one
					// step.
					PositionIncrementAttribute posIncrAtt = hasLegacyPositions || !tsWithSE.hasAttribute(PositionIncrementAttribute.class) ? null : tsWithSE.getAttribute(PositionIncrementAttribute.class);
					
					PayloadAttribute payloadAtt = tsWithSE.hasAttribute(PayloadAttribute.class) ? tsWithSE.getAttribute(PayloadAttribute.class) : null;
					
					boolean hasNext;
					do {
						String term = TermTextUtil.termText(termAtt);
						if (!hasLegacyPositions) {
							// In non-legacy mode the position advances before the term is passed
							// on. For example, a start of 0 with increments 1, 0, 1 yields
							// positions 1, 1, 2 and returns 2.
							totalCount += posIncrAtt == null ? 1 : posIncrAtt.getPositionIncrement();
						}
						float weight = payloadWeight(payloadAtt);
						
						consumer.accept(term, totalCount, weight, tsWithSE.isFirstToken(), tsWithSE.isLastToken());
						
						hasNext = tsWithSE.incrementToken();
						// In legacy mode the counter advances after each term. Starting at 0,
						// three terms get 0, 1, 2 and 3 is returned.
						if (hasLegacyPositions)
							totalCount++;
					} while (hasNext);
				}
			}
		} catch (IOException ioe) {
			throw new MinetraException(MinetraException.INTERNAL_ERROR, ioe);
		}
		return totalCount;
	}
	
	/**
	 * Yields weight 1 when there is no payload attribute, no payload, or TokenMetadata.decode
	 * returns null.
	 */
	private static float payloadWeight(PayloadAttribute payloadAtt) {
		BytesRef payload = payloadAtt == null ? null : payloadAtt.getPayload();
		if (payload != null) {
			byte[] data = payload.bytes;
			TokenMetadata decode = TokenMetadata.decode(data);
			if (decode != null) {
				return decode.getWeight();
			}
		}
		return 1;
	}
	
	public interface TermConsumer {
		public void accept(String term, int position, float weight, boolean firstToken, boolean lastToken);
	}
}
