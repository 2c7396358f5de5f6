/*
 * Base for one step in a singly linked chain of deferred writes; each step returns the next step
 * to run.
 */
package com.minetra.core;

import java.io.IOException;

public abstract class WriteTask {
    private final WriteTask next;

    protected WriteTask(final WriteTask next) {
        this.next = next;
    }

    public WriteTask getNext() {
        return this.next;
    }

    protected abstract WriteTask write(final DataStreamWriter writer, final WriteTask next) throws IOException;
}
