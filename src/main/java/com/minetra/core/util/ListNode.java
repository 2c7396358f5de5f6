package com.minetra.core.util;

import com.minetra.core.StoredObject;
import com.minetra.kernel.Page;

/**
 * All nodes of a PersistentList must inherit from this class.
 */
public abstract class ListNode<T extends StoredObject> extends
        StoredObject {
    public ListNode(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Next node in the singly linked chain; null marks the end of the list.
     */
    public abstract ListNode<T> getNextListNode();

    public abstract void setNextListNode(ListNode<T> node);

    /**
     * Must not be null, because PersistentList calls equals on it.
     */
    public abstract T getListObject();
}
