/*
 * Feeds a token stream through TokenStreamWithStartAndEndMarker and hands each token to an Action,
 * along with its term text, computed position, payload weight and first/last group flags.
 * processTokenStream walks the stream and returns the last position reached. addTokenStream
 * supplies an Action that collects TermWithPosition objects into the caller's collection.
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

public final class TokenStreamWithStartAndEndMarkerUtility {

	private TokenStreamWithStartAndEndMarkerUtility() {
		// Private constructor
	}

	public static int addTokenStream(final TokenStream ts, final Collection<TermWithPosition> terms, final boolean hasLegacyPositions, final int origPosition,
			final boolean includeStartEndFlagsInPosition) {
		return processTokenStream(ts, hasLegacyPositions, origPosition, new Action() {

			@Override
			public void processToken(final String term, final int position, final float weight, final boolean isFirstToken, final boolean isLastToken) {
				// Decides whether the stored terms carry the first/last group flags.
				if (includeStartEndFlagsInPosition) {
					terms.add(new TermWithPosition(term, position, weight, isFirstToken, isLastToken));
				} else {
					terms.add(new TermWithPosition(term, position, weight));
				}

			}
		});
	}

	/**
	 * Consumes the given stream through a grouping wrapper. An IOException is rethrown as
	 * MinetraException code 2.
	 */
	public static int processTokenStream(final TokenStream ts, final boolean hasLegacyPositions, final int position, final Action action) {
		try {
			final TokenStreamWithStartAndEndMarker tsWithSE = new TokenStreamWithStartAndEndMarker(ts);
			int tokenPos = position;

			if (tsWithSE.incrementToken()) {
				final CharTermAttribute termAtt = tsWithSE.getAttribute(CharTermAttribute.class); // term value
				if (termAtt != null) {
					// With legacy positions the increment attribute is ignored and positions
					// simply count tokens.
					final PositionIncrementAttribute posIncrAtt = hasLegacyPositions || !tsWithSE.hasAttribute(PositionIncrementAttribute.class) ? null : tsWithSE
							.getAttribute(PositionIncrementAttribute.class);

					final PayloadAttribute payloadAtt = tsWithSE.hasAttribute(PayloadAttribute.class) ? tsWithSE.getAttribute(PayloadAttribute.class) : null;

					for (;;) {
						final String term = TermUtil.getTerm(termAtt);
						if (!hasLegacyPositions) {
							// Positions advance before the token is handed over. Starting from 5,
							// tokens with increments 1, 0 and 1 get positions 6, 6 and 7, and 7 is
							// returned; a missing increment attribute counts as 1.
							tokenPos += posIncrAtt == null ? 1 : posIncrAtt.getPositionIncrement();
						}

						final float weight = decodeWeight(payloadAtt);

						action.processToken(term, tokenPos, weight, tsWithSE.getFirstTokenPositionsGroup(), tsWithSE.getLastTokenPositionsGroup());

						final boolean hasNext = tsWithSE.incrementToken();

						// Legacy positions advance after the token is handed over, so starting
						// from 5, three tokens get positions 5, 6 and 7, and 8 is returned.
						if (hasLegacyPositions) {
							tokenPos++;
						}

						if (!hasNext) {
							break;
						}
					}

				}
			}
			// If there are no tokens, or no term attribute, the starting position is returned
			// unchanged.
			return tokenPos;
		} catch (final IOException ioe) {
			throw new MinetraException(MinetraException.INTERNAL_ERROR, ioe);
		}
	}

	/**
	 * Falls back to a weight of 1 when there is no payload attribute, no payload, or TokenMetadata
	 * cannot decode the payload.
	 */
	private static float decodeWeight(final PayloadAttribute payloadAtt) {
		final BytesRef payload = payloadAtt == null ? null : payloadAtt.getPayload();
		if (payload != null) {
			final byte[] data = payload.bytes;
			final TokenMetadata metadata = TokenMetadata.decode(data);
			if (metadata != null) {
				return metadata.getWeight();
			}
		}
		return 1;
	}

	public static interface Action {
		void processToken(String term, int tokenPos, float weight, boolean firstTokenGroup, boolean lastTokenGroup);
	}

}
