/*
 * Returns, in document order, the element siblings that come before the context node, skipping
 * text, comments and other non-element siblings. restart begins at the parent's first child and
 * stops at the first element before the context. nextNode continues along getNextSibling until it
 * reaches the context node. getSize counts the same elements backwards from the context and caches
 * the result. restart stores that count in index, so it drops to 1 at the element nearest the
 * context.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

/**
 * Produces the preceding-sibling:: axis where the node type is element()
 */
public class ElementChildIterator extends NodeSet {


    /** {@inheritDoc} */
    @Override
    public DomLocation firstNode() {
        return restart();
    }

    /** {@inheritDoc} */
    @Override
    public DomLocation restart() {
        index = 0;
        // Attributes, namespace nodes and types 301 and 302 have no siblings on this axis, so the
        // result is empty.
        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE ||
            contextNode.getNodeType() == 301 ||
            contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE ||
            contextNode.getNodeType() == 302) {
            currentNode = null;
            return currentNode;
        }

        if (contextNode.equals(rootNode)) {
            currentNode = null;
            return currentNode;
        }

        currentNode = (DomLocation)contextNode.oneUp(rootNode).getFirstChild();

        // Example: with siblings element a, a text node, element b and then the context, restart
        // returns a with index 2, nextNode skips the text and returns b with index 1, then reaches
        // the context and returns null.
        while (!contextNode.equals(currentNode)) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                index = getSize();
                return currentNode;
            }
            currentNode = (DomLocation)currentNode.getNextSibling();
        }
        currentNode = null;
        return currentNode;
    }

    /** {@inheritDoc} */
    @Override
    public DomLocation nextNode() {
        // Call only after a non-null result, since currentNode is dereferenced here.
        currentNode = (DomLocation)currentNode.getNextSibling();
        while (!contextNode.equals(currentNode)) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                index--;
                return currentNode;
            }
            currentNode = (DomLocation)currentNode.getNextSibling();
        }
        currentNode = null;
        return currentNode;
    }

    /** {@inheritDoc} */
    @Override
    public int getSize() {
        if (size != -1) {
            return size;
        }
        size = 0;

        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE ||
            contextNode.getNodeType() == 301 ||
            contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE ||
            contextNode.getNodeType() == 302) {
            return size;
        }

        if (contextNode.equals(rootNode)) {
            return size;
        }

        // Counting backwards from the context covers the same elements that restart and nextNode
        // visit forwards.
        DomLocation node = (DomLocation)contextNode.getPreviousSibling();
        while (node != null) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                size++;
            }
            node = (DomLocation)node.getPreviousSibling();
        }
        return size;
    }

    /** {@inheritDoc} */
    @Override
    public NodeSet copy() {
        return new ElementChildIterator();
    }

}
