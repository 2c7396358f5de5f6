/*
 * Iterates over every attribute of the context node in map order, one per call, with no filtering.
 * getFirst loads the attribute map and must precede getNext, which steps from lastIndex to the
 * next entry and returns null past the end. getSize reports the map's length and caches it in
 * size.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import org.w3c.dom.NamedNodeMap;

public class AttributeNodeAxis extends NodeSet {
    private transient NamedNodeMap attributes;
    private int lastIndex;

    public AttributeNodeAxis() {
    }

    public DomLocation getMin() {
        return getFirst();
    }

    public DomLocation getFirst() {
        currentIndex = 0;
        lastIndex = 0;

        attributes = contextNode.getAttributes();

        // When getAttributes returns null the axis is empty, and getNext must not follow, since
        // the attributes field is then null.
        if (attributes == null) {
            currentNode = null;
            return currentNode;
        }

        int i = 0;
        if ( i < attributes.getLength() ) {
                lastIndex = i;
            currentNode = (DomLocation) attributes.item(i);
            currentIndex++;
            return currentNode;
        }
        currentNode = null;
        return currentNode;
    }

    public DomLocation getNext() {
        int i = lastIndex+1;
        if ( i < attributes.getLength() )    {
            lastIndex=i;
            currentNode = (DomLocation) attributes.item(i);
            currentIndex++;
            return currentNode;
        }
        currentNode = null;
        return currentNode;
    }

    public int getSize() {
        if (size != -1)
            return size;

        size = 0;
        NamedNodeMap nodeAttributes = contextNode.getAttributes();

        if (nodeAttributes == null) {
            size = 0;
            return size;
        }

        size = nodeAttributes.getLength();
        return size;
    }

    public NodeSet copy() {
        return new AttributeNodeAxis();
    }
}
