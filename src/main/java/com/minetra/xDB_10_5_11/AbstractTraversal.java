package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomNode;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Common implementations of the TreeWalker and NodeIterator
 */

public abstract class AbstractTraversal {
    /**
     * Kept as long. getWhatToShow narrows it back to the DOM int mask.
     */
    private long whatToShowMask;
    private NodeFilter filter;
    private boolean expandEntityReferences;
    protected DomNode root;

    public AbstractTraversal(DomNode root, long whatToShow, NodeFilter nodeFilter,
                             boolean expandEntityReferences) {
        this.root = root;
        this.whatToShowMask = whatToShow;
        this.expandEntityReferences = expandEntityReferences;
        this.filter = nodeFilter;
    }

    public int getWhatToShow() {
        return (int)whatToShowMask;
    }

    public NodeFilter getFilter() {
        return filter;
    }

    public boolean getExpandEntityReferences() {
        return expandEntityReferences;
    }

    public DomNode getRootNode() {
        return root;
    }

    /**
     * This function returns the 'next' node in the document tree, which is the next sibling, the next sibling of an
     * ancestor, or null if <code>root</code> is reached. It is used to skip the subtree of a node.
     */
    protected DomNode getNextAfterSubtree(DomNode node) {
        // Check if there are next siblings, or when there are none, next
        // siblings of ancestors.

        if (node.getNextSibling() != null) {
            // If node is root, this returns root's own next sibling, so callers must handle root
            // before calling.
            return node.getNextSibling();
        } else {
            // Climbing stops at root, so the walk never leaves root's subtree. A node outside root
            // ends with null when its parent chain runs out.
            while ((node = node.getParentNodeInternal()) != null) {
                if (node.equals(root)) {
                    // We reached the root node, so no sibling found
                    return null;
                }
                if (node.getNextSibling() != null) {
                    return node.getNextSibling();
                }
            }
            return null;
        }
    }

    /**
     * Returns the first child of the node unless the node is rejected, otherwise the next node after its subtree.
     */
    protected DomNode getNextCandidate(DomNode node) {
        // The children of a rejected node are never entered. Root with no children to enter ends
        // the traversal instead of moving past it.
        if (node.getFirstChild() != null && !isRejected(node)) {
            return node.getFirstChild();
        } else if (node.equals(root)) {
            return null;
        } else {
            return getNextAfterSubtree(node);
        }
    }

    /**
     * Returns the first accepted node after <code>origin</code> in document order within <code>root</code>, or null.
     * The subtrees of rejected nodes are not entered; see <code>getNextCandidate</code>.
     */
    protected DomNode getNextAccepted(DomNode origin) {
        DomNode node = origin;
        while ((node = getNextCandidate(node)) != null && !isAccepted(node)) {
            // Body intentionally left blank
        }
        return node;
    }

    /**
     * This function returns the 'candidate node' for {@link #getPreviousAccepted(DomNode)}: the last descendant of the
     * previous sibling, found by descending down the last children without entering rejected nodes, or the parent if
     * there is no previous sibling. Returns null for <code>root</code>.
     */
    protected DomNode getPreviousCandidate(DomNode node) {
        if (root.equals(node)) {
            return null;
        }
        if (node.getPreviousSibling() != null) {
            DomNode sibling;

            // get the last child of the previous sibling
            sibling = node.getPreviousSibling();

            // Descend to last child
            while (sibling.getLastChild() != null && !isRejected(sibling)) {
                // Descent stops at a rejected node, which is itself returned as the candidate.
                sibling = sibling.getLastChild();
            }

            return sibling;
        }
        return node.getParentNodeInternal();
    }

    /**
     * Get the 'previous accepted node', given the specified node as the current node. This starts from the current
     * node, and works its way back in doc order until an accepted node is found, or returns null when no candidate is
     * left. Candidates are produced by the <code>getPreviousCandidate</code> function above.
     */
    protected DomNode getPreviousAccepted(DomNode origin) {
        DomNode node = origin;
        while ((node = getPreviousCandidate(node)) != null && !isAccepted(node)) {
            // Body intentionally left blank
        }
        return node;
    }

    protected boolean isShown(DomNode node) {
        return isShownType(node, whatToShowMask);
    }

    public static boolean isShownType(Node node, long whatToShow) {
        short nodeType = node.getNodeType();
        // Tests bit nodeType - 1. ELEMENT_NODE (1) needs bit 0x1, and TEXT_NODE (3) needs bit 0x4.
        return (whatToShow & (1 << (nodeType - 1))) != 0;
    }

    protected boolean isEntityReferenceRejected(DomNode node) {
        return (node.getNodeType() == Node.ENTITY_REFERENCE_NODE && !getExpandEntityReferences());
    }

    protected boolean isFilterNotAccepted(DomNode node) {
        // isAccepted and isRejected each call acceptNode, so a filter may see the same node
        // several times and has to answer consistently.
        if (filter == null) {
            return false;
        }
        short filterValue = filter.acceptNode(node);
        // SKIP also counts as not accepted. Only FILTER_ACCEPT admits a node.
        return ((filterValue == NodeFilter.FILTER_REJECT) || (filterValue == NodeFilter.FILTER_SKIP));
    }

    protected boolean isFilterRejected(DomNode node) {
        if (filter == null) {
            return false;
        }
        return filter.acceptNode(node) == NodeFilter.FILTER_REJECT;
    }

    protected boolean isFilterSkipped(DomNode node) {
        if (filter == null) {
            return false;
        } else {
            return filter.acceptNode(node) == NodeFilter.FILTER_SKIP;
        }
    }

    protected boolean isRejected(DomNode node) {
        // By default, a filter REJECT or an unexpanded entity reference prunes the whole subtree.
        return isFilterRejected(node) || isEntityReferenceRejected(node);
    }

    protected boolean isAccepted(DomNode node) {
        // A node needs both its whatToShow bit and filter acceptance.
        return isShown(node) && !isFilterNotAccepted(node);
    }

}
