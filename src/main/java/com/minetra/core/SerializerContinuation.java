/*
 * Base type for a singly linked chain of serialization steps: each node keeps its successor, and
 * call returns the continuation to run next.
 */
package com.minetra.core;

import java.io.IOException;

public abstract class SerializerContinuation {
    private final SerializerContinuation next;

    protected SerializerContinuation(SerializerContinuation next) {
        this.next = next;
    }

    public SerializerContinuation getNextContinuation() {
        return this.next;
    }

    protected abstract SerializerContinuation call(DataStreamWriter ar, SerializerContinuation next) throws IOException;
}
