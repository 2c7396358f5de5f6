package com.minetra.core;

import java.io.IOException;

public final class SerializeObjectStep extends WriteTask {
	private final PersistentObject object;

	public SerializeObjectStep(PersistentObject object, WriteTask next) {
		super(next);
		this.object = object;
	}

	@Override
	protected WriteTask write(SerialWriter serializer, WriteTask stack) throws IOException {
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
