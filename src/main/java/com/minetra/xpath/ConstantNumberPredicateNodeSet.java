/*
 * Applies a numeric predicate to a node set: the predicate is evaluated to a number and truncated
 * to int, and the one node whose index in the ordered set equals it is returned. Unordered input
 * is first wrapped in an OrderedUniqueNodeSet so indices follow that set's order. getNext always
 * returns null, since at most one node can match.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

public class ConstantNumberPredicateNodeSet extends NodeSet {
    private XPathEvaluator predicate;

    private NodeSet nodeSet;

    public ConstantNumberPredicateNodeSet(XPathEvaluator pred, NodeSet nodes) {
        predicate = pred;
        if (!nodes.isOrdered()) {
            nodeSet = new OrderedUniqueNodeSet(nodes);
        }
        else {
            nodeSet = nodes;
        }
    }

    public DomLocation getMin() {
        return getFirst();
    }

    public DomLocation getFirst() {
        predicate.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);

        XPathResult result = predicate.go();

        // The cast truncates, so 2.7 selects the node at index 2, compared against
        // nodeSet.getIndex after each step.
        int constant = (int) result.getNumberValue();
        currentIndex = 0;
        nodeSet.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);

        currentNode = nodeSet.getFirst();
        while (currentNode != null) {
            if (nodeSet.getIndex() == constant) {
                currentIndex++;
                return currentNode;
            }
            currentNode = nodeSet.getNext();
        }

        return currentNode;
    }

    public DomLocation getNext() {
        currentNode = null;
        return null;
    }

    public int getSize() {

        if (size != -1) {
            return size;
        }

        predicate.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);

        XPathResult result = predicate.go();

        int constant = (int) result.getNumberValue();

        // A copy is iterated so that counting does not move the position of nodeSet that getFirst
        // uses.
        NodeSet nodeSetCopy = nodeSet.copy();
        nodeSetCopy.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);

        size = 0;

        DomLocation cNode = nodeSetCopy.getFirst();
        while (cNode != null) {
            if (nodeSetCopy.getIndex() == constant) {
                size = 1;
                return size;

            }
            cNode = nodeSetCopy.getNext();
        }

        return size;
    }

    public NodeSet copy() {
        return new ConstantNumberPredicateNodeSet(predicate, nodeSet.copy());
    }
}
