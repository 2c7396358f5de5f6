/*
 * Filters one node set through another: each node of the outer set becomes the context node of the
 * predicate set, and the nodes the predicate yields are the results. restart walks the outer set
 * until one context gives the predicate a first node. nextNode drains the predicate and then moves
 * the outer set on, so restart must run first. The predicate's type decides whether the result
 * counts as ordered, and that picks how getSize counts.
 */
package com.minetra.xpath;

import com.minetra.dom.DomNodeComparator;
import com.minetra.dom.DomLocation;

/**
 * Class FilteredNodeSet provides an implementation of a node set based upon
 * filtering another one using a predicate.
 * 
 * 
 */
public class FilteredNodeSet extends NodeSet {

    /**
     * filterSet supplies the context nodes and predicate is re-contexted for each of them; both
     * hold iteration state, so copy copies each.
     */
    private NodeSet filterSet, predicate;

    /**
     * Constructor taking two NodeSetIterators, specifying the node set that
     * we're filtering and the predicate.
     * 
     * @param filterSet
     * @param predicate
     */
    public FilteredNodeSet(NodeSet filterSet, NodeSet predicate) {
        this.filterSet = filterSet;
        this.predicate = predicate;
        boolean justChildren = false;
        // justChildren stays false unless the predicate is a PathStep2 reporting isJustChildren or
        // one of the axis types listed below.
        if (predicate instanceof PathStep2) {
            final PathStep2 pathStep = (PathStep2) predicate;
            justChildren = pathStep.isJustChildren();
        } else if (predicate instanceof QualifiedNameAxis
                || predicate instanceof ChildAxis
                || predicate instanceof ElementImpl
                || predicate instanceof ChildStepAxis
                || predicate instanceof ChildMatchAxis
                || predicate instanceof ChildFilterAxis
                || predicate instanceof NamedAttributeAxis
                || predicate instanceof LocalNameAttributeAxis
                || predicate instanceof AttributeAxis
                || predicate instanceof EmptyAxis2
                || predicate instanceof AttributeTypeAxis
                || predicate instanceof AllAttributesAxis) {
            justChildren = true;
        }
        // ordered picks getSize's path: true counts by plain iteration, false counts through a
        // CachedNodeSet.
        ordered = filterSet.isOrdered() && justChildren;

    }

    /**
     * Runs the predicate once per outer node and keeps its first node whenever
     * compareOrder(oldNode, cNode) returns 1; returns null when the outer set is empty, and moves
     * filterSet's position.
     */
    @Override
    public DomLocation firstNode() {
        DomLocation cNode = null;
        DomLocation oldNode = null;
        filterSet.setContext(context, contextNode, contextPosition,
                contextNodeSet, rootNode);

        DomLocation currentFilterNode = filterSet.restart();

        while (currentFilterNode != null) {

            // Each predicate run sees the outer node as context node, the outer set's index as
            // position and the outer set as context node set.
            predicate.setContext(context, currentFilterNode,
                    filterSet.getIndex(), filterSet, rootNode);
            cNode = predicate.firstNode();
            if (DomNodeComparator.compareOrder(oldNode, cNode) == 1) {
                oldNode = cNode;
            }
            currentFilterNode = filterSet.nextNode();
        }
        return oldNode;
    }

    /**
     * Method restart
     * 
     * @return the first node in the nodeset
     */
    @Override
    public DomLocation restart() {
        // Example: outer nodes A and B, predicate empty for A and two nodes under B: A is skipped
        // without raising index, and the first node under B is returned with index 1.
        index = 0;
        filterSet.setContext(context, contextNode, contextPosition,
                contextNodeSet, rootNode);
        DomLocation currentFilterNode = filterSet.restart();

        while (currentFilterNode != null) {
            predicate.setContext(context, currentFilterNode,
                    filterSet.getIndex(), filterSet, rootNode);
            currentNode = predicate.restart();
            if (currentNode != null) {
                index++;
                return currentNode;
            }

            currentFilterNode = filterSet.nextNode();
        }

        currentNode = null;
        return currentNode;
    }

    /**
     * Method nextNode
     * 
     * @return the next node in the nodeset
     */
    @Override
    public DomLocation nextNode() {
        // Continuing the example, this returns B's second node (index 2); the next call finds the
        // predicate empty, gets null from the outer set and returns null.
        currentNode = predicate.nextNode();
        if (currentNode != null) {
            index++;
            return currentNode;
        } else {
            DomLocation currentFilterNode = filterSet.nextNode();
            while (currentFilterNode != null) {
                predicate.setContext(context, currentFilterNode, filterSet
                        .getIndex(), filterSet, rootNode);
                currentNode = predicate.restart();
                if (currentNode != null) {
                    index++;
                    return currentNode;
                }
                currentFilterNode = filterSet.nextNode();
            }
            currentNode = null;
            return currentNode;
        }
    }

    @Override
    public int getSize() {
        // A size of -1 means not yet counted; otherwise the stored count is returned.
        if (size != -1) {
            return size;
        }

        size = 0;
        // Counting runs on a copy with the same context, leaving this set's currentNode, index and
        // sub-set positions untouched.
        FilteredNodeSet mCopy = (FilteredNodeSet) copy();
        mCopy.setContext(context, contextNode, contextPosition, contextNodeSet,
                rootNode);

        if (!ordered) {
            CachedNodeSet orderedUniqueNodeSet = new CachedNodeSet(mCopy);
            orderedUniqueNodeSet.setContext(context, contextNode,
                    contextPosition, contextNodeSet, rootNode);
            size = orderedUniqueNodeSet.getSize();
        } else {
            DomLocation cNode = mCopy.restart();
            while (cNode != null) {
                size++;
                cNode = mCopy.nextNode();
            }
        }
        return size;
    }

    /**
     * Method copy.
     * 
     * @return a copy of this nodeset
     */
    @Override
    public NodeSet copy() {
        // The constructor recomputes ordered for the copy, which has no context until setContext
        // is called, as getSize does.
        return new FilteredNodeSet(filterSet.copy(), predicate.copy());
    }

}
