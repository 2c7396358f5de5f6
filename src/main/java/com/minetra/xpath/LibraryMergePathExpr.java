package com.minetra.xpath;

import com.minetra.dom.DomLocation;

/**
 * Provides a {@link NodeSet} that accesses a series of nodes that satisfy a dependent numeric
 * expression.
 * 
 * (The counterpart of DependentNumberPredicateNodeSet for the sets evaluated with a
 * QueryContext; PredicatedExpression creates it.)
 */
public class LibraryMergePathExpr extends NodeSet {

    private XPathExpressionBase predicate;
    private NodeSet nodeSet;

    /**
     * Construct a nodeset given a nodeset and a predicate.
     * 
     * @param e
     *            predicate to use
     * @param nset
     *            nodeset to filter
     */
    public LibraryMergePathExpr(XPathExpressionBase e, NodeSet nset) {
        predicate = e;
        // A numeric predicate selects by position, which needs document order, so unordered input
        // is wrapped in a CachedNodeSet.
        if (!nset.isOrdered()) {
            nodeSet = new CachedNodeSet(nset);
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
        // The wrapped set is always ordered, so the first match is also the minimum.
        return restart();
    }

    /**
     * Returns the node that comes first in the document order.
     * 
     * @return first node in the nodeset or null
     */
    @Override
    public DomLocation restart() {
        index = 0;
        nodeSet.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);
        currentNode = nodeSet.restart();

        XPathObject res;
        // A node is kept only when the predicate's number equals the node's index in the wrapped
        // set. The predicate is evaluated with that node, index and set as its context.
        while (currentNode != null) {

            // evaluate the predicate with the filtered nodeset as context
            predicate.setContext(queryContext, currentNode, nodeSet.getIndex(), nodeSet, rootNode);
            res = predicate.evaluate();
            // The number is truncated by the int cast. For example, 2.7 selects the node at index
            // 2.
            if (nodeSet.getIndex() == (int) res.getNumberValue()) {
                index++;
                break;
            }

            currentNode = nodeSet.nextNode();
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
        currentNode = nodeSet.nextNode();
        XPathObject res;
        while (currentNode != null) {
            predicate.setContext(queryContext, currentNode, nodeSet.getIndex(), nodeSet, rootNode);
            res = predicate.evaluate();
            if (nodeSet.getIndex() == (int) res.getNumberValue()) {
                index++;
                break;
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
            // Counting runs on a copy so the iteration state of nodeSet, used by restart and
            // nextNode, is left untouched. The count is cached in size.
            NodeSet cNodeSet = nodeSet.copy();
            cNodeSet.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);

            size = 0;
            XPathObject res;
            for (DomLocation cNode = cNodeSet.restart(); cNode != null; cNode = cNodeSet.nextNode()) {
                predicate.setContext(queryContext, cNode, cNodeSet.getIndex(), cNodeSet, rootNode);
                res = predicate.evaluate();
                if (cNodeSet.getIndex() == (int) res.getNumberValue()) {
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
        return new LibraryMergePathExpr(predicate, nodeSet.copy());
    }

}
