/*
 * A serialization frame that holds a page, a start and end range, and a mutable fs value for
 * subclasses, linked to the next SerialFrame.
 */
package com.minetra.core;

import com.minetra.kernel.Page;

public abstract class FieldSerializerContinuation extends SerialFrame {

    protected final Page slotpage;

    protected final int start;

    protected final int end;

    protected int fs;

    protected FieldSerializerContinuation(Page slotpage, int start, int end, int fs, SerialFrame next) {
        super(next);
        this.slotpage = slotpage;
        this.start = start;
        this.end = end;
        this.fs = fs;
    }

}
