/*
 * Base for serializer frames that write into a range of slots on one page. The page and the start
 * and end slots are fixed for the life of the frame, while the free-slot count can change as
 * subclasses fill the range.
 */
package com.minetra.core;

import com.minetra.kernel.Page;

/**
 * A frame in the serializer's stack that writes to a range of page slots.
 */
public abstract class PageSlotBase extends SerialFrame {

    /**
     * Page being serialized to.
     */
    protected final Page slotPage;

    /**
     * Slot in the page to serialize to.
     */
    protected final int start;

    /**
     * Last slot this serializer can write in.
     */
    protected final int end;

    /**
     * Free slots available on the page.
     */
    protected int freeSlots;

    /**
     * Constructor.
     * @param slotpage page being serialized to
     * @param start first slot in the page
     * @param end last slot in the page
     * @param fs free slots
     * @param next next frame
     */
    protected PageSlotBase(final Page slotpage, final int start, final int end,
            final int fs, final SerialFrame next) {
        // The next frame is handed to SerialFrame, so this frame sits in the same chain as other
        // frames.
        super(next);
        this.slotPage = slotpage;
        this.start = start;
        this.end = end;
        freeSlots = fs;
    }
}
