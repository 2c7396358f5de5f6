/*
 * Yields the children of the context node whose node type equals the axis type mType, in sibling
 * order. A TEXT_NODE test also accepts CDATA_SECTION_NODE children, so text and CDATA sections
 * count alike. getFirst begins at the first child, getNext resumes after currentNode and needs a
 * prior non-null result, and getSize counts matches separately and caches them.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import org.w3c.dom.Node;

public class ChildTypeAxis extends TypeAxis {
    public ChildTypeAxis(short aShort) {
        super(aShort);
    }

    public DomLocation getMin() {
        return getFirst();
    }

    public DomLocation getFirst() {
        currentIndex = 0;
        currentNode = (DomLocation) contextNode.getFirstChild();
        while (currentNode != null) {
            short cType = currentNode.getNodeType();
            // With mType TEXT_NODE, children text, CDATA and element give two matches; with mType
            // ELEMENT_NODE the same children give one.
            if (mType == Node.TEXT_NODE) {
                if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
                    currentIndex++;
                    break;
                }
            }
            else if (cType == mType) {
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
            short cType = currentNode.getNodeType();
            if (mType == Node.TEXT_NODE) {
                if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
                    currentIndex++;
                    break;
                }
            }
            else {
                if (cType == mType) {
                    currentIndex++;
                    break;
                }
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
        // The same text-and-CDATA rule as the iteration applies here, so getSize agrees with the
        // number of nodes that getFirst and getNext return.
        while (cNode != null) {
            short cType = cNode.getNodeType();
            if (mType == Node.TEXT_NODE) {
                if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
                    size++;
                }
            }
            else {
                if (cType == mType) {
                    size++;
                }
            }
            cNode = (DomLocation) cNode.getNextSibling();
        }

        return size;
    }

    public NodeSet copy() {
        return new ChildTypeAxis(mType);
    }
}
