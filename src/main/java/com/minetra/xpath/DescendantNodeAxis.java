package com.minetra.xpath;

import com.minetra.dom.DomLocation;

/**
 * Provides a {@link NodeSet} that finds all (direct and indirect) children of a context node.
 * 
 */
public class DescendantNodeAxis extends NodeSet {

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
        // The context node is excluded. The first node is its first child, or null when it has
        // none.
        currentNode = getNext(contextNode);
        if (currentNode != null) {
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
            // Counts by walking the same preorder with a local variable, so currentNode is not
            // changed.
            DomLocation cNode = getNext(contextNode);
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
        // Preorder order: with context A whose children are B (containing C) and D, the nodes come
        // as B, C, D, then null. The loop stops at contextNode, so nothing outside its subtree is
        // returned.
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
        return new DescendantNodeAxis();
    }
}
