/*
 * Holds one page label and a link to the next node, both loaded from and stored to page data at an
 * offset. create allocates a node in a document and stores the label in it. copy rebuilds this
 * node and every following node in another document.
 */
package com.minetra.xDB_10_5_13;

import com.minetra.core.PersistentItem;
import com.minetra.core.util.PersistentListNode;
import com.minetra.dom.DomLibraryChild;
import com.minetra.kernel.PageData;

final class LabelTreeNode extends LabelNodeBase {
    LabelTreeNode(PageData pageData, int offset) {
        super(pageData, offset);
    }

    static LabelTreeNode create(DomLibraryChild document, PageLabel label) {
        LabelTreeNode node = allocate(document);
        node.storeLabel(label);
        return node;
    }

    @Override
    public PersistentListNode<PageLabel> getNext() {
        return loadNext();
    }

    @Override
    public void setNext(PersistentListNode<PageLabel> node) {
        storeNext((LabelTreeNode) node);
    }

    public PageLabel getNodeLabel() {
        return loadLabel();
    }

    LabelTreeNode copy(DomLibraryChild document) {
        // Recurses down the chain, so copying the head duplicates the whole list, each label via
        // copyTo; the last copy is given no next link.
        final LabelTreeNode node = create(document, loadLabel().copyTo(document));
        final LabelTreeNode next = loadNext();
        if (next != null) {
            node.storeNext(next.copy(document));
        }
        return node;
    }

    @Override
    public PersistentItem getValue() {
        return getNodeLabel();
    }

}
