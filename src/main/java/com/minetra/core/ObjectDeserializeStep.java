/*
 * Adapts one StoredObject to the step chain. Running the step hands the deserializer and the
 * pending stack to the object's deserializeFields, and the step that call returns is run next.
 */
package com.minetra.core;

import java.io.IOException;

/**
 * Deserialize one object as a step.
 */
public final class ObjectDeserializeStep extends DeserializeStep {

    /**
     * Object to deserialize.
     */
    private final StoredObject object;

    /**
     * Constructor.
     * @param object object to deserialize for
     * @param next next step
     */
    public ObjectDeserializeStep(StoredObject object, DeserializeStep next) {
        super(next);
        this.object = object;
    }

    @Override
    protected DeserializeStep execute(final Deserializer deserializer,
            final DeserializeStep stack) throws IOException {
        // The returned step, not this step's own link, decides what Deserializer runs next.
        return object.deserializeFields(deserializer, stack);
    }
}
