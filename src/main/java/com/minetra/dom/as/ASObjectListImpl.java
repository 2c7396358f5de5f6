/*
 * Implements the list interface on one hook, getItems, which getLength and item both call afresh,
 * so a list fetched once keeps following the tree.
 */
package com.minetra.dom.as;

import java.util.List;

import org.w3c.dom.as.ASObject;
import org.w3c.dom.as.ASObjectList;

/**
 * List whose items are read from the schema tree on every call, so it follows later changes.
 * getItems may give null, which reads as an empty list.
 */
abstract class ASObjectListImpl implements ASObjectList {

    abstract List<? extends ASObjectImpl> getItems();

    public int getLength() {
        List<? extends ASObjectImpl> items = getItems();
        return (items == null) ? 0 : items.size();
    }

    /**
     * Null for an index outside the list.
     */
    public ASObject item(int index) {
        List<? extends ASObjectImpl> items = getItems();
        // With three items, index 3 falls outside, as does any negative index, and both give null
        // instead of an exception.
        if (items == null || index < 0 || index >= items.size()) {
            return null;
        }
        return items.get(index);
    }
}
