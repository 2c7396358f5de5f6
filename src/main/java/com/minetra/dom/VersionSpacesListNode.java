/*
 * Adapts a stored version-space node to the ListNode interface. Reads and writes of the next link
 * go to the stored next field, any node set as next is cast to VersionSpacesListNode, and the list
 * object is the referenced version space.
 */
package com.minetra.dom;

import com.minetra.core.util.ListNode;
import com.minetra.kernel.Page;
import com.minetra.versioning.VersionSpace;

public final class VersionSpacesListNode extends VersionSpacesListNodeStore
{
    VersionSpacesListNode(Page page, int slot) {
        super(page, slot);
    }

    static VersionSpacesListNode createVersionSpacesListNode(DomLibrary library, VersionSpace versionSpace)
    {
        VersionSpacesListNode node = createVersionSpacesListNode(library);
        node.setVersionSpace(versionSpace);
        return node;
    }

    public ListNode<VersionSpace> getNextListNode() {
        return getNext();
    }

    public void setNextListNode(ListNode<VersionSpace> node) {
        setNext((VersionSpacesListNode)node);
    }

    public VersionSpace getListObject() {
        return getVersionSpace();
    }
}
