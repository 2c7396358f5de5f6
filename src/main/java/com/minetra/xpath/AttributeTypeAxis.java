/*
 * Iterates the context node's attributes for a node-type test. The test looks only at the axis
 * type mType, not at each attribute, so every attribute is yielded when mType is ATTRIBUTE_NODE
 * and none otherwise. getFirst loads the map and resets lastIndex; getNext resumes after lastIndex
 * and needs getFirst to have run first. getSize gives the same count without iterating and caches
 * it.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AttributeTypeAxis extends TypeAxis {
    private transient NamedNodeMap attributes;
    private int lastIndex;

    public AttributeTypeAxis(short aShort) {
        super(aShort);
    }

    public DomLocation getMin() {
        return getFirst();
    }

    public DomLocation getFirst() {
        currentIndex = 0;
        lastIndex = 0;
        attributes = contextNode.getAttributes();
        if (attributes == null) {
            currentNode = null;
            return currentNode;
        }

        for ( int i = 0 ; i < attributes.getLength() ; i++ ) {
                lastIndex=i;
            currentNode = (DomLocation) attributes.item(i);
            // For any other mType this test fails on every entry, so the loop scans the whole map
            // and then returns null.
            if ( mType == Node.ATTRIBUTE_NODE ) {
                currentIndex++;
                return currentNode;
                }
        }
        currentNode = null;
        return currentNode;
    }

    public DomLocation getNext() {
        for ( int i = lastIndex+1 ; i < attributes.getLength() ; i++ ) {
                lastIndex = i;
            currentNode = (DomLocation) attributes.item(i);
            if ( mType == Node.ATTRIBUTE_NODE ) {
                currentIndex++;
                return currentNode;
                }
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
        } else if (mType == Node.ATTRIBUTE_NODE) {
            size = nodeAttributes.getLength();
        } else {
            size = 0;
        }
        return size;
    }

    public NodeSet copy() {
        return new AttributeTypeAxis(mType);
    }
}
