/*
 * A persistent node in a singly linked list of VersionSpaces, stored in a page slot. createNode
 * allocates the slot and stores the space; getNext and setNext adapt the stored next link to the
 * ListNode interface, and getObject exposes the VersionSpace.
 */
package com.minetra.dom;

import com.minetra.core.StoredObject;
import com.minetra.core.util.ListNode;
import com.minetra.kernel.Page;
import com.minetra.xDB_10_5_11.VersionSpace;

/**
 * Node of a linked list of VersionSpaces
 */

public final class VersionNode extends VersionNodeBase {

    VersionNode(final Page parent, final int parentslot) {
        super(parent, parentslot);
    }

    /**
     * Create a new node for a versionSpace in the VersionTreeOps list
     */
    static VersionNode createNode(final DomLibrary library, final VersionSpace versionSpace) {
        VersionNode node = VersionNode.allocateNode(library);
        node.setVersionSpace(versionSpace);
        return node;
    }


    @Override
    public ListNode<VersionSpace> getNext() {
        return readNextNode();
    }

    @Override
    public void setNext(final ListNode<VersionSpace> node) {
        // The cast requires that only VersionNode instances be linked.
        setNextNode((VersionNode) node);
    }

    public VersionSpace getVersionSpace(){
        return readVersionSpace();
    }
    
    @Override
    public StoredObject getObject() {
        return getVersionSpace();
    }

}
