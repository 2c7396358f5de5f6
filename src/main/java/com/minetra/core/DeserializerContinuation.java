/*
 * Base for a linked chain of deserialization work. Each node keeps the node after it, and call
 * returns whichever node should run next.
 */
package com.minetra.core;

import java.io.IOException;

public abstract class DeserializerContinuation {

    private final DeserializerContinuation next;

    protected DeserializerContinuation(DeserializerContinuation next) {
        this.next = next;
    }

    public DeserializerContinuation getNextContinuation() {
        return next;
    }

    protected abstract DeserializerContinuation call(Deserializer deserializer, DeserializerContinuation stack)
            throws IOException;
}
