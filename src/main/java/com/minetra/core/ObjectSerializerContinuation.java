/*
 * Writes one stored object as its type byte followed by its fields. A null object is written as
 * the single byte -128 with no fields.
 */
package com.minetra.core;

import java.io.IOException;

public final class ObjectSerializerContinuation extends SerializerContinuation {

    private final StoredObject object;

    public ObjectSerializerContinuation(StoredObject object, SerializerContinuation next) {
        super(next);
        this.object = object;
    }

    @Override
    protected SerializerContinuation call(DataStreamWriter serializer, SerializerContinuation stack) throws IOException {
        if (object == null) {
            serializer.writeByte(-128);
        } else {
            int typebyte = object.getTypeByte();
            serializer.writeByte(typebyte);
            // The continuation returned by serializeFields replaces the incoming stack, so any
            // work it queues runs next.
            stack = object.serializeFields(serializer, stack);
        }
        return stack;
    }
}
