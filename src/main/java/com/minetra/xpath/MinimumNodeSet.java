/*
 * Turns every location that an expression selects into its start point and serves those points as
 * a lazily built node set. Each of restart, firstNode and getSize evaluates the expression again
 * in the set's own context. restart keeps its result in nodeSet and nextNode pulls from it, so
 * nextNode needs a prior restart. Element, text, processing-instruction, comment and document
 * nodes become a point at offset 0, a type 302 location gives its DomRange start, and other types
 * pass through as they are. Attribute or namespace nodes raise XPathException, and points are
 * neither sorted nor deduplicated while iterating.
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
 * Set of the start points of the locations selected by an expression.
 */

public class MinimumNodeSet extends NodeSet {

    /**
     * Expression whose result locations are mapped to start points; a copy shares it.
     */
    private XPathExpressionBase expression;
    /**
     * Result set of the latest restart, which nextNode walks.
     */
    private transient NodeSet nodeSet;

    /**
     * Constructor for MinimumNodeSet.
     */
    public MinimumNodeSet(XPathExpressionBase anExpression) {
        super();
        // Iteration follows the input set's order, not document order, so the set is flagged as
        // unordered.
        ordered = false;
        expression = anExpression;
    }

    @Override
    public DomLocation firstNode() {

        // find first node in the given set
        expression.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);
        // firstNode works on its own evaluation and leaves the nodeSet used by restart and
        // nextNode untouched.
        XPathObject result = expression.evaluate();

        NodeSet locationSet = result.toNodeSet();
        locationSet.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);
        DomLocation location = locationSet.restart();
        DomLocation oldLocation = null;

        // Every location is scanned rather than stopping at the first, since the chosen start
        // point can come from any input location.
        while (location != null) {
            switch (location.getNodeType()) {
                // nodes: point at offset 0 of the node
                case Node.ELEMENT_NODE :
                case Node.TEXT_NODE :
                case Node.PROCESSING_INSTRUCTION_NODE :
                case Node.COMMENT_NODE :
                case Node.DOCUMENT_NODE :
                    location = new DomPoint((DomNode) location, 0);
                    break;
                // these location types have no start point
                case Node.ATTRIBUTE_NODE :
                case MinetraNodeIf.NAMESPACE_NODE :
                    throw new XPathException(19, "START POINT OF WRONG LOCATION TYPE REQUESTED");
                // range: its start point
                case 302 :
                    location = ((DomRange) location).getStart();
                    break;
                default :
                    break;
            }
            // A point becomes the candidate when compareOrder of it against the current candidate
            // returns -1; the first point is compared against null, and an empty input leaves the
            // result null.
            if (DomNodeComparator.compareOrder(location, oldLocation) == -1)
                oldLocation = location;
            location = locationSet.nextNode();
        }
        return oldLocation;
    }

    @Override
    public DomLocation restart() {

        // find first node in the given set
        index = 0;
        expression.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);
        XPathObject result = expression.evaluate();

        nodeSet = result.toNodeSet();
        nodeSet.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);
        currentNode = nodeSet.restart();
        // An empty result leaves currentNode null and index at 0.
        if (currentNode != null) {
            switch (currentNode.getNodeType()) {
                case Node.ELEMENT_NODE :
                case Node.TEXT_NODE :
                case Node.PROCESSING_INSTRUCTION_NODE :
                case Node.COMMENT_NODE :
                case Node.DOCUMENT_NODE :
                    currentNode = new DomPoint((DomNode) currentNode, 0);
                    break;
                case Node.ATTRIBUTE_NODE :
                case MinetraNodeIf.NAMESPACE_NODE :
                    throw new XPathException(19, "START POINT OF WRONG LOCATION TYPE REQUESTED");
                case 302 :
                    currentNode = ((DomRange) currentNode).getStart();
                    break;
                default :
                    break;
            }
            // index counts the points handed out, so it is 1 after restart returns a point.
            index++;
            return currentNode;
        } else {
            currentNode = null;
            return null;
        }
    }

    @Override
    public DomLocation nextNode() {
        // Points come one for one from the input set, so a throw here stops iteration at the
        // offending attribute or namespace node.
        currentNode = nodeSet.nextNode();
        if (currentNode != null) {
            switch (currentNode.getNodeType()) {
                case Node.ELEMENT_NODE :
                case Node.TEXT_NODE :
                case Node.PROCESSING_INSTRUCTION_NODE :
                case Node.COMMENT_NODE :
                case Node.DOCUMENT_NODE :
                    currentNode = new DomPoint((DomNode) currentNode, 0);
                    break;
                case Node.ATTRIBUTE_NODE :
                case MinetraNodeIf.NAMESPACE_NODE :
                    throw new XPathException(19, "START POINT OF WRONG LOCATION TYPE REQUESTED");
                case 302 :
                    currentNode = ((DomRange) currentNode).getStart();
                    break;
                default :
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
        // A size of -1 means not yet computed; afterwards the count is cached.
        if (size != -1)
            return size;

        // Counting runs through a fresh copy wrapped in a CachedNodeSet, so this set's index,
        // currentNode and nodeSet are not moved.
        MinimumNodeSet mCopy = (MinimumNodeSet) copy();
        mCopy.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);
        CachedNodeSet orderedUniqueNodeSet = new CachedNodeSet(mCopy);
        orderedUniqueNodeSet.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);
        size = orderedUniqueNodeSet.getSize();
        return size;
    }

    @Override
    public NodeSet copy() {
        // The copy gets the same expression but no context or iteration state; callers set the
        // context themselves.
        return new MinimumNodeSet(expression);
    }

}
