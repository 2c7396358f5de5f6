package com.minetra.core.index;

import com.minetra.core.StoredObject;
import com.minetra.kernel.Page;

/**
 * Abstract base class for objects in the index key types list.
 */
abstract class KeyTypeListNode extends StoredObject {

    /**
     * Create a new node from a given page and a given slot index.
     */
    KeyTypeListNode(Page page, int slot) {
        super(page, slot);
    }


    /**
     * Nodes are chained through getNext and relinked with setNextBase.
     */
    abstract KeyTypeListNode getNext();

    abstract void setNextBase(KeyTypeListNode next);

    abstract int getKeyType();
}
