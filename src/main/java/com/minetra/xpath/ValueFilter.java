/*
 * Evaluates its predicate once per restart, firstNode or getSize and keeps the boolean in
 * constant. When it is false the set is empty; when it is true every node of the wrapped set
 * passes through unchanged. index and currentNode follow only the nodes returned here. The
 * constructor decides once whether the input needs a CachedNodeSet, based on positionRequired and
 * the input's order.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

/**
 * Provides a {@link NodeSet} that accesses a series of nodes that satisfy a constant boolean
 * expression. Depending on the context of the nodeset this expression evaluates to true or false,
 * hence if it evaluates to true, return the nodes, if not return an empty nodeset. Also this class
 * assumes that if the predicate evaluates to true, the result is ordered (if necessary).
 * 
 * (The counterpart of ConstantOtherPredicateNodeSet for the sets evaluated with a
 * QueryContext; PredicatedExpression creates it.)
 */
public class ValueFilter extends NodeSet {

    /**
     * Evaluated with this set's own context, never per node.
     */
    private XPathExpressionBase predicate;
    /**
     * The input set, or a CachedNodeSet around it when positions are needed on unordered input.
     */
    private NodeSet nodeSet;
    /**
     * false on construction, so nextNode called before restart, getSize or the unordered firstNode
     * returns null.
     */
    private boolean constant;
    /**
     * Kept so that copy can rebuild the filter with the same wrapping decision.
     */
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
    public ValueFilter(XPathExpressionBase e, NodeSet nset, boolean positionRequired) {

        predicate = e;
        // The inherited ordered flag starts as the input's; it changes only when the input is
        // wrapped below.
        ordered = nset.isOrdered();
        positionAsked = positionRequired;

        // Positional predicates need document order, so unordered input is wrapped in an
        // CachedNodeSet and this set is marked ordered. Otherwise the input is used as it
        // is.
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
        // When ordered, the first node iterated is also the minimum, so restart serves here and
        // also resets the iteration.
        if (ordered) {
            return restart();
        } else {
            // The predicate does not depend on any node. One evaluation against this set's own
            // context decides whether every node is kept or none is.
            predicate.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);
            XPathObject res = predicate.evaluate();
            constant = res.getBooleanValue();

            if (!constant) {
                return null;
            }

            nodeSet.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);
            // Returns the wrapped set's first node directly, leaving this set's index and
            // currentNode as they were.
            return nodeSet.firstNode();
        }
    }

    /**
     * Returns the node that comes first in the document order.
     * 
     * @return first node in the nodeset or null
     */
    @Override
    public DomLocation restart() {
        predicate.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);
        XPathObject res = predicate.evaluate();
        // The outcome is kept in constant because nextNode reads it. nextNode therefore only gives
        // meaningful results after restart.
        constant = res.getBooleanValue();
        // The index restarts at 0 and counts only nodes actually returned.
        index = 0;

        if (!constant) {
            currentNode = null;
            return currentNode;
        }

        nodeSet.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);
        // With a true predicate the wrapped set runs from its start, under this set's context.
        currentNode = nodeSet.restart();
        if (currentNode != null) {
            index++;
        }
        return currentNode;
    }

    /**
     * Returns the next node if available, null if not.
     * 
     * @return next node in nodeset or null
     */
    @Override
    public DomLocation nextNode() {
        // constant holds the outcome of the last restart, getMin or getSize call. When it is
        // false the set stays empty.
        if (!constant) {
            currentNode = null;
            return null;

        }

        currentNode = nodeSet.nextNode();
        if (currentNode != null) {
            index++;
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

            predicate.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);
            XPathObject res = predicate.evaluate();
            constant = res.getBooleanValue();
            if (!constant) {
                size = 0;
            } else {
                nodeSet.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);
                // A true predicate keeps every node, so the size is the wrapped set's size.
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
        return new ValueFilter(predicate, nodeSet.copy(), positionAsked);
    }

}
