package com.minetra.xpath;

import com.minetra.dom.DomNodeLocation;

import org.w3c.dom.Node;

/**
 * Following-sibling axis that keeps element siblings only and skips every other node type.
 */
public class ElementSiblingAxis extends NodeSet {

    @Override
    public DomNodeLocation firstNode() {
        return restart();
    }

    @Override
    public DomNodeLocation restart() {

        index = 0;
        // Attributes, node type 202 and the root node itself give an empty set.
        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE
            || contextNode.getNodeType() == 202) {
            currentNode = null;
            return currentNode;
        }
        if (contextNode.equals(rootNode)) {
            currentNode = null;
            return currentNode;
        }
        currentNode = (DomNodeLocation) contextNode.getNextSibling();
        while (currentNode != null) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                ++index;
                break;
            }
            currentNode = (DomNodeLocation) currentNode.getNextSibling();
        }

        return currentNode;
    }

    @Override
    public DomNodeLocation nextNode() {

        // Call only after a node was returned; currentNode is dereferenced without a null check.
        currentNode = (DomNodeLocation) currentNode.getNextSibling();
        while (currentNode != null) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                ++index;
                break;
            }
            currentNode = (DomNodeLocation) currentNode.getNextSibling();
        }

        return currentNode;
    }

    @Override
    public int getSize() {
        // -1 marks an uncomputed size; the first count is kept and returned on later calls.
        if (size != -1)
            return size;
        size = 0;

        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE
            || contextNode.getNodeType() == 202) {
            return size;
        }
        if (contextNode.equals(rootNode)) {
            return size;
        }

        DomNodeLocation cNode = (DomNodeLocation) contextNode.getNextSibling();
        while (cNode != null) {
            if (cNode.getNodeType() == Node.ELEMENT_NODE) {
                ++size;
            }
            cNode = (DomNodeLocation) cNode.getNextSibling();
        }
        return size;
    }

    @Override
    public NodeSet copy() {
        return new ElementSiblingAxis();
    }

}
