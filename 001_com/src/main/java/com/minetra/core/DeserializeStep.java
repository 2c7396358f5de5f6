/*
 * A linked stack frame whose advance does one unit of work and returns the new top step, or null
 * when finished.
 */
package com.minetra.core;

import java.io.IOException;

public abstract class DeserializeStep {
	private final DeserializeStep next;

	protected DeserializeStep(DeserializeStep next) {
		this.next = next;
	}

	public DeserializeStep getNext() {
		return next;
	}

	protected abstract DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException;
}
