/*
 * Builds TreeWalkerImpl and NodeIteratorImpl objects over a root node. A null root is refused with
 * NOT_SUPPORTED_ERR before the root is cast to DomNode. The DOM createTreeWalker and
 * createNodeIterator methods delegate to newTreeWalker and newNodeIterator, which return the
 * concrete classes so package code can reach DomNode-returning methods such as advanceForward or
 * moveToNext.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomNode;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import org.w3c.dom.traversal.TreeWalker;

/**
 * Factory for walkers and iterators
 */

public class TraversalFactory implements DocumentTraversal {

    public NodeIteratorImpl newNodeIterator(Node root, int whatToShow, NodeFilter filter, boolean entityReferenceExpansion) {
        if (root == null) {
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR,
                    "Creating a NodeIterator with root node null is not allowed");
        }
        // The int mask is widened to long with sign extension. SHOW_ALL (-1) becomes a long with
        // all bits set, and getWhatToShow casts it back to -1. The cast fails with
        // ClassCastException for nodes that are not DomNode.
        return new NodeIteratorImpl((DomNode)root, whatToShow, filter, entityReferenceExpansion);
    }

    public TreeWalkerImpl newTreeWalker(Node root, int whatToShow, NodeFilter filter, boolean entityReferenceExpansion) {
        if (root == null) {
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR,
                    "Creating a TreeWalker with root node null is not allowed");
        }
        // Same widening and cast as for the iterator; the walker's current node starts at this
        // root.
        return new TreeWalkerImpl((DomNode)root, whatToShow, filter, entityReferenceExpansion);
    }

    /**
     * @see org.w3c.dom.traversal.DocumentTraversal#createTreeWalker(org.w3c.dom.Node, int,
     * org.w3c.dom.traversal.NodeFilter, boolean)
     */
    @Override
    public TreeWalker createTreeWalker(Node root, int whatToShow, NodeFilter filter, boolean entityReferenceExpansion) throws DOMException {
        return newTreeWalker(root, whatToShow, filter, entityReferenceExpansion);
    }

    /**
     * @see org.w3c.dom.traversal.DocumentTraversal#createNodeIterator(org.w3c.dom.Node, int,
     * org.w3c.dom.traversal.NodeFilter, boolean)
     */
    @Override
    public NodeIterator createNodeIterator(Node root, int whatToShow, NodeFilter filter, boolean entityReferenceExpansion) throws DOMException {
        return newNodeIterator(root, whatToShow, filter, entityReferenceExpansion);
    }

}
