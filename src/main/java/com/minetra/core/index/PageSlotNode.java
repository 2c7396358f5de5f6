package com.minetra.core.index;

import com.minetra.kernel.Page;

/**
 * Adds no state or behaviour beyond FullTextIndexNode.
 */
final class PageSlotNode extends FullTextIndexNode {

    /**
     * Wrap the object at the given page and slot
     * 
     * @param object
     *            the page holding the object
     * @param slot
     *            the object's slot
     */
    public PageSlotNode(Page object, int slot) {
        super(object, slot);
    }

}
