/*
 * Keeps a library's version spaces in a persistent list whose head is stored in the DomLibrary.
 * Adding wraps each version space in a new VersionListNode allocated through that library, and the
 * inherited list logic reads and replaces the head through getHead and setHead.
 */
package com.minetra.dom;

import com.minetra.core.StoredObject;
import com.minetra.core.util.ListNode;
import com.minetra.core.util.PersistentList;
import com.minetra.xDB_10_3_0.VersionSpace;

final class VersionSpaceList extends PersistentList<VersionSpace> {

    private final DomLibrary library;

    VersionSpaceList(DomLibrary library) {
        this.library = library;}

    void addVersionSpace(VersionSpace versionSpace) {
        final VersionListNode vlnode = VersionListNode.newNodeFor(library, versionSpace);
        addNode(vlnode);}

    void removeVersionSpace(VersionSpace versionSpace) {
        removeObject((StoredObject) versionSpace);}

    @Override
    protected ListNode<VersionSpace> getHead() {
        return library.getVersionListHead();}

    @Override
    protected void setHead(ListNode<VersionSpace> node) {
        // The cast means only a VersionListNode can become the head; any other ListNode throws
        // ClassCastException.
        library.setVersionListHead((VersionListNode) node);}

    @Override
    protected void deleteElement(VersionSpace versionSpace) {
        // Delete the version space only if it was removed from the list.
        if (removeObject((StoredObject) versionSpace)) {
            versionSpace.delete();}
    }
}
