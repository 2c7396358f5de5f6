/*
 * Forms a singly linked chain of pending deserialization work, in which each step holds the step
 * that follows it. Deserializer runs a step by passing it its own next link as the stack, then
 * runs whatever step it returns, and stops on null.
 */
package com.minetra.core;

import java.io.IOException;

/**
 * Deserialize one step.
 */
public abstract class DeserializeStep {

    /**
     * Next step.
     */
    private final DeserializeStep next;

    /**
     * Constructor.
     * @param next next step
     */
    protected DeserializeStep(DeserializeStep next) {
        // The link is fixed at construction, so a chain is built by creating each step with its
        // successor already in hand.
        this.next = next;
    }

    /**
    * Links to the next step.
    * @return next
    */
    public DeserializeStep getNext() {
            return next;
    }

    /**
    * Executes one deserialization step.
    * @param deserializer the deserializer
    * @param stack the deserialization stack
    * @throws IOException on io error
    * @return the next stage
    */
    protected abstract DeserializeStep execute(Deserializer deserializer,
            DeserializeStep stack) throws IOException;
}
