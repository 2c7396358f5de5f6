/*
 * A stack frame that reads one stored object by handing the frames below it to deserializeFields
 * and returning the frame that yields.
 */
package com.minetra.core;

import java.io.IOException;

public final class DeserializeObjectStep extends DeserializeStep {
	private final StoredObject object;

	public DeserializeObjectStep(StoredObject object, DeserializeStep next) {
		super(next);
		this.object = object;
	}

	@Override
	protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
		return object.deserializeFields(deserializer, stack);
	}
}
