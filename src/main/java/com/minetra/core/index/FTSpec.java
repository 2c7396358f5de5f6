package com.minetra.core.index;

import com.minetra.kernel.Page;

/**
 * Adds no members of its own; everything is inherited from FTSpecStore.
 */
final class FTSpec extends FTSpecStore {

    /**
     * Create a new FTSpec object.
     */
    public FTSpec(Page page, int slot) {
        super(page, slot);
    }

}
