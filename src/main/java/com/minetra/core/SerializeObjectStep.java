/*
 * Writes an object as its type byte followed by its fields, or a lone -128 for null. The frame
 * that serializeFields returns becomes the new stack top.
 */
package com.minetra.core;

import java.io.IOException;

public final class SerializeObjectStep extends SerialFrame {
	private final StoredObject object;

	public SerializeObjectStep(StoredObject object, SerialFrame next) {
		super(next);
		this.object = object;
	}

	@Override
	protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
		if (object == null) {
			serializer.writeByte(-128);
		} else {
			int typebyte = object.getTypeByte();
			serializer.writeByte(typebyte);
			stack = object.serializeFields(serializer, stack);
		}
		return stack;
	}
}
