/*
 * Abstract index node stored at a page slot, with a key type and a linkable parent.
 */
package com.minetra.core.index;

import com.minetra.kernel.Page;

abstract class IndexNode extends com.minetra.core.StoredObject {

    IndexNode(Page page, int slot) {
        super(page, slot);
    }

    abstract int getKeyType();

    abstract IndexNode getParentNode();

    abstract void link(IndexNode parent);
}
