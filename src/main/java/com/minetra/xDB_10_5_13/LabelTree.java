/*
 * Keeps page labels as a persistent linked list whose head node is read from and written back to
 * the container rather than held here. Adding a label allocates a new node in the container's
 * document and appends it. Removing or disposing a label deletes its persistent object.
 */
package com.minetra.xDB_10_5_13;

import com.minetra.core.PersistentItem;
import com.minetra.core.util.PersistentLinkedList;
import com.minetra.core.util.PersistentListNode;

final class LabelTree extends PersistentLinkedList {

    private final LabelContainer container;

    LabelTree(LabelContainer container) {
        this.container = container;
    }

    void addLabel(PageLabel label) {
        final LabelTreeNode vlnode = LabelTreeNode.create(container.getDocument(), label);
        appendNode(vlnode);
    }

    @Override
    protected PersistentListNode<PageLabel> getHead() {
        return container.getRoot();
    }

    @Override
    protected void setHead(PersistentListNode node) {
        container.setRoot((LabelTreeNode) node);
    }

    protected void deleteLabel(PageLabel o) {
        // The persistent object is deleted only when the label was actually found and unlinked
        // from the list.
        if (removeItem(o)) {
            o.deletePersistentObject();
        }
    }

    @Override
    protected void disposeItem(final PersistentItem item) {
        deleteLabel((PageLabel) item);
    }

}
