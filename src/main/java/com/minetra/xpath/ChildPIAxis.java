/*
 * Yields the processing-instruction children of the context node whose target equals the axis
 * string after XPathUtils.stripLiteral, in sibling order. getFirst scans from the first child;
 * getNext resumes after currentNode and so requires a prior non-null result. getSize counts the
 * same matches on its own pass and caches them in size.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

public class ChildPIAxis extends NameAxis {
    public ChildPIAxis(String aString) {
        super(aString);
    }

    public DomLocation getMin() {
        return getFirst();
    }

    public DomLocation getFirst() {
        currentIndex = 0;

        currentNode = (DomLocation) contextNode.getFirstChild();
        while (currentNode != null) {
            // The node type is tested before the cast to ProcessingInstruction, so elements, text
            // and other children are skipped safely past the cast. stripLiteral runs on every
            // test, so mString keeps its unstripped form and copy can pass it on unchanged.
            if ((currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
                    && (XPathUtils.stripLiteral(mString)
                            .equals(((ProcessingInstruction)currentNode).getTarget()))) {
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
            if ( (currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
                    && ( XPathUtils.stripLiteral(mString)
                            .equals(((ProcessingInstruction)currentNode).getTarget()) ) ) {
                currentIndex++;
                break;
            }
            currentNode = (DomLocation) currentNode.getNextSibling();
        }

        return currentNode;
    }

    public int getSize() {
        // A value other than -1 is a count cached by an earlier call.
        if (size != -1) {
            return size;
        }

        size = 0;
        DomLocation cNode = (DomLocation) contextNode.getFirstChild();
        while (cNode != null) {
            if (    (cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
                && (XPathUtils.stripLiteral(mString)
                                   .equals(((ProcessingInstruction)cNode).getTarget()))) {
                size++;
            }
            cNode = (DomLocation) cNode.getNextSibling();
        }

        return size;
    }

    public NodeSet copy() {
        return new ChildPIAxis(mString);
    }
}
