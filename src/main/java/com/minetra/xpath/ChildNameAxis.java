/*
 * Yields the child elements of the context node whose name matches the axis name. getFirst sets
 * the name codes and asks the context node for the first matching child; getNext follows the
 * same-name sibling link from currentNode, so it needs getFirst to have returned a non-null node.
 * getSize walks the same chain separately and caches the count in size.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

public class ChildNameAxis extends NameAxis {

    public ChildNameAxis(QName aName) {
        super(aName);
    }

    public DomLocation getMin() {
        return getFirst();
    }

    public DomLocation getFirst() {
        setCodes(contextNode.getNameBase());

        currentIndex=0;
        currentNode = (DomLocation) contextNode.getFirstChildElementByName(nameBasePostfixCode,
                                                                           nameBaseNamespaceURICode);
        if (currentNode != null) {
            currentIndex++;
        }
        return currentNode;
    }

    public DomLocation getNext() {

        currentNode=(DomLocation)currentNode.getNextSiblingElementBySameName();
        if (currentNode != null) {
            currentIndex++;
        }
        return currentNode;
    }

    public int getSize() {
        if (size != -1) {
            return size;
        }

        // The codes are looked up here directly from the name base instead of through setCodes, so
        // getSize does not rely on getFirst having run.
        int npfCode = contextNode.getNameBase().get(name.getLocalPart());
        int nnsCode = contextNode.getNameBase().get(name.getNamespaceUri());
        size = 0;
        DomLocation cNode = (DomLocation) contextNode.getFirstChildElementByName(npfCode,nnsCode);

        while (cNode != null) {
            size++;
            cNode = (DomLocation) cNode.getNextSiblingElementBySameName();
        }

        return size;
    }

    public NodeSet copy() {
        return new ChildNameAxis(name);
    }
}
