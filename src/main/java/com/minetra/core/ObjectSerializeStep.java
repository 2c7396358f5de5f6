/*
 * Writes one StoredObject as a type byte followed by its fields, as one frame of the serializer's
 * frame chain. A null object is written as the single byte 0x80, the same marker
 * Deserializer.readNamebase treats as having no body.
 */
package com.minetra.core;

import java.io.IOException;

/**
 * Serialize a single object as a step.
 */
public final class ObjectSerializeStep extends SerialFrame {

    /**
     * Object to serialize.
     */
    private final StoredObject object;

    /**
     * Constructor.
     * @param object the object to serialize
     * @param next the next SerialFrame
     */
    public ObjectSerializeStep(final StoredObject object, final SerialFrame next) {
        super(next);
        this.object = object;
    }

    @Override
    protected SerialFrame serializeStep(final DataStreamWriter serializer,
            SerialFrame stack) throws IOException {
        // For null, only the marker is written and the stack is returned unchanged, so no fields
        // follow it in the stream.
        if (object == null) {
            serializer.writeByte((byte) 0x80);
            return stack;
        }
        int typebyte = object.getTypeByte();
        serializer.writeByte(typebyte);
        // The frame stack returned by serializeFields, not this frame's own link, decides what
        // runs next.
        stack = object.serializeFields(serializer, stack);
        return stack;
    }
}
