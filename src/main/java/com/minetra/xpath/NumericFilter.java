/*
 * Filters a source node set through a predicate, working lazily: restart and nextNode step the
 * source forward until the predicate accepts a node. An unordered source is wrapped in a
 * CachedNodeSet at construction, so node positions handed to the predicate are stable. A numeric
 * predicate result (type code 4) keeps only the node whose source position equals the truncated
 * number; any other result is judged by its boolean value. getSize counts matches on a separate
 * copy and caches the count in size.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

public class NumericFilter extends NodeSet {
    private NodeSet nodeSet;
    private final XPathExpressionBase predicate;

    public NumericFilter(XPathExpressionBase filter, NodeSet source) {
        predicate = filter;
        // Wrapping happens once here, so restart and nextNode always iterate an ordered set.
        if (source.isOrdered() == false) {
            nodeSet = new CachedNodeSet(source);
        } else
            nodeSet = source;
    }

    @Override
    public DomLocation firstNode() {
        return restart();
    }

    @Override
    public DomLocation restart() {
        index = 0;
        // The filter's own context is pushed down before restarting, because nextNode never sets
        // it and relies on this call having done so.
        nodeSet.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);
        currentNode = nodeSet.restart();
        while (currentNode != null) {
            // The predicate sees the current node, its position in the source, and the source as
            // its context set, so positional tests refer to the unfiltered set.
            predicate.setContext(queryContext, currentNode, nodeSet.getIndex(), nodeSet, rootNode);
            XPathObject xo = predicate.evaluate();

            // a numeric predicate selects the node at that position
            boolean bVal = false;
            if (xo.getType() == 4) {
                // For example, [2] evaluates to 2.0 and keeps only the node at source position 2;
                // a value of 2.7 is cast to 2 and selects the same node.
                if (nodeSet.getIndex() == (int) xo.getNumberValue())
                    bVal = true;
            } else {
                bVal = xo.getBooleanValue();
            }

            if (bVal)
                break;
            currentNode = nodeSet.nextNode();
        }

        if (currentNode != null) {
            // index counts accepted nodes, so it is a position within the filtered result, not
            // within the source.
            index++;
        }

        return currentNode;

    }

    @Override
    public DomLocation nextNode() {
        // Continues from where restart or the previous nextNode stopped; calling it before restart
        // leaves the source without this filter's context.
        currentNode = nodeSet.nextNode();
        while (currentNode != null) {
            predicate.setContext(queryContext, currentNode, nodeSet.getIndex(), nodeSet, rootNode);
            XPathObject xo = predicate.evaluate();

            boolean bVal = false;
            if (xo.getType() == 4) {
                if (nodeSet.getIndex() == (int) xo.getNumberValue())
                    bVal = true;
            } else {
                bVal = xo.getBooleanValue();
            }

            if (bVal)
                break;
            currentNode = nodeSet.nextNode();
        }

        if (currentNode != null) {
            index++;
        }

        return currentNode;
    }

    @Override
    public int getSize() {
        // A value other than -1 means the count was already taken and is returned without
        // evaluating the predicate again.
        if (size != -1)
            return size;

        // Counting works on a copy so the live iteration position of nodeSet is left untouched.
        NodeSet aNodeSet = nodeSet.copy();

        aNodeSet.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);

        // The copy is re-wrapped if it reports itself unordered, and the wrapper then gets the
        // context too.
        if (!aNodeSet.isOrdered()) {
            aNodeSet = new CachedNodeSet(aNodeSet);
            aNodeSet.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);
        }

        size = 0;
        DomLocation cNode = aNodeSet.restart();
        while (cNode != null) {
            predicate.setContext(queryContext, cNode, aNodeSet.getIndex(), aNodeSet, rootNode);
            XPathObject xo = predicate.evaluate();

            boolean bVal = false;
            if (xo.getType() == 4) {
                if (aNodeSet.getIndex() == (int) xo.getNumberValue())
                    bVal = true;
            } else {
                bVal = xo.getBooleanValue();
            }

            if (bVal)
                size++;
            cNode = aNodeSet.nextNode();
        }

        return size;
    }

    @Override
    public NodeSet copy() {
        // The constructor checks ordering again on the copied source.
        return new NumericFilter(predicate, nodeSet.copy());
    }
}
