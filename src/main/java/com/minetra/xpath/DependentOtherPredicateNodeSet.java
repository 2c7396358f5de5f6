package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.DomNodeComparator;

/**
 * Provides a {@link NodeSet} that accesses a series of nodes that satisfy a dependent boolean
 * expression. Also this class assumes that if the predicate evaluates to true, the result is
 * ordered (if necessary).
 * 
 */
public class DependentOtherPredicateNodeSet extends NodeSet {

    private XPathEvaluator predicate;
    private NodeSet nodeSet;
    private boolean positionAsked;

    /**
     * Constructs a node set given the predicate to use and the nodeset to filter.
     * 
     * @param e
     *            expression to use to test the nodeset with
     * @param nset
     *            nodeset to filter based on the predicate
     * @param positionRequired
     *            whether or not the position predicate is used
     */
    public DependentOtherPredicateNodeSet(XPathEvaluator e, NodeSet nset, boolean positionRequired) {

        predicate = e;
        ordered = nset.isOrdered();
        positionAsked = positionRequired;

        // Positional predicates need document order, so unordered input is wrapped in an
        // OrderedUniqueNodeSet and this set is marked ordered.
        if (positionRequired && !ordered) {
            nodeSet = new OrderedUniqueNodeSet(nset);
            ordered = true;
        } else {
            nodeSet = nset;
        }

    }

    /**
     * Retrieve the node that comes first in the document order.
     * 
     * @return first node in the nodeset or null
     */
    @Override
    public DomLocation getMin() {
        // When ordered, the first node satisfying the predicate is also the minimum.
        if (ordered) {
            return getFirst();
        } else {
            // When unordered, the whole input is scanned and lastMin records the earliest node
            // found so far that satisfies the predicate.
            DomLocation lastMin = null;
            DomLocation currentNode;

            nodeSet.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);

            currentNode = nodeSet.getFirst();
            while (currentNode != null) {

                // A node is tested only when compareOrder(lastMin, currentNode) is not -1. A
                // tested node that satisfies the predicate becomes the new lastMin.
                if (DomNodeComparator.compareOrder(lastMin, currentNode) != -1) {
                    predicate.setContextNode(context, currentNode, nodeSet.getIndex(), nodeSet, absoluteRoot);
                    XPathResult res = predicate.go();
                    if (res.getBooleanValue()) {

                        lastMin = currentNode;
                    }
                }

                currentNode = nodeSet.getNext();

            }
            return lastMin;
        }
    }

    /**
     * Returns the node that comes first in the document order.
     * 
     * @return first node in the nodeset or null
     */
    @Override
    public DomLocation getFirst() {
        XPathResult res;
        // currentIndex counts only returned nodes, while the predicate sees the node's index in
        // the input. For example, if the predicate is true at inputs 2 and 4, the predicate sees 2
        // and 4 but currentIndex becomes 1 and then 2.
        currentIndex = 0;
        nodeSet.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);

        currentNode = nodeSet.getFirst();
        while (currentNode != null) {
            predicate.setContextNode(context, currentNode, nodeSet.getIndex(), nodeSet, absoluteRoot);
            res = predicate.go();
            if (res.getBooleanValue()) {
                currentIndex++;
                return currentNode;
            }
            currentNode = nodeSet.getNext();
        }
        // no node satisfied the predicate
        return currentNode;

    }

    /**
     * Returns the next node if available, null if not.
     * 
     * @return next node in nodeset or null
     */
    @Override
    public DomLocation getNext() {
        XPathResult res;
        // Resumes the input iteration from its current place, so getFirst must have run first.
        currentNode = nodeSet.getNext();
        while (currentNode != null) {
            predicate.setContextNode(context, currentNode, nodeSet.getIndex(), nodeSet, absoluteRoot);
            res = predicate.go();
            if (res.getBooleanValue()) {
                currentIndex++;
                return currentNode;
            }
            currentNode = nodeSet.getNext();
        }
        return currentNode;
    }

    /**
     * Returns the size of the node set.
     * 
     * @return nummer of nodes in the nodeset
     */
    @Override
    public int getSize() {
        if (size != -1) {
            return size;
        } else {
            XPathResult res;

            // Counting runs on a copy, so the live iteration over nodeSet is not disturbed. The
            // copy is ordered first if needed.
            NodeSet cNodeSet = nodeSet.copy();
            cNodeSet.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
            if (!cNodeSet.isOrdered()) {
                cNodeSet = new OrderedUniqueNodeSet(cNodeSet);
                // The new wrapper needs its own context before it can be iterated.
                cNodeSet.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
            }

            size = 0;

            for (DomLocation cNode = cNodeSet.getFirst(); cNode != null; cNode = cNodeSet.getNext()) {
                predicate.setContextNode(context, cNode, cNodeSet.getIndex(), cNodeSet, absoluteRoot);
                res = predicate.go();
                if (res.getBooleanValue()) {
                    size++;
                }
            }
            return size;

        }
    }

    /**
     * Returns a new instance that is a copy of this nodeset.
     * 
     * @return identical nodeset
     */
    @Override
    public NodeSet copy() {
        // The copy shares the predicate instance; only the wrapped node set is copied.
        return new DependentOtherPredicateNodeSet(predicate, nodeSet.copy(), positionAsked);
    }

}
