/*
 * Records each tree change as an UpdateOperation on the given document, keeping the newest first
 * in a deque that buildChangeSet hands to ChangeSet.create. recordNodeChange records where a node
 * sat and then detaches it; moveNode rebuilds a copy of a moved node at its old place and records
 * a removal of that copy. initialize and finished do nothing.
 */
package com.minetra.xDB_10_5_13;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;

import java.util.Deque;
import java.util.LinkedList;

import org.w3c.dom.Node;

/**
 * Implementation of the {@link TreeUpdater} interface that translates a tree modification
 * operation into an {@link UpdateOperation}.
 * <p/>
 * The recorded operations are used to create a {@link ChangeSet}.
 */
class UpdateOperationRecorder implements TreeUpdater {
    private final DomDocument document;
    /**
     * addFirst keeps the newest operation first, so operations recorded A then B reach
     * ChangeSet.create as B, A.
     */
    private final Deque<UpdateOperation> operations = new LinkedList<UpdateOperation>();

    UpdateOperationRecorder(final DomDocument document) {
        this.document = document;
    }

    @Override
    public void initialize() {
    }

    @Override
    public void finished() {
    }

    @Override
    public void recordNodeChange(final DomNode source) {
        // The operation is created before detaching, while the node's sibling and parent still
        // describe its place.
        if (source.getPreviousSibling() == null) {
            addOperation(InsertAsFirstOperation.create(document, source));
        } else {
            addOperation(InsertAfterOperation.create(document, source));
        }

        final DomNode parentNode = source.getParentNode();
        if (parentNode != null) {
            // A node with no parent is recorded but neither detached nor released.
            parentNode.detachChild(source);
            source.release();
        }
    }

    @Override
    public void moveNode(final DomNode newNode,
                         final DomNode oldContextNode,
                         final DomNode oldContextPrev,
                         final DomNode oldContextParent,
                         final DomNode newContextNode) {
        // perform the move
        final DomNode oldNode = document.copyNode(newNode);

        // When the context is the moved node itself, the copy goes under oldContextParent: first
        // if there was no previous sibling, else right after oldContextPrev.
        if (newContextNode.equals(newNode)) {
            if (oldContextPrev == null) {
                DomNode oldFirstChild = oldContextParent.getFirstChild();
                oldContextParent.insertBefore((Node) oldNode, (Node) oldFirstChild);
            } else {
                insertAfter(oldContextParent, oldNode, oldContextPrev);
            }
        } else {
            final DomNode newPrev = newNode.getPreviousSibling();

            // Otherwise the old position is found by building a select path from newContextNode to
            // the new parent or previous sibling and resolving that path from oldContextNode.
            if (newPrev == null) {
                final DomNode newParent = newNode.getParentNode();
                final DomNode oldParent;  // parent of the node we'll insert
                // The parent is the context itself, so its old counterpart is oldContextNode and
                // no path is needed.
                if (newContextNode.equals(newParent)) {
                    oldParent = oldContextNode;
                } else {
                    final String select = UpdateOperation.createSelect(newParent, newContextNode);
                    oldParent = UpdateOperation.resolveSelect(select, oldContextNode);
                }
                DomNode oldFirstChild = oldParent.getFirstChild();
                oldParent.insertBefore((Node) oldNode, (Node) oldFirstChild);
            } else {
                final String select = UpdateOperation.createSelect(newPrev, newContextNode);
                DomNode oldPrev = UpdateOperation.resolveSelect(select, oldContextNode);
                DomNode oldParent = oldPrev.getParentNode();
                insertAfter(oldParent, oldNode, oldPrev);
            }
        }

        // save the operation
        final RemoveOperation remove = RemoveOperation.create(document, oldNode);
        // Recorded after the copy is inserted, so the removal refers to the copy at its restored
        // place.
        addOperation(remove);
    }

    void insertAfter(final DomNode oldParent, final DomNode oldNode, final DomNode oldPrev) {
        DomNode oldNextSibling = oldPrev.getNextSibling();
        // oldPrev is the last child, so appending places the node right after it.
        if (oldNextSibling == null) {
            oldParent.appendChild(oldNode);
        } else {
            oldParent.insertBefore(oldNode, oldNextSibling);
        }
    }

    ChangeSet buildChangeSet() {
        return ChangeSet.create(document, operations);
    }

    void addOperation(final UpdateOperation operation) {
        operations.addFirst(operation);
    }
}
