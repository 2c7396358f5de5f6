package com.minetra.xpath;

import com.minetra.dom.DomLocation;

/**
 * Provides a {@link NodeSet} that finds all (direct and indirect) children of a context node and
 * the context node.
 * 
 */
public class DescendantOrSelfNodeAxis extends NodeSet {

    /**
     * Retrieve the node that comes first in the document order.
     * 
     * @return first node in the nodeset or null
     */
    @Override
    public DomLocation getMin() {
        return getFirst();
    }

    /**
     * Returns the node that comes first in the document order.
     * 
     * @return first node in the nodeset or null
     */
    @Override
    public DomLocation getFirst() {
        currentIndex = 0;
        currentNode = contextNode;
        // When the context node type is 301 or 302, the axis is empty.
        if ((currentNode.getNodeType() == 301)
                || (currentNode.getNodeType() == 302)) {
            currentNode = null;
        } else {
            // The context node itself is position 1.
            currentIndex++;
        }
        return currentNode;
    }

    /**
     * Returns the next node if available, null if not.
     * 
     * @return next node in nodeset or null
     */
    @Override
    public DomLocation getNext() {
        // Continues the preorder from currentNode, so getFirst must have run first.
        currentNode = getNext(currentNode);
        if (currentNode != null) {
            currentIndex++;
        }
        return currentNode;
    }

    /**
     * Returns the size of the node set.
     * 
     * @return nummer of nodes in the nodeset
     */
    @Override
    public int getSize() {
        if (size != -1) {
            return size;
        } else {
            size = 0;
            DomLocation cNode = contextNode;
            if ((cNode.getNodeType() == 301)
                    || (cNode.getNodeType() == 302)) {
                return size;
            }

            // The count includes the context node, so a context with 3 descendants gives 4.
            while (cNode != null) {
                size++;
                cNode = getNext(cNode);

            }

            return size;
        }
    }

    /**
     * Finds the node following aNode. It enumerates in preorder (depth first), staying within the
     * subtree of the context node.
     * 
     * @param aNode
     *            node to retrieve the following node of
     */
    private DomLocation getNext(DomLocation aNode) {
        // This is a preorder step: the first child, or else the next sibling of the node or of its
        // nearest ancestor. The loop stops at contextNode, so the walk never leaves its subtree.
        if (aNode.hasChildNodes()) {
            return (DomLocation) aNode.getFirstChild();
        }

        while (!aNode.equals(contextNode)) {
            if (aNode.getNextSibling() != null) {
                return (DomLocation) aNode.getNextSibling();
            }
            aNode = aNode.oneUp(absoluteRoot);
        }
        return null;
    }

    /**
     * Returns a new instance that is a copy of this nodeset.
     * 
     * @return identical nodeset
     */
    @Override
    public NodeSet copy() {
        return new DescendantOrSelfNodeAxis();
    }
}
