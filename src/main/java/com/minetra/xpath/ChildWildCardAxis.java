/*
 * Yields the element children of the context node in sibling order, skipping text, comments and
 * other non-element nodes. getFirst scans from the first child to the first element; getNext
 * continues from the next sibling of currentNode and must only follow a non-null result. getSize
 * counts elements separately, caches the count in size, and returns the cached value on later
 * calls.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import org.w3c.dom.Node;

public class ChildWildCardAxis extends NodeSet {

    public ChildWildCardAxis() {
    }

    public DomLocation getMin() {
        return getFirst();
    }

    public DomLocation getFirst() {
        currentIndex = 0;
        currentNode = (DomLocation) contextNode.getFirstChild();
        while (currentNode != null) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                currentIndex++;
                break;
            }
            currentNode = (DomLocation)currentNode.getNextSibling();
        }

        return currentNode;
    }

    public DomLocation getNext() {
        currentNode = (DomLocation) currentNode.getNextSibling();
        while (currentNode != null) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                currentIndex++;
                break;
            }
            currentNode = (DomLocation) currentNode.getNextSibling();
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
            if (cNode.getNodeType() == Node.ELEMENT_NODE) {
                size++;
            }
            cNode = (DomLocation) cNode.getNextSibling();
        }

        return size;
    }

    public NodeSet copy() {
        return new ChildWildCardAxis();
    }
}
