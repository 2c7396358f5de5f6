/*
 * Yields every child of the context node, of any node type, in sibling order. getFirst starts at
 * the first child, getNext steps to the next sibling of currentNode and must follow a non-null
 * result, and getSize counts all children once and caches the count in size.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

public class ChildNodeAxis extends NodeSet {

    public ChildNodeAxis() {
    }

    public DomLocation getMin() {
        return getFirst();

    }

    public DomLocation getFirst() {
        currentIndex = 0;

        currentNode = (DomLocation) contextNode.getFirstChild();
        if (currentNode != null) {
            currentIndex++;
        }
        return currentNode;
    }

    public DomLocation getNext() {
        currentNode = (DomLocation) currentNode.getNextSibling();
        if (currentNode != null) {
            currentIndex++;
        }
        return currentNode;
    }

    public int getSize() {

        if (size != -1) {
            return size;
        }

        size = 0;
        DomLocation cNode = (DomLocation) contextNode.getFirstChild();
        while (cNode != null) {
            size++;
            cNode = (DomLocation) cNode.getNextSibling();
        }

        return size;
    }

    public NodeSet copy() {
        return new ChildNodeAxis();
    }
}
