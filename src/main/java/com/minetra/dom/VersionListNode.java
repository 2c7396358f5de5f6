/*
 * A persistent list node that links to the next VersionListNode and holds a VersionSpace
 * reference; newNodeFor allocates it through the library and stores the version space before
 * returning it.
 */
package com.minetra.dom;

import com.minetra.core.util.ListNode;
import com.minetra.kernel.Page;
import com.minetra.xDB_10_3_0.VersionSpace;

public final class VersionListNode extends ReferenceSlotField {

    VersionListNode(Page page, int slot) {
        super(page, slot);}

    static VersionListNode newNodeFor(DomLibrary library, VersionSpace versionSpace) {
        final VersionListNode node = allocate(library);
        node.setVersionSpaceReference(versionSpace);
        return node;}

    @Override
    public ListNode<VersionSpace> getNext() {
        return readReferenceChecked();}
    
    @Override
    public void setNext(ListNode<VersionSpace> node) {
        // The cast means only VersionListNode instances can be linked, so any other ListNode
        // throws ClassCastException.
        setNextReference((VersionListNode) node);}

    @Override
    public VersionSpace getValue() {
        return readVersionSpaceReferenceChecked();}
}
