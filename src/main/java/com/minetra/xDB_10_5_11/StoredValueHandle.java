/*
 * Represents an insert-append edit. It records a node and the position of the parent that should
 * receive it, and it is applied by copying the node into a target document and inserting it as the
 * first child of the node that the position resolves to. createFor builds the record from a live
 * node, apply replays it, and copy duplicates it into another document with its own copy of the
 * node.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.kernel.Page;

public class StoredValueHandle extends StoredValueNode {

    StoredValueHandle(Page page, int slot) {
        super(page, slot);
    }

    public static StoredValueHandle createFor(DomDocument doc, DomNode node) {
        // An insert-append with the parent's position records where the node goes.
        StoredValueHandle ia = createValue(doc, TYPE_INSERT_APPEND, positionOf(node.getParentNode()));
        ia.setNode(node);
        return ia;
    }

    @Override
    public void apply(DomDocument document) {
        // The stored node is copied into the target document before the position is resolved, and
        // insertBefore with the current first child places it at the front.
        DomNode newChild = copyNode(document, getNode());
        DomNode selectedNode = resolvePosition(getPosition(), document);
        DomNode firstChild = selectedNode.getFirstChild();
        selectedNode.insertBefore(newChild, firstChild);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append("\n******** InsertAppend EditOperation **********");
        result.append("\nNode to be appended         : " + getNode());
        result.append("\nAs first child of this node : " + getPosition());
        result.append("\n**********************************************");

        return result.toString();
    }

    @Override
    EditOperation copy(DomDocument doc) {
        // The new record keeps the same position string but references a copy made in doc rather
        // than the original node.
        final StoredValueHandle op = createValue(doc, TYPE_INSERT_APPEND, getPosition());
        DomNode copy = doc.copyNode(getNode());
        copy.unregisterAsExternal();
        op.setNode(copy);
        return op;
    }

}
