/*
 * Records an insertion as the position of the node's preceding sibling plus the stored node, and
 * replays it by putting a document copy of that node directly after the node found at that
 * position.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.kernel.Page;

public class InsertAfterOperation extends StoredValueBase {

    InsertAfterOperation(final Page page, final int slot) {
        super(page, slot);
    }

    /**
     * Factory Method
     */
    public static InsertAfterOperation create(final DomDocument doc, final DomNode node) {
        // The position names the preceding sibling, not the node itself, because apply inserts
        // after whatever that position resolves to.
        final InsertAfterOperation operation = createOperation(doc, TYPE_INSERT_AFTER,
                EditOperation.positionOf(node.getPreviousSibling()));
        operation.setNode(node);
        return operation;
    }

    @Override
    public void apply(final DomDocument document) {
        // copy the saved Node
        final DomNode newChild = copyNode(document, this.getNode());

        // find this location
        final DomNode selectedNode = EditOperation.resolvePosition(this.getPosition(), document);

        final DomNode parentNode = selectedNode.getParentNode();
        final DomNode nextSibling = selectedNode.getNextSibling();

        // With no insertAfter in the DOM, the node is appended when the anchor is last, otherwise
        // inserted before the anchor's next sibling; e.g. anchor is child 2 of 3, so the new node
        // lands before child 3.
        if (nextSibling == null) {
            parentNode.appendChild(newChild);
        } else {
            parentNode.insertBefore(newChild, nextSibling);
        }
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        result.append("\n******** InsertAfter EditOperation ***********");
        result.append("\nNode to be inserted         : " + this.getNode());
        result.append("\nAfter this node             : " + this.getPosition());
        result.append("\n**********************************************");
        return result.toString();
    }

    @Override
    EditOperation copy(final DomDocument doc) {
        final InsertAfterOperation op = createOperation(doc, TYPE_INSERT_AFTER, this.getPosition());
        final DomNode copy = doc.copyNode(this.getNode());
        copy.unregisterAsExternal();
        op.setNode(copy);
        return op;
    }
}
