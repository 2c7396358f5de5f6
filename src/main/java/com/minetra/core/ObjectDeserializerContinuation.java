/*
 * A continuation that passes one stored object and the current chain to that object's
 * deserializeFields, then returns whatever continuation that call yields.
 */
package com.minetra.core;

import java.io.IOException;

public final class ObjectDeserializerContinuation extends DeserializerContinuation {

	private final StoredObject object;

	public ObjectDeserializerContinuation(StoredObject object, DeserializerContinuation next) {
		super(next);
		this.object = object;
	}

	@Override
	protected DeserializerContinuation call(Deserializer deserializer, DeserializerContinuation stack)
			throws IOException {
		return object.deserializeFields(deserializer, stack);
	}
}
