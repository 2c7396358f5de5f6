/*
 * Moves a single current node around the subtree under root, guided by whatToShow and an optional
 * filter. The parent, child and sibling moves use recursive find helpers. These look through
 * skipped or hidden nodes into their children, while filter-rejected nodes and unexpanded entity
 * references are passed over along with their subtrees. Every move changes currentNode only when
 * it finds a target, and otherwise returns null. nextNode uses an overridden getNextAccepted, and
 * previousNode uses the inherited getPreviousAccepted; parent and sibling moves stop at root, and
 * child moves are checked with below.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomNode;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

/**
 * Implementation of the DOM TreeWalker interface.
 *
 * @see org.w3c.dom.traversal.TreeWalker Level 2 Recommendation
 */

public class TreeWalkerImpl extends AbstractTraversal implements TreeWalker {
    /** The node that was last returned. */
    private DomNode currentNode;

    public TreeWalkerImpl(DomNode root, long whatToShow, NodeFilter nodeFilter, boolean expandEntityReferences) {
        super(root, whatToShow, nodeFilter, expandEntityReferences);
        // The walk starts at root, but setCurrentNode can later place it on any DomNode.
        this.currentNode = root;
    }

    @Override
    public int getWhatToShow() {
        return super.getWhatToShow();
    }

    @Override
    public NodeFilter getFilter() {
        return super.getFilter();
    }

    @Override
    public boolean getExpandEntityReferences() {
        return super.getExpandEntityReferences();
    }

    @Override
    public DomNode getRootNode() {
        return super.getRootNode();
    }

    public DomNode getCurrentNodeRef() {
        return currentNode;
    }

