package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.DomNodeComparator;

/**
 * Provides a {@link NodeSet} that accesses a series of nodes that satisfy a dependent boolean
 * expression. Also this class assumes that if the predicate evaluates to true, the result is
 * ordered (if necessary).
 * 
 * (The counterpart of DependentOtherPredicateNodeSet for the sets evaluated with a
 * QueryContext; PredicatedExpression creates it.)
 */
public class LatchManager extends NodeSet {

    private XPathExpressionBase predicate;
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
    public LatchManager(XPathExpressionBase e, NodeSet nset, boolean positionRequired) {

        predicate = e;
        ordered = nset.isOrdered();
        positionAsked = positionRequired;

        // Positional predicates need document order, so unordered input is wrapped in an
        // CachedNodeSet and this set is marked ordered.
        if (positionRequired && !ordered) {
            nodeSet = new CachedNodeSet(nset);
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
    public DomLocation firstNode() {
        // When ordered, the first node satisfying the predicate is also the minimum.
        if (ordered) {
            return restart();
        } else {
            // When unordered, the whole input is scanned and lastMin records the earliest node
            // found so far that satisfies the predicate.
            DomLocation lastMin = null;
            DomLocation currentNode;

            nodeSet.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);

            currentNode = nodeSet.restart();
            while (currentNode != null) {

                // A node is tested only when compareOrder(lastMin, currentNode) is not -1. A
                // tested node that satisfies the predicate becomes the new lastMin.
                if (DomNodeComparator.compareOrder(lastMin, currentNode) != -1) {
                    predicate.setContext(queryContext, currentNode, nodeSet.getIndex(), nodeSet, rootNode);
                    XPathObject res = predicate.evaluate();
                    if (res.getBooleanValue()) {

                        lastMin = currentNode;
                    }
                }

                currentNode = nodeSet.nextNode();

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
    public DomLocation restart() {
        XPathObject res;
        // index counts only returned nodes, while the predicate sees the node's index in
        // the input. For example, if the predicate is true at inputs 2 and 4, the predicate sees 2
        // and 4 but index becomes 1 and then 2.
        index = 0;
        nodeSet.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);

        currentNode = nodeSet.restart();
        while (currentNode != null) {
            predicate.setContext(queryContext, currentNode, nodeSet.getIndex(), nodeSet, rootNode);
            res = predicate.evaluate();
            if (res.getBooleanValue()) {
                index++;
                return currentNode;
            }
            currentNode = nodeSet.nextNode();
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
    public DomLocation nextNode() {
        XPathObject res;
        // Resumes the input iteration from its current place, so restart must have run first.
        currentNode = nodeSet.nextNode();
        while (currentNode != null) {
            predicate.setContext(queryContext, currentNode, nodeSet.getIndex(), nodeSet, rootNode);
            res = predicate.evaluate();
            if (res.getBooleanValue()) {
                index++;
                return currentNode;
            }
            currentNode = nodeSet.nextNode();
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
            XPathObject res;

            // Counting runs on a copy, so the live iteration over nodeSet is not disturbed. The
            // copy is ordered first if needed.
            NodeSet cNodeSet = nodeSet.copy();
            cNodeSet.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);
            if (!cNodeSet.isOrdered()) {
                cNodeSet = new CachedNodeSet(cNodeSet);
                // The new wrapper needs its own context before it can be iterated.
                cNodeSet.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);
            }

            size = 0;

            for (DomLocation cNode = cNodeSet.restart(); cNode != null; cNode = cNodeSet.nextNode()) {
                predicate.setContext(queryContext, cNode, cNodeSet.getIndex(), cNodeSet, rootNode);
                res = predicate.evaluate();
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
        return new LatchManager(predicate, nodeSet.copy(), positionAsked);
    }

}
