/*
 * Yields the element children of the context node whose namespace code matches that of the axis
 * name, whatever their local name, scanning siblings in order. getFirst computes the codes and
 * finds the first match; getNext resumes from the next sibling of currentNode, so it may only
 * follow a non-null result. Non-element children are skipped. getSize counts matches separately
 * and caches the total in size.
 */
package com.minetra.xpath;

import com.minetra.dom.DomElement;
import com.minetra.dom.DomLocation;

import org.w3c.dom.Node;

public class ChildNameSpaceAxis extends NameAxis {

    public ChildNameSpaceAxis(QName aName) {
        super(aName);
    }

    public DomLocation getMin() {
        return getFirst();
    }

    public DomLocation getFirst() {
        setCodes(contextNode.getNameBase());
        currentIndex = 0;

        currentNode = (DomLocation) contextNode.getFirstChild();
        while (currentNode != null) {
            // The type check comes first so the cast to DomElement is only applied to element
            // nodes.
            if ((currentNode.getNodeType() == Node.ELEMENT_NODE)
                && (((DomElement) currentNode).getNameBaseNamespaceURICode() == nameBaseNamespaceURICode)) {
                currentIndex++;
                break;
            }
            currentNode = (DomLocation) currentNode.getNextSibling();
        }

        return currentNode;
    }

    public DomLocation getNext() {

        currentNode = (DomLocation) currentNode.getNextSibling();
        while (currentNode != null) {
            if ((currentNode.getNodeType() == Node.ELEMENT_NODE)
                && (((DomElement) currentNode).getNameBaseNamespaceURICode() == nameBaseNamespaceURICode)) {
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
        // The namespace code is looked up directly rather than through setCodes, so counting does
        // not depend on getFirst having run.
        int nnsCode = contextNode.getNameBase().get(name.getNamespaceUri());
        size = 0;
        DomLocation cNode = (DomLocation) contextNode.getFirstChild();

        while (cNode != null) {
            if ((cNode.getNodeType() == Node.ELEMENT_NODE)
                && (((DomElement) cNode).
                    getNameBaseNamespaceURICode() == nnsCode)) {
                size++;
            }
            cNode = (DomLocation) cNode.getNextSibling();
        }

        return size;
    }

    public NodeSet copy() {
        return new ChildNameSpaceAxis(name);
    }
}
