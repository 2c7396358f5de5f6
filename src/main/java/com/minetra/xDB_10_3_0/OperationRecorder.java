package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;

import java.util.Deque;
import java.util.LinkedList;

import org.w3c.dom.Node;

/**
 * Builds and keeps track of a series of node-based {@link EditOperation}s.
 */
class OperationRecorder {

    private final DomDocument           document;

    /**
     * Operations are added at the head, so this holds them newest first and is passed to
     * XUpdateQuery in that order.
     */
    private final Deque<EditOperation>  pendingOperations   = new LinkedList<>();


    OperationRecorder(DomDocument document){
        this.document = document;
    }

    /**
     * Records the insertion of a node that is already in the tree, then takes it out again and
     * marks it detached.
     */
    void recordInsertion(DomNode toBeInserted){

        // A node without a previous sibling is recorded as an append; otherwise as an insert that
        // refers to the node itself.
        if (toBeInserted.getPreviousSibling() == null){
            // no previous sibling: create an append-operation
            addOperation(InsertAppend.create(document, toBeInserted));
        }
        else {
            // create an insert-operation
            addOperation(ObjectRef.create(document, toBeInserted));
        }

        // take the node out of its parent again and flag it
        DomNode newParent = toBeInserted.getParentNode();
        // A node without a parent is still recorded, but is neither detached nor marked.
        if (newParent != null){
            newParent.detachChild(toBeInserted);
            toBeInserted.markDetached();
        }
    }

    /**
     * Implements a move operation: the node obtained from the document for {@code toBeDeleted}
     * is put back at its old position, and an operation removing it is recorded.
     * @param toBeDeleted
     * @param oldContextEl
     * @param afterEl
     * @param oldContextParent
     * @param newContextEl
     */
    void recordMove(DomNode toBeDeleted, DomNode oldContextEl, DomNode afterEl, DomNode oldContextParent, DomNode newContextEl){
        // The snapshot, not toBeDeleted itself, is put back at the old position, and the removal
        // is recorded for the snapshot.
        DomNode oldNodeStage =  document.snapshotNode(toBeDeleted);

        // insert it
        if (newContextEl.equals(toBeDeleted)){
            if (afterEl == null){
                // move to posn=first
                DomNode oldFirstChild = oldContextParent.getFirstChild();
                oldContextParent.insertBefore((Node) oldNodeStage, (Node) oldFirstChild);
            }
            else {
                // insert after previous-sibling of from
                insertAfterSibling(oldContextParent, oldNodeStage, afterEl);
            }
        }
        else {
            DomNode afterTarget = toBeDeleted.getPreviousSibling();
            if (afterTarget == null) {
                // no previous sibling: insert as first child
                DomNode newFromParent = toBeDeleted.getParentNode();
                DomNode toFirst;
                if (newContextEl.equals(newFromParent)) {
                    // the parent is the context node itself
                    toFirst = oldContextEl;
                } else {
                    // The parent's path relative to newContextEl is resolved from oldContextEl, to
                    // find the matching parent in the old context.
                    String xquery = EditOperation.selectPath(newFromParent, newContextEl);
                    toFirst = EditOperation.selectNode(xquery, oldContextEl);
                }
                DomNode firstChild = toFirst.getFirstChild();
                toFirst.insertBefore((Node) oldNodeStage, (Node) firstChild);
            }
            else {
                // insert after the counterpart of the previous sibling
                String xquery = EditOperation.selectPath(afterTarget, newContextEl);
                // The same lookup for the previous sibling: its counterpart under oldContextEl
                // becomes the anchor for the snapshot.
                DomNode newAfterTarget = EditOperation.selectNode(xquery, oldContextEl);
                DomNode newAfterTargetParent = newAfterTarget.getParentNode();
                insertAfterSibling(newAfterTargetParent, oldNodeStage, newAfterTarget);
            }
        }

        // delete original node(s)
        RemoveNodeOperation opDel = RemoveNodeOperation.create(document, oldNodeStage);
        addOperation(opDel);
    }

    /**
     * Appends when afterSibling is the last child; otherwise inserts before its next sibling.
     */
    private void insertAfterSibling(DomNode newParent, DomNode insertNode, DomNode afterSibling){
        DomNode afterAfterSibling = afterSibling.getNextSibling();
        if (afterAfterSibling == null) {
            // append
            newParent.appendChild(insertNode);
        }
        else {
            // insert between two other nodes
            newParent.insertBefore(insertNode, afterAfterSibling);
        }
    }

    /**
     * Returns an {@link XUpdateQuery} for this recorded list of operations.
     */
    XUpdateQuery toOperationList() {
        return XUpdateQuery.fromOperations(document, pendingOperations);
    }

    private void addOperation(EditOperation operation){
        // Newest first; see pendingOperations.
        pendingOperations.addFirst(operation);
    }
}
