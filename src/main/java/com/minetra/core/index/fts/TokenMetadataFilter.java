/*
 * A Lucene token filter that attaches to each token a payload holding encoded TokenMetadata. The
 * weight put into that metadata is 1.0 for every token, because getWeight returns that constant
 * whatever the token is.
 */
package com.minetra.core.index.fts;

import com.minetra.index.interfaces.TokenMetadata;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.util.BytesRef;

/**
 * A token filter to add payloads
 * 
 */
final class TokenMetadataFilter extends TokenFilter {

	private final CharTermAttribute termAttr;
	private final PayloadAttribute payloadAttr;

	public TokenMetadataFilter(final TokenStream input) {
		super(input);
		this.payloadAttr = addAttribute(PayloadAttribute.class);
		// The term attribute is taken from the input stream, so the input must already provide
		// one; the assert checks this only when assertions are enabled.
		this.termAttr = input.getAttribute(CharTermAttribute.class);
		assert (this.termAttr != null);
	}

	@Override
	public boolean incrementToken() throws IOException {
		final boolean result = input.incrementToken();
		if (result) {
			final String token = TermUtil.getTerm(this.termAttr);
			final float weight = getWeight(token);

			final TokenMetadata metadata = new TokenMetadata();
			metadata.setWeight(weight);

			// A new payload is built for each token; once the input is exhausted, no payload is
			// set.
			final BytesRef payload = new BytesRef(metadata.encode());
			this.payloadAttr.setPayload(payload);
		}
		return result;
	}

	private float getWeight(final String token) {
		final float weight = 1.0f;

		return weight;
	}
}
