/*
 * Wraps a token stream and sets on each token a payload with an encoded TokenMetadata. The weight
 * comes from weightOf, which returns 1 for every token. TermPositionUtil.payloadWeight reads that
 * weight back.
 */
package com.minetra.core.index.fts;

import com.minetra.index.interfaces.TokenMetadata;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.util.BytesRef;

final class WeightPayloadFilter extends TokenFilter {
	/** term text */
	private final CharTermAttribute termAtt;
	private final PayloadAttribute payloadAtt = addAttribute(PayloadAttribute.class);
	
	public WeightPayloadFilter(TokenStream input) {
		super(input);
		// Taken from input because a TokenFilter shares its input's attributes, so this reflects
		// each token input produces.
		this.termAtt = input.getAttribute(CharTermAttribute.class);
		assert termAtt != null;
	}
	
	@Override
	public boolean incrementToken() throws IOException {
		boolean result = input.incrementToken();
		// At the end of the stream the payload is left as it was.
		if (result) {
			String token = TermTextUtil.termText(termAtt);
			float weight = weightOf(token);
			TokenMetadata tokenMetadata = new TokenMetadata();
			tokenMetadata.setWeight(weight);
			
			// A new BytesRef is built for every token.
			BytesRef payload = new BytesRef(tokenMetadata.encode());
			payloadAtt.setPayload(payload);
		}
		return result;
	}
	
	private float weightOf(String token) {
		return 1;
	}
	
}
