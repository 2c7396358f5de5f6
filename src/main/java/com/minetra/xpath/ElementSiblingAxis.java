/*
 * Iterates the element siblings that follow the context node, in sibling order. restart and
 * nextNode share currentNode and index, while getSize walks the same siblings separately and
 * caches the count in size. Attribute, namespace and root contexts each give an empty set.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

public class ElementSiblingAxis extends NodeSet {

    @Override
    public DomLocation firstNode() {
        return restart();
    }

    @Override
    public DomLocation restart() {

        index = 0;
        // An attribute or namespace context yields nothing and leaves index at 0.
        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE
            || contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) {
            currentNode = null;
            return currentNode;
        }
        // The root is treated as having no siblings, which keeps the set inside rootNode.
        if (contextNode.equals(rootNode)) {
            currentNode = null;
            return currentNode;
        }
        // Non-element siblings are stepped over; for example, siblings text, b, comment, c give b
        // and then c, with index 1 and then 2.
        currentNode = (DomLocation) contextNode.getNextSibling();
        while (currentNode != null) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                ++index;
                break;
            }
            currentNode = (DomLocation) currentNode.getNextSibling();
        }

        return currentNode;
    }

    @Override
    public DomLocation nextNode() {

        // Continues from the last element returned, so restart must have set currentNode.
        currentNode = (DomLocation) currentNode.getNextSibling();
        while (currentNode != null) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                ++index;
                break;
            }
            currentNode = (DomLocation) currentNode.getNextSibling();
        }

        return currentNode;
    }

    @Override
    public int getSize() {
        if (size != -1)
            return size;
        size = 0;

        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE
            || contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) {
            return size;
        }
        if (contextNode.equals(rootNode)) {
            return size;
        }

        DomLocation cNode = (DomLocation) contextNode.getNextSibling();
        while (cNode != null) {
            if (cNode.getNodeType() == Node.ELEMENT_NODE) {
                ++size;
            }
            cNode = (DomLocation) cNode.getNextSibling();
        }
        return size;
    }

    @Override
    public NodeSet copy() {
        return new ElementSiblingAxis();
    }

}
