/*
 * Walks the nodes under a root in document order, forward and backward, by keeping a reference
 * node and a flag telling whether the last step went forward. It reuses AbstractTraversal's
 * candidate and acceptance helpers, but overrides isRejected so that only unexpanded entity
 * references cut off a subtree; a filter reject is treated like a skip. Each live iterator
 * registers itself in a per-session collection when built, and notifyNodeRemoved uses that
 * collection so each registered iterator can move its reference node off a removed subtree. Once
 * detach is called, the iterator leaves the collection and any further advance throws
 * INVALID_STATE_ERR.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.core.util.WeakElementCollection;
import com.minetra.dom.DomNode;
import com.minetra.kernel.Session;
import com.minetra.kernel.SessionLocal;

import java.util.Collection;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Implementation of the DOM NodeIterator interface.
 *
 * @see org.w3c.dom.traversal.NodeIterator Level 2 Recommendation
 */

public class NodeIteratorImpl extends AbstractTraversal implements NodeIterator {
    /**
     * Holds one WeakElementCollection of iterators per session, created on first registration.
     * Null elements are tolerated when notifying.
     */
    private static final SessionLocal<Collection<NodeIteratorImpl>> sessionIterators = SessionLocal
            .newSessionLocal();

    /**
     * True after a forward step, meaning the reference node was already returned going forward. It
     * starts false, so the first nextNode can return the root itself.
     */
    private boolean currentReturned = false;
    private DomNode referenceNode;
    private boolean detached;

    public NodeIteratorImpl(DomNode root, long whatToShow, NodeFilter nodeFilter,
                            boolean expandEntityReferences) {
        super(root, whatToShow, nodeFilter, expandEntityReferences);
        this.referenceNode = root;
        // A null root starts the iterator detached, so attach skips registration and every advance
        // throws.
        detached = (root == null);
        attach();
    }

    /**
     * Without this override, filter rejects would also stop the base class from descending in
     * getNextCandidate and getPreviousCandidate. The iterator instead still visits the children of
     * a rejected node.
     */
    @Override
    protected boolean isRejected(DomNode node) {
        return isEntityReferenceRejected(node);
    }

    public DomNode advanceForward() {
        if (detached) {
            throw new DOMException(DOMException.INVALID_STATE_ERR, "Node iterator is detached");
        }
        // When the direction changes, the reference node is returned again before moving. For
        // example, nextNode after previousNode returned B gives B once more.
        if (!currentReturned) {
            currentReturned = true;
            if (isAccepted(referenceNode)) {
                return referenceNode;
            }
        }

        DomNode node = getNextAccepted(referenceNode);
        // The reference moves only on success, so at the end it stays on the last node and
        // repeated calls keep returning null.
        if (node != null) {
            referenceNode = node;
        }
        return node;
    }

    public DomNode advanceBackward() {
        if (detached) {
            throw new DOMException(DOMException.INVALID_STATE_ERR, "Node iterator is detached");
        }
        if (currentReturned) {
            currentReturned = false;
            if (isAccepted(referenceNode)) {
                return referenceNode;
            }
        }

        DomNode node = getPreviousAccepted(referenceNode);
        if (node != null) {
            referenceNode = node;
        }
        return node;
    }

    private void updateReferenceAfterRemoval(DomNode removedNode) {
        // After a forward step the reference falls back to the node before the removed one: its
        // previous sibling's deepest last descendant, or its parent. Otherwise it moves to the
        // first node after the removed subtree.
        if (currentReturned) {
            // See if we can set the current pointer to the previous node
            referenceNode = getPreviousCandidate(removedNode);
        } else {
            // See if we can set the current pointer to the next node
            DomNode node = getNextAfterSubtree(removedNode);
            // If the removed subtree was the last one under root, the code switches to the
            // previous-node case. Because currentReturned is now true, the recursion runs only
            // once.
            if (node == null) {
                // No next node: fall back to the previous node instead
                currentReturned = true;
                updateReferenceAfterRemoval(removedNode);
            } else {
                referenceNode = node;
            }
        }
    }

    /**
     * Unregisters only once; calling it again does nothing.
     */
    @Override
    public void detach() {
        if (!detached) {
            detached = true;
            removeFromSession(root.getSession(), this);
        }
    }

    private void attach() {
        if (!detached) {
            addToSession(root.getSession(), this);
        }
    }

    public void nodeRemoved(DomNode removedNode) {
        // Check if if the current pointer is affected
        for (DomNode node = referenceNode; node != null; node = node.getParentNodeInternal()) {
            if (node.equals(root)) {
                // If one of the current pointer's ancestors is still connected,
                // we don't have to worry
                break;
            } else if (node.equals(removedNode)) {
                updateReferenceAfterRemoval(node);
                break;
            }
        }
    }

    private static void addToSession(Session session, NodeIteratorImpl iterator) {
        Collection<NodeIteratorImpl> list = sessionIterators.getValue(session);
        if (list == null) {
            list = new WeakElementCollection<NodeIteratorImpl>();
            sessionIterators.setValue(session, list);
        }
        list.add(iterator);
    }

    private static void removeFromSession(Session session, NodeIteratorImpl iterator) {
        Collection<NodeIteratorImpl> list = sessionIterators.getValue(session);
        if (list != null) {
            list.remove(iterator);
        }
    }

    /**
     * Every registered iterator of the node's session is told, whatever its root, and each decides
     * in nodeRemoved whether it is affected. The new reference is taken from the removed node's
     * siblings and parent, so those links must still be in place during this call.
     */
    public static void notifyNodeRemoved(DomNode removedNode) {
        Collection<NodeIteratorImpl> list = sessionIterators.getValue(removedNode
                .getSession());
        if (list != null && !list.isEmpty()) {
            for (NodeIteratorImpl iterator : list) {
                if (iterator != null) {
                    iterator.nodeRemoved(removedNode);
                }
            }
        }
    }

    /**
     * @see org.w3c.dom.traversal.NodeIterator#previousNode()
     */
    @Override
    public Node previousNode() throws DOMException {
        return advanceBackward();
    }

    /**
     * @see org.w3c.dom.traversal.NodeIterator#nextNode()
     */
    @Override
    public Node nextNode() throws DOMException {
        return advanceForward();
    }

    /**
     * @see org.w3c.dom.traversal.NodeIterator#getRoot()
     */
    @Override
    public Node getRoot() {
        return super.getRootNode();
    }

}
