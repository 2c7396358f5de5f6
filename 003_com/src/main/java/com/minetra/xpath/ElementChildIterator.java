package com.minetra.xpath;

import com.minetra.dom.DomNodeLocation;

/**
 * Produces the preceding-sibling:: axis where the node type is element()
 */
public class ElementChildIterator extends NodeSet {


    /** {@inheritDoc} */
    @Override
    public DomNodeLocation firstNode() {
        return restart();
    }

    /** {@inheritDoc} */
    @Override
    public DomNodeLocation restart() {
        index = 0;
        if (contextNode.getNodeType() == DomNodeLocation.ATTRIBUTE_NODE ||
            contextNode.getNodeType() == 301 ||
            contextNode.getNodeType() == 202 ||
            contextNode.getNodeType() == 302) {
            currentNode = null;
            return currentNode;
        }

        if (contextNode.equals(rootNode)) {
            currentNode = null;
            return currentNode;
        }

        // The forward walk from the parent's first child gives document order. The context node
        // ends it.
        currentNode = (DomNodeLocation)contextNode.getParentWithin(rootNode).getFirstChild();

        while (!contextNode.equals(currentNode)) {
            // Only element nodes match. Text, comments and other siblings are skipped.
            if (currentNode.getNodeType() == DomNodeLocation.ELEMENT_NODE) {
                // The first match is farthest from the context, so its position is the full count.
                // Each nextNode lowers it by one.
                index = getSize();
                return currentNode;
            }
            currentNode = (DomNodeLocation)currentNode.getNextSibling();
        }
        currentNode = null;
        return currentNode;
    }

    /** {@inheritDoc} */
    @Override
    public DomNodeLocation nextNode() {
        // Requires a non-null currentNode from an earlier call.
        currentNode = (DomNodeLocation)currentNode.getNextSibling();
        while (!contextNode.equals(currentNode)) {
            if (currentNode.getNodeType() == DomNodeLocation.ELEMENT_NODE) {
                index--;
                return currentNode;
            }
            currentNode = (DomNodeLocation)currentNode.getNextSibling();
        }
        currentNode = null;
        return currentNode;
    }

    /** {@inheritDoc} */
    @Override
    public int getSize() {
        // -1 means the count has not been computed.
        if (size != -1) {
            return size;
        }
        size = 0;

        if (contextNode.getNodeType() == DomNodeLocation.ATTRIBUTE_NODE ||
            contextNode.getNodeType() == 301 ||
            contextNode.getNodeType() == 202 ||
            contextNode.getNodeType() == 302) {
            return size;
        }

        if (contextNode.equals(rootNode)) {
            return size;
        }

        // Counts only element nodes, walking backwards from the context node.
        DomNodeLocation node = (DomNodeLocation)contextNode.getPreviousSibling();
        while (node != null) {
            if (node.getNodeType() == DomNodeLocation.ELEMENT_NODE) {
                size++;
            }
            node = (DomNodeLocation)node.getPreviousSibling();
        }
        return size;
    }

    /** {@inheritDoc} */
    @Override
    public NodeSet copy() {
        return new ElementChildIterator();
    }

}
