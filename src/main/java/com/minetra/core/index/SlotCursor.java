/*
 * Builds a NameNode at a given page and slot, adding no behaviour.
 */
package com.minetra.core.index;

import com.minetra.kernel.Page;

final class SlotCursor extends NameNode {
    SlotCursor(Page page, int slot) {
        super(page, slot);
    }
}
