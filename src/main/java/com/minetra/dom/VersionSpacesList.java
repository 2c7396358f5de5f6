/*
 * Keeps a persistent linked list of version spaces whose head node is stored on the owning
 * DomLibrary. Adding wraps each version space in a newly created node. removeListObject also
 * deletes the version space, but only when the list removal reports success.
 */
package com.minetra.dom;

import com.minetra.core.util.ListNode;
import com.minetra.core.util.PersistentList;
import com.minetra.versioning.VersionSpace;

final class VersionSpacesList extends PersistentList<VersionSpace>
{
    private final DomLibrary library;


    VersionSpacesList(DomLibrary lib) {
        library = lib;
    }

    /* Adds a version space to the library's list */
    void addVersionSpace(VersionSpace versionSpace) {
        VersionSpacesListNode vlnode = VersionSpacesListNode.createVersionSpacesListNode(library, versionSpace);
        addListItem(vlnode);
    }

    void removeVersionSpaceFromList(VersionSpace versionSpace) {
        removeListItem(versionSpace);
    }


    protected ListNode<VersionSpace> getListHead() {
        return library.getVersionSpacesListHead();
    }

    protected void setListHead(ListNode<VersionSpace> node) {
        library.setVersionSpacesListHead((VersionSpacesListNode)node);
    }


    protected void removeListObject(VersionSpace o) {
        if (removeListItem(o))
            o.deleteVersionSpace();
    }
}