    @Override
    public void setCurrentNode(Node currentNode) {
        // Null is refused because every move method dereferences currentNode. A non-DomNode
        // argument fails on the cast.
        if (currentNode == null) {
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR,
                    "Setting the currentNode to null is not allowed");
        }
        this.currentNode = (DomNode)currentNode;
    }

    /**
     * Climbs until it finds an accepted ancestor. Reaching root returns null, so the walker never
     * goes above root; root itself is returned only if it is accepted.
     */
    private DomNode findParent(DomNode node) {
        if (node == null || node.equals(root)) {
            return null;
        }
        DomNode parent = node.getParentNodeInternal();
        if (parent == null || isAccepted(parent)) {
            // Parent is null or passes the filter.
            return parent;
        }
        return findParent(parent);
    }

    public DomNode moveToParent() {
        if (getCurrentNodeRef() == null) {
            return null;
        }
        DomNode node = findParent(currentNode);
        if (node != null) {
            currentNode = node;
        }
        return node;
    }

    private DomNode findFirstChild(DomNode node) {
        // A node the filter rejects, or an unexpanded entity reference, offers no children. This
        // also applies to the starting node.
        if (node == null || isFilterRejected(node) || isEntityReferenceRejected(node)) {
            return null;
        }
        DomNode child = node.getFirstChild();
        if (child == null) {
            return null;
        }
        short filterValue = filterNode(child);
        // A skipped or hidden child is transparent: its first visible descendant stands in for it.
        // For example, a skipped element holding an accepted text node yields that text node;
        // failing that, the search goes on to the next sibling.
        if (filterValue == NodeFilter.FILTER_SKIP || !isShown(child)) {
            if (isEntityReferenceRejected(child)) {
                return findNextSibling(child);
            }
            DomNode nextLevelChild = findFirstChild(child);
            if (nextLevelChild == null) {
                return findNextSibling(child);
            } else {
                return nextLevelChild;
            }
        } else if (filterValue == NodeFilter.FILTER_REJECT) {
            // A rejected child hides its whole subtree, so the search continues with its next
            // siblings.
            return findNextSibling(child);
        } else {
            // If not rejected or skipped, child is accepted
            return child;
        }
    }

    public DomNode moveToFirstChild() {
        if (getCurrentNodeRef() == null) {
            return null;
        }
        // The find helpers can climb out through transparent ancestors to their siblings. For
        // example, if currentNode is itself skipped, its own next sibling could come back. The
        // below check drops such results so the walker only moves down.
        DomNode node = below(findFirstChild(currentNode), currentNode);
        if (node != null) {
            currentNode = node;
        }
        return node;
    }

    private DomNode findLastChild(DomNode node) {
        if (node == null || isFilterRejected(node) || isEntityReferenceRejected(node)) {
            return null;
        }

        DomNode child = node.getLastChild();
        if (child == null) {
            return null;
        }

        short filterValue = filterNode(child);
        if (filterValue == NodeFilter.FILTER_SKIP || !isShown(child)) {
            if (isEntityReferenceRejected(child)) {
                return findPreviousSibling(child);
            }

            // Mirror of findFirstChild: the last visible descendant of a transparent child stands
            // in for it.
            DomNode nextLevelChild = findLastChild(child);
            if (nextLevelChild == null) {
                return findPreviousSibling(child);
            } else {
                return nextLevelChild;
            }
        } else if (filterValue == NodeFilter.FILTER_REJECT) {
            DomNode previousSibling = child.getPreviousSibling();
            // Checking for a previous sibling first stops findPreviousSibling from climbing to an
            // ancestor's previous sibling when the rejected child is the first child.
            if (previousSibling != null) {
                return findPreviousSibling(child);
            }
            return null;
        } else {
            // If not rejected or skipped, child is accepted
            return child;
        }
    }

    public DomNode moveToLastChild() {
        DomNode node = below(findLastChild(currentNode), currentNode);
        if (node != null) {
            currentNode = node;
        }
        return node;
    }

    // Returns node if it lies below ancestor, otherwise null.
    private DomNode below(DomNode node, DomNode ancestor) {
        return node != null && node.hasAncestor(ancestor) ? node : null;
    }

    /**
     * When a node has no previous sibling, the search may go on to its parent's previous sibling
     * only if that parent is skipped or hidden. In that case the parent's children count as
     * siblings of the parent's own siblings. An accepted or rejected parent, or reaching root,
     * ends the search with null.
     */
    private DomNode findAncestorPreviousSibling(DomNode node) {
        DomNode parent = node.getParentNodeInternal();
        if (parent == null || root.equals(node) || root.equals(parent)) {
            return null;
        }
        if (isFilterSkipped(parent) || !isShown(parent)) {
            if (parent.getPreviousSibling() != null) {
                return parent.getPreviousSibling();
            }
            return findAncestorPreviousSibling(parent);
        }
        return null;
    }

    private DomNode findPreviousSibling(DomNode node) {
        DomNode sibling = node.getPreviousSibling();

        if (sibling == null) {
            sibling = findAncestorPreviousSibling(node);
            if (sibling == null) {
                return null;
            }
        }
        short filterValue = filterNode(sibling);
        if (filterValue == NodeFilter.FILTER_SKIP || !isShown(sibling)) {
            // The last visible descendant of a transparent sibling is the logical previous
            // sibling. If there is none, the search goes past that sibling.
            DomNode child = findLastChild(sibling);
            if (child != null) {
                return child;
            } else {
                return findPreviousSibling(sibling);
            }
        } else if (filterValue == NodeFilter.FILTER_REJECT) {
            return findPreviousSibling(sibling);
        } else {
            // If not rejected or skipped, sibling is accepted
            return sibling;
        }
    }

    public DomNode moveToPreviousSibling() {
        if (getCurrentNodeRef() == null) {
            return null;
        }

        // Root has no siblings within this walk.
        if (currentNode.equals(root)) {
            return null;
        }

        DomNode node = findPreviousSibling(currentNode);
        if (node != null) {
            currentNode = node;
        }
        return node;
    }

    /**
     * Mirror of findAncestorPreviousSibling, climbing through skipped or hidden parents to a next
     * sibling and stopping at root.
     */
    private DomNode findAncestorNextSibling(DomNode node) {
        if (node == null) {
            return null;
        }

        DomNode parent = node.getParentNodeInternal();
        if (parent == null || root.equals(parent)) {
            return null;
        }
        if (isFilterSkipped(parent) || !isShown(parent)) {
            if (parent.getNextSibling() != null) {
                return parent.getNextSibling();
            }
            return findAncestorNextSibling(parent);
        }
        return null;
    }

    private DomNode findNextSibling(DomNode node) {
        DomNode sibling = node.getNextSibling();

        if (sibling == null) {
            sibling = findAncestorNextSibling(node);
            if (sibling == null) {
                return null;
            }
        }
        short filterValue = filterNode(sibling);
        if (filterValue == NodeFilter.FILTER_SKIP || !isShown(sibling)) {
            // A transparent sibling contributes its first visible descendant; a rejected one is
            // passed over with its subtree.
            DomNode child = findFirstChild(sibling);
            if (child == null) {
                return findNextSibling(sibling);
            } else {
                return child;
            }
        } else if (filterValue == NodeFilter.FILTER_REJECT) {
            return findNextSibling(sibling);
        } else {
            // If not rejected or skipped, sibling is accepted
            return sibling;
        }
    }

    public DomNode moveToNextSibling() {
        if (getCurrentNodeRef() == null) {
            return null;
        }

        if (root.equals(currentNode)) {
            return null;
        }

        DomNode sibling;
        if ((sibling = findNextSibling(currentNode)) != null) {
            currentNode = sibling;
        }
        return sibling;

    }

    public DomNode moveToPrevious() {
        if (getCurrentNodeRef() == null) {
            return null;
        }
        // The inherited search does not descend into filter-rejected nodes or unexpanded entity
        // references. It can return root if root is accepted, and returns null once it has passed
        // root.
        DomNode node = getPreviousAccepted(currentNode);
        if (node != null) {
            currentNode = node;
        }
        return node;
    }

    public DomNode moveToNext() {
        if (getCurrentNodeRef() == null) {
            return null;
        }
        DomNode node = getNextAccepted(currentNode);
        if (node != null) {
            currentNode = node;
        }
        return node;
    }

    /** @see AbstractTraversal#getNextAccepted(DomNode) */
    @Override
    protected DomNode getNextAccepted(DomNode origin) {
        // The filter is called once per candidate, and that single result decides both whether to
        // descend and whether to stop. The origin's own value decides only whether its children
        // are entered; a rejected origin moves straight past its subtree.
        DomNode node = origin;
        short filterValue = filterNode(node);
        do {
            DomNode child;
            if (filterValue != NodeFilter.FILTER_REJECT && (child = node.getFirstChild()) != null
                    && !isEntityReferenceRejected(node)) {
                node = child;
            } else {
                // Prevents getNextAfterSubtree from running on root and leaving the tree, for
                // example when root is rejected or has no children.
                if (node.equals(root)) {
                    return null;
                }
                node = getNextAfterSubtree(node);
                if (node == null) {
                    return null;
                }
            }
            // The loop ends only on a node that is both accepted by the filter and shown by
            // whatToShow.
            filterValue = filterNode(node);
        } while (filterValue != NodeFilter.FILTER_ACCEPT || !isShown(node));

        return node;
    }

    private short filterNode(DomNode node) {
        // Without a filter every node counts as accepted, so only whatToShow limits the walk.
        return (getFilter() != null) ? getFilter().acceptNode(node) : NodeFilter.FILTER_ACCEPT;
    }

    /**
     * @see org.w3c.dom.traversal.TreeWalker#nextNode()
     */
    @Override
    public Node nextNode() {
        return moveToNext();
    }

    /*
      *  (non-Javadoc)
      *
      * @see org.w3c.dom.traversal.TreeWalker#previousNode()
      */
    @Override
    public Node previousNode() {
        return moveToPrevious();
    }

    /*
      *  (non-Javadoc)
      *
      * @see org.w3c.dom.traversal.TreeWalker#nextSibling()
      */
    @Override
    public Node nextSibling() {
        return moveToNextSibling();
    }

    /*
      *  (non-Javadoc)
      *
      * @see org.w3c.dom.traversal.TreeWalker#previousSibling()
      */
    @Override
    public Node previousSibling() {
        return moveToPreviousSibling();
    }

    /*
      *  (non-Javadoc)
      *
      * @see org.w3c.dom.traversal.TreeWalker#lastChild()
      */
    @Override
    public Node lastChild() {
        return moveToLastChild();
    }

    /*
      *  (non-Javadoc)
      *
      * @see org.w3c.dom.traversal.TreeWalker#firstChild()
      */
    @Override
    public Node firstChild() {
        return moveToFirstChild();
    }

    /*
      *  (non-Javadoc)
      *
      * @see org.w3c.dom.traversal.TreeWalker#parentNode()
      */
    @Override
    public Node parentNode() {
        return moveToParent();
    }

    /*
      *  (non-Javadoc)
      *
      * @see org.w3c.dom.traversal.TreeWalker#getCurrentNode()
      */
    @Override
    public Node getCurrentNode() {
        return getCurrentNodeRef();
    }

    /*
      *  (non-Javadoc)
      *
      * @see org.w3c.dom.traversal.TreeWalker#getRoot()
      */
    @Override
    public Node getRoot() {
        return getRootNode();
    }

}
