package com.minetra.core.index;

import com.minetra.kernel.Page;

/**
 * In the b+tree a node in the 'keytype' linked list.
 *
 * @see IndexBase
 */
final class BtreeKeyTypeListNode extends BtreeKeyTypeListNodeStore {
    BtreeKeyTypeListNode(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Throws ClassCastException if node is another KeyTypeListNode subtype.
     */
    @Override
    void setNextBase(KeyTypeListNode node) {
        super.setNext((BtreeKeyTypeListNode) node);
    }

}
