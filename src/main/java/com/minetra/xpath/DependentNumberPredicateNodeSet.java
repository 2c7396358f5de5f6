package com.minetra.xpath;

import com.minetra.dom.DomLocation;

/**
 * Provides a {@link NodeSet} that accesses a series of nodes that satisfy a dependent numeric
 * expression.
 * 
 */
public class DependentNumberPredicateNodeSet extends NodeSet {

    private XPathEvaluator predicate;
    private NodeSet nodeSet;

    /**
     * Construct a nodeset given a nodeset and a predicate.
     * 
     * @param e
     *            predicate to use
     * @param nset
     *            nodeset to filter
     */
    public DependentNumberPredicateNodeSet(XPathEvaluator e, NodeSet nset) {
        predicate = e;
        // A numeric predicate selects by position, which needs document order, so unordered input
        // is wrapped in an OrderedUniqueNodeSet.
        if (!nset.isOrdered()) {
            nodeSet = new OrderedUniqueNodeSet(nset);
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
        // The wrapped set is always ordered, so the first match is also the minimum.
        return getFirst();
    }

    /**
     * Returns the node that comes first in the document order.
     * 
     * @return first node in the nodeset or null
     */
    @Override
    public DomLocation getFirst() {
        currentIndex = 0;
        nodeSet.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
        currentNode = nodeSet.getFirst();

        XPathResult res;
        // A node is kept only when the predicate's number equals the node's index in the wrapped
        // set. The predicate is evaluated with that node, index and set as its context.
        while (currentNode != null) {

            // evaluate the predicate with the filtered nodeset as context
            predicate.setContextNode(context, currentNode, nodeSet.getIndex(), nodeSet, absoluteRoot);
            res = predicate.go();
            // The number is truncated by the int cast. For example, 2.7 selects the node at index
            // 2.
            if (nodeSet.getIndex() == (int) res.getNumberValue()) {
                currentIndex++;
                break;
            }

            currentNode = nodeSet.getNext();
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
        currentNode = nodeSet.getNext();
        XPathResult res;
        while (currentNode != null) {
            predicate.setContextNode(context, currentNode, nodeSet.getIndex(), nodeSet, absoluteRoot);
            res = predicate.go();
            if (nodeSet.getIndex() == (int) res.getNumberValue()) {
                currentIndex++;
                break;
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
            // Counting runs on a copy so the iteration state of nodeSet, used by getFirst and
            // getNext, is left untouched. The count is cached in size.
            NodeSet cNodeSet = nodeSet.copy();
            cNodeSet.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);

            size = 0;
            XPathResult res;
            for (DomLocation cNode = cNodeSet.getFirst(); cNode != null; cNode = cNodeSet.getNext()) {
                predicate.setContextNode(context, cNode, cNodeSet.getIndex(), cNodeSet, absoluteRoot);
                res = predicate.go();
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
        return new DependentNumberPredicateNodeSet(predicate, nodeSet.copy());
    }

}
