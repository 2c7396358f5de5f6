/*
 * Keeps a copy of the payload last passed to scorePayload and returns a constant 1.0, so
 * SortingCollector can read that payload back through getPayload.
 */
package com.minetra.lucene.subpath.sort;

import java.util.Arrays;

import org.apache.lucene.search.similarities.DefaultSimilarity;
import org.apache.lucene.util.BytesRef;

public class PayloadSimilarity extends DefaultSimilarity {

	private byte[] payload;

	@Override
	public float scorePayload(int docId, int start, int end, BytesRef payload) {
		this.payload = Arrays.copyOfRange(payload.bytes, payload.offset, payload.offset + payload.length);
		return 1.0F;
	}

	public byte[] getPayload() {
		return this.payload;
	}
}
