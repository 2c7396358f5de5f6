/*
 * Passes each token from a PositionGroupFilter through unchanged and attaches a one-byte payload
 * recording whether the token opens and/or closes its group, so later stages can find group
 * boundaries from the payloads alone.
 */
package com.minetra.xDB_10_5_11;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.util.BytesRef;

import com.minetra.core.index.fts.PositionGroupFilter;

public final class PayloadFlagFilter extends TokenFilter
{

    private final PayloadAttribute payloadAttribute;
    /**
     * The same object as the superclass input, kept with its concrete type so that isGroupStart
     * and isGroupComplete can be called.
     */
    private final PositionGroupFilter input;

	public PayloadFlagFilter(final PositionGroupFilter input) {
		super(input);
		this.input = input;
		this.payloadAttribute = addAttribute(PayloadAttribute.class);
	}

	@Override
	public boolean incrementToken() throws IOException {
		if (this.input.incrementToken()) {
			// The flags are read after the input has advanced, so they describe the token just
			// produced.
			setPayloadFlags(this.input.isGroupStart(), this.input.isGroupComplete());
			return true;
		}
		else {
			return false;
		}
	}

	// bitmask:
	// first bit is for first token of a group
	// second bit is for last token of a group
	private void setPayloadFlags(final boolean firstToken, final boolean lastToken) {
		// A fresh array per token means no payload shares bytes with an earlier one. A token that
		// both starts and completes a group gets 3, one that does neither gets 0, and every token
		// gets a payload.
		byte[] data = new byte[1]; // using one byte only
		if (firstToken) {
			data[0] |= 0x1;
		}
		if (lastToken) {
			data[0] |= 0x2;
		}
		final BytesRef payload = new BytesRef(data);
		this.payloadAttribute.setPayload(payload);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((this.payloadAttribute == null) ? 0 : this.payloadAttribute.hashCode());
		result = prime * result + ((this.input == null) ? 0 : this.input.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (!(obj instanceof PayloadFlagFilter)) {
			return false;
		}
		PayloadFlagFilter other = (PayloadFlagFilter) obj;
		if (this.payloadAttribute == null) {
			if (other.payloadAttribute != null) {
				return false;
			}
		}
		else if (!this.payloadAttribute.equals(other.payloadAttribute)) {
			return false;
		}
		if (this.input == null) {
			if (other.input != null) {
				return false;
			}
		}
		else if (!this.input.equals(other.input)) {
			return false;
		}
		return true;
	}
}
