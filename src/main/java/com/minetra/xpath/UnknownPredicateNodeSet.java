/*
 * Filters a base node set through a predicate evaluated once per node, with that node as context
 * node, its index in the base set as context position and the base set as context set. A base set
 * that reports itself unordered is wrapped in an OrderedUniqueNodeSet first, so those indexes
 * follow that set's order. getFirst and getNext walk the base set and return the next node that
 * passes, and getSize counts passing nodes on a copy.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

public class UnknownPredicateNodeSet extends NodeSet {
    private XPathEvaluator predicate;
    private NodeSet nodeSet;

    /**
    * Constructor for UnknownPredicateNodeSet.
    */
    public UnknownPredicateNodeSet(XPathEvaluator aPredicate, NodeSet aNodeSet) {
        predicate = aPredicate;
        // Wrapping here means positions seen by the predicate come from the ordered wrapper, not
        // from the raw set.
        if (!aNodeSet.isOrdered()) {
            nodeSet = new OrderedUniqueNodeSet(aNodeSet);
        } else {
            nodeSet = aNodeSet;
        }
    }

    /**
     * getMin restarts the iteration, because it is simply getFirst.
     */
    public DomLocation getMin() {
        return getFirst();
    }

    public DomLocation getFirst() {
        XPathResult run;
        currentIndex = 0;
        boolean bVal;
        nodeSet.setContextNode(context, contextNode, contextPosition, contextNodeSet,
                                  absoluteRoot);
        currentNode = nodeSet.getFirst();
        while (currentNode != null) {
            // the position of the current node is passed as context position
            predicate.setContextNode(context, currentNode, nodeSet.getIndex(), nodeSet,
                                   absoluteRoot);
            run = predicate.go();
            bVal = false;
            // A type-4 result is treated as a position: the node passes only when its index equals
            // the result's number value cast to int, so 2.7 selects index 2. Any other result type
            // passes or fails by its boolean value.
            if (run.getType() == 4) {
                if (nodeSet.getIndex() == (int) run.getNumberValue()) {
                    bVal = true;
                }
            } else {
                bVal = run.getBooleanValue();
            }
            if (bVal) {
                currentIndex++;
                return(currentNode);
            }
            currentNode = nodeSet.getNext();
        }
        return currentNode;

    }

    public DomLocation getNext() {
        XPathResult run;
        boolean bVal;
        // Continues from where the base set stopped; getFirst must have run first so that the base
        // set is positioned.
        currentNode = nodeSet.getNext();
        while (currentNode != null) {
            predicate.setContextNode(context, currentNode, nodeSet.getIndex(), nodeSet,
                                   absoluteRoot);
            run = predicate.go();
            bVal = false;
            if (run.getType() == 4) {
                if (nodeSet.getIndex() == (int) run.getNumberValue()) {
                    bVal = true;
                }
            } else {
                bVal = run.getBooleanValue();
            }
            if (bVal) {
                currentIndex++;
                return(currentNode);
            }
            currentNode = nodeSet.getNext();
        }
        return currentNode;

    }

    /**
     * The result is cached in size; counting runs over a copy of the base set, so the ongoing
     * iteration through nodeSet is left intact.
     */
    public int getSize() {
        if (size != -1) {
            return size;
        }
        NodeSet nodeSetCopy = nodeSet.copy();
        nodeSetCopy.setContextNode(context, contextNode, contextPosition, contextNodeSet,
                                  absoluteRoot);
        // The copy is wrapped again if it reports itself unordered, so the indexes given to the
        // predicate match those used in getFirst.
        if (!nodeSetCopy.isOrdered()) {
            nodeSetCopy = new OrderedUniqueNodeSet(nodeSetCopy);
            nodeSetCopy.setContextNode(context, contextNode, contextPosition, contextNodeSet,
                                  absoluteRoot);
        }
        size = 0;
        XPathResult run;
        boolean bVal;
        for (DomLocation cNode = nodeSetCopy.getFirst(); cNode != null; cNode = nodeSetCopy.getNext()) {
            predicate.setContextNode(context, cNode, nodeSetCopy.getIndex(), nodeSetCopy,
                                   absoluteRoot);
            run = predicate.go();
            bVal = false;
            if (run.getType() == 4) {
                if (nodeSetCopy.getIndex() == (int) run.getNumberValue()) {
                    bVal = true;
                }
            } else {
                bVal = run.getBooleanValue();
            }
            if (bVal) {
                size++;
            }
        }
        return size;
    }

    /**
     * The copy shares the predicate and gets its own copy of the base set.
     */
    public NodeSet copy() {
        return new UnknownPredicateNodeSet(predicate, nodeSet.copy());
    }
}
