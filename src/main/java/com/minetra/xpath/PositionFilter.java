/*
 * restart evaluates the predicate under this set's context, truncates its number to an int, and
 * walks the wrapped set until the wrapped set's getIndex equals that int. getSize runs the same
 * search on a copy and caches 0 or 1. nextNode always ends the iteration, so a walk yields at most
 * the one node restart found.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

/**
 * Picks the single node at a constant position. Unordered input is wrapped in
 * CachedNodeSet, so positions follow document order without duplicates.
 * (The counterpart of ConstantNumberPredicateNodeSet for the sets evaluated with a
 * QueryContext; PredicatedExpression creates it.)
 */
public class PositionFilter extends NodeSet {
    /**
     * Its number value, recomputed on every restart and on the first getSize, is the position to
     * select.
     */
    private XPathExpressionBase predicate;

    /**
     * Either the input set itself or a CachedNodeSet wrapping it; this set owns the iteration
     * state of this object.
     */
    private NodeSet nodeSet;

    public PositionFilter(XPathExpressionBase pred, NodeSet nodes) {
        predicate = pred;
        if (!nodes.isOrdered()) {
            nodeSet = new CachedNodeSet(nodes);
        }
        else {
            nodeSet = nodes;
        }
    }

    public DomLocation firstNode() {
        return restart();
    }

    /**
     * The predicate is evaluated once per call. The (int) cast truncates toward zero: 2.7 becomes
     * 2, and NaN becomes 0.
     */
    public DomLocation restart() {
        predicate.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);

        XPathObject result = predicate.evaluate();

        int constant = (int) result.getNumberValue();
        index = 0;
        nodeSet.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);

        // The wrapped set gets this set's context before restarting, so a context-dependent input
        // is evaluated where the filter is.
        currentNode = nodeSet.restart();
        while (currentNode != null) {
            // The comparison uses the wrapped set's own counter after each step; a constant that
            // no index reaches runs the loop to the end and returns null.
            if (nodeSet.getIndex() == constant) {
                // The one node returned gets index 1 in this set.
                index++;
                return currentNode;
            }
            currentNode = nodeSet.nextNode();
        }

        return currentNode;
    }

    /**
     * At most one node matches, so there is never a next one.
     */
    public DomLocation nextNode() {
        currentNode = null;
        return null;
    }

    public int getSize() {

        if (size != -1) {
            return size;
        }

        predicate.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);

        XPathObject result = predicate.evaluate();

        int constant = (int) result.getNumberValue();

        // Counts on a copy, so the iteration state of nodeSet is left untouched. The size is
        // always 0 or 1.
        NodeSet nodeSetCopy = nodeSet.copy();
        nodeSetCopy.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);

        size = 0;

        DomLocation cNode = nodeSetCopy.restart();
        while (cNode != null) {
            if (nodeSetCopy.getIndex() == constant) {
                size = 1;
                return size;

            }
            cNode = nodeSetCopy.nextNode();
        }

        return size;
    }

    public NodeSet copy() {
        // The copy shares the predicate instance and wraps a copy of nodeSet; CachedNodeSet
        // wrapping happens again only if that copy is unordered.
        return new PositionFilter(predicate, nodeSet.copy());
    }
}
