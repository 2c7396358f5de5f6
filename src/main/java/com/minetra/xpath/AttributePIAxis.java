/*
 * Stands for a processing-instruction test on the attribute axis, which never matches: getFirst
 * and getNext always return null and getSize always reports zero.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

public class AttributePIAxis extends NameAxis {
    public AttributePIAxis(String aString) {
        super(aString);
    }

    public DomLocation getMin() {
        return getFirst();
    }

    public DomLocation getFirst() {
        currentIndex = 0;
        currentNode = null;
        return currentNode;
    }

    public DomLocation getNext() {
        currentNode = null;
        return currentNode;
    }

    public int getSize() {
        size = 0;
        return size;
    }

    public NodeSet copy() {
        // The copy keeps the same target string.
        return new AttributePIAxis(mString);
    }
}
