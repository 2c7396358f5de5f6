/*
 * Maps each location an expression returns to a point: elements and documents become a point at
 * their child count, text, processing instructions and comments become a point at their string
 * length, and type 302 locations become their DomRange end. Attribute and namespace locations
 * throw XPathException 19, and other types pass through unchanged. restart evaluates the
 * expression and keeps the resulting node set for nextNode. Because the expression's order is
 * kept, getSize counts through a CachedNodeSet.
 */
package com.minetra.xpath;

import com.minetra.dom.DomNodeComparator;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomLocation;
import com.minetra.dom.DomPoint;
import com.minetra.dom.DomRange;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

/**
 * Node set holding the end point of each location that an expression returns.
 * The locations are not guaranteed to be in document order.
 */

public class ExpressionNodeSet extends NodeSet {
    /**
     * The expression is reused, not copied, by copy, so a copy and this set both set context on
     * the same object.
     */
    private XPathExpressionBase expression;
    /**
     * Set by restart and read by nextNode, so nextNode needs restart to have run first.
     */
    private transient NodeSet nodeIterator;

    /**
     * Constructor taking the expression whose locations are mapped.
     * 
     * @param expression
     */
    public ExpressionNodeSet(XPathExpressionBase expression) {
        ordered = false;
        this.expression = expression;
    }

    @Override
    public DomLocation firstNode() {
        // Evaluates the expression afresh and scans every mapped location, keeping the one for
        // which compareOrder(location, oldLocation) returns -1; an empty result gives null.
        expression.setContext(queryContext, contextNode, contextPosition,
                contextNodeSet, rootNode);
        XPathObject result = expression.evaluate();
        NodeSet locationSet = result.toNodeSet();
        // make sure context is set on the nodeSet (which is also part of the
        // context) before going through the Axis.
        locationSet.setContext(queryContext, contextNode, contextPosition,
                contextNodeSet, rootNode);
        DomLocation location = locationSet.restart();
        DomLocation oldLocation = null;
        while (location != null) {
            switch (location.getNodeType()) {
            case Node.ELEMENT_NODE:
            case Node.DOCUMENT_NODE:
                // Example: an element with 3 children maps to the point at offset 3, after its
                // last child.
                location = new DomPoint((DomNode) location, ((DomNode) location).getNumberOfChildren());
                break;
            case Node.ATTRIBUTE_NODE:
            case MinetraNodeIf.NAMESPACE_NODE:
                throw new XPathException(19,
                        "START POINT OF WRONG LOCATION TYPE REQUESTED");
            case Node.TEXT_NODE:
            case Node.PROCESSING_INSTRUCTION_NODE:
            case Node.COMMENT_NODE:
                // Example: a text node holding "hello" maps to offset 5.
                location = new DomPoint((DomNode) location, location.getStringValue().length());
                break;
            case 302:
                // Locations of type 302 are cast to DomRange and replaced by the range's end
                // point.
                location = ((DomRange) location).getEnd();
                break;
            }

            // only return the first node based on document order
            if (DomNodeComparator.compareOrder(location,
                    oldLocation) == -1) {
                oldLocation = location;
            }

            location = locationSet.nextNode();
        }

        return oldLocation;
    }

    @Override
    public DomLocation restart() {
        index = 0;
        expression.setContext(queryContext, contextNode, contextPosition,
                contextNodeSet, rootNode);

        XPathObject result = expression.evaluate();
        // Stored so nextNode continues over the same evaluated result instead of evaluating again.
        nodeIterator = result.toNodeSet();
        nodeIterator.setContext(queryContext, contextNode, contextPosition,
                contextNodeSet, rootNode);
        currentNode = nodeIterator.restart();

        if (currentNode != null) {
            switch (currentNode.getNodeType()) {
            case Node.ELEMENT_NODE:
            case Node.DOCUMENT_NODE:
                currentNode = new DomPoint((DomNode) currentNode, ((DomNode) currentNode).getNumberOfChildren());
                break;
            case Node.ATTRIBUTE_NODE:
            case MinetraNodeIf.NAMESPACE_NODE:
                throw new XPathException(19,
                        "START POINT OF WRONG LOCATION TYPE REQUESTED");
            case Node.TEXT_NODE:
            case Node.PROCESSING_INSTRUCTION_NODE:
            case Node.COMMENT_NODE:
                currentNode = new DomPoint((DomNode) currentNode, currentNode.getStringValue().length());
                break;
            case 302:
                currentNode = ((DomRange) currentNode).getEnd();
                break;
            }

            index++;
            return currentNode;
        } else {
            currentNode = null;
            return null;
        }
    }

    @Override
    public DomLocation nextNode() {
        currentNode = nodeIterator.nextNode();

        if (currentNode != null) {
            switch (currentNode.getNodeType()) {
            case Node.ELEMENT_NODE:
            case Node.DOCUMENT_NODE:
                currentNode = new DomPoint((DomNode) currentNode, ((DomNode) currentNode).getNumberOfChildren());
                break;
            case Node.ATTRIBUTE_NODE:
            case MinetraNodeIf.NAMESPACE_NODE:
                throw new XPathException(19,
                        "START POINT OF WRONG LOCATION TYPE REQUESTED");
            case Node.TEXT_NODE:
            case Node.PROCESSING_INSTRUCTION_NODE:
            case Node.COMMENT_NODE:
                currentNode = new DomPoint((DomNode) currentNode, currentNode.getStringValue().length());
                break;
            case 302:
                currentNode = ((DomRange) currentNode).getEnd();
                break;
            }
            index++;
            return currentNode;
        } else {
            currentNode = null;
            return null;
        }
    }

    @Override
    public int getSize() {
        if (size != -1) {
            return size;
        }

        // Counting runs on a copy with the same context, so this set's nodeIterator, currentNode
        // and index are untouched.
        ExpressionNodeSet mCopy = (ExpressionNodeSet) copy();
        mCopy.setContext(queryContext, contextNode, contextPosition, contextNodeSet,
                rootNode);
        CachedNodeSet orderedUniqueNodeSet = new CachedNodeSet(mCopy);
        orderedUniqueNodeSet.setContext(queryContext, contextNode, contextPosition,
                contextNodeSet, rootNode);
        size = orderedUniqueNodeSet.getSize();
        return size;
    }

    @Override
    public NodeSet copy() {
        return new ExpressionNodeSet(expression);
    }
}
