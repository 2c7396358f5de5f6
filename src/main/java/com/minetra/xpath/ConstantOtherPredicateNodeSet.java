package com.minetra.xpath;

import com.minetra.dom.DomLocation;

/**
 * Provides a {@link NodeSet} that accesses a series of nodes that satisfy a constant boolean
 * expression. Depending on the context of the nodeset this expression evaluates to true or false,
 * hence if it evaluates to true, return the nodes, if not return an empty nodeset. Also this class
 * assumes that if the predicate evaluates to true, the result is ordered (if necessary).
 * 
 */
public class ConstantOtherPredicateNodeSet extends NodeSet {

    private XPathEvaluator predicate;
    private NodeSet nodeSet;
    private boolean constant;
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
    public ConstantOtherPredicateNodeSet(XPathEvaluator e, NodeSet nset, boolean positionRequired) {

        predicate = e;
        ordered = nset.isOrdered();
        positionAsked = positionRequired;

        // Positional predicates need document order, so unordered input is wrapped in an
        // OrderedUniqueNodeSet and this set is marked ordered. Otherwise the input is used as it
        // is.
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
        // When ordered, the first node iterated is also the minimum, so getFirst serves here and
        // also resets the iteration.
        if (ordered) {
            return getFirst();
        } else {
            // The predicate does not depend on any node. One evaluation against this set's own
            // context decides whether every node is kept or none is.
            predicate.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
            XPathResult res = predicate.go();
            constant = res.getBooleanValue();

            if (!constant) {
                return null;
            }

            nodeSet.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
            return nodeSet.getMin();
        }
    }

    /**
     * Returns the node that comes first in the document order.
     * 
     * @return first node in the nodeset or null
     */
    @Override
    public DomLocation getFirst() {
        predicate.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
        XPathResult res = predicate.go();
        // The outcome is kept in constant because getNext reads it. getNext therefore only gives
        // meaningful results after getFirst.
        constant = res.getBooleanValue();
        // The index restarts at 0 and counts only nodes actually returned.
        currentIndex = 0;

        if (!constant) {
            currentNode = null;
            return currentNode;
        }

        nodeSet.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
        currentNode = nodeSet.getFirst();
        if (currentNode != null) {
            currentIndex++;
        }
        return currentNode;
    }

    /**
     * Returns the next node if available, null if not.
     * 
     * @return next node in nodeset or null
     */
    @Override
    public DomLocation getNext() {
        // constant holds the outcome of the last getFirst, getMin or getSize call. When it is
        // false the set stays empty.
        if (!constant) {
            currentNode = null;
            return null;

        }

        currentNode = nodeSet.getNext();
        if (currentNode != null) {
            currentIndex++;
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
        // A size of -1 means not yet computed. The result is cached, including 0 when the
        // predicate is false.
        if (size != -1) {
            return size;
        } else {

            predicate.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
            XPathResult res = predicate.go();
            constant = res.getBooleanValue();
            if (!constant) {
                size = 0;
            } else {
                nodeSet.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
                size = nodeSet.getSize();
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
        return new ConstantOtherPredicateNodeSet(predicate, nodeSet.copy(), positionAsked);
    }

}
