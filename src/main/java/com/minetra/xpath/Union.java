/*
 * Streams the nodes of several node-set expressions one set after another. getFirst resets the
 * list iterator and takes the first non-empty set; getNext drains the current set and then moves
 * to the next expression. Duplicates across sets are passed through as they come and the set is
 * marked unordered, so getSize counts through an OrderedUniqueNodeSet over a fresh copy.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.DomNodeComparator;

/**
 * XPath Union class Union.
 *
 */
public class Union extends NodeSet {
    private SList unionList;
    /**
     * Iteration state: the position in the expression list and the node set currently being
     * drained.
     */
    private transient SListIterator unionListIterator;
    private transient NodeSet currentNodeSet;

    public Union(SList aList) {
        unionList = aList;
        ordered = false;
    }

    /**
     * Evaluates one expression in this union's context and returns its node set.
     */
    protected NodeSet getNodeSet(XPathEvaluator anExpr) {
        anExpr.setContextNode(context, contextNode, contextPosition, contextNodeSet,
                              absoluteRoot);
        XPathResult runValue = anExpr.go();
        return(runValue.getNodeSetValue());
    }

    /**
     * Asks each set for its minimum and keeps a candidate when compareOrder of the current minimum
     * against it returns 1; the minimum starts as null.
     */
    public DomLocation getMin() {
        DomLocation minNode = null;
        DomLocation nodePointer;
        SListIterator i;
        for (i = unionList.begin(); i.hasMoreElements(); ) {
            NodeSet nodeSet = getNodeSet((XPathEvaluator)i.nextElement());
            nodePointer = nodeSet.getMin();
            if (DomNodeComparator.compareOrder(minNode, nodePointer) == 1) {
                minNode = nodePointer;
            }
        }
        return(minNode);
    }

    /**
     * Evaluates the remaining expressions in turn and returns the first node of the first one that
     * is not empty; expressions with empty sets are skipped, and null comes back once the list is
     * exhausted.
     */
    protected DomLocation getNextFromNodeSets(SListIterator anUnionListIterator) {
        while (anUnionListIterator.hasMoreElements()) {
            XPathEvaluator currentExpr = (XPathEvaluator) anUnionListIterator.nextElement();
            currentExpr.setContextNode(context, contextNode, contextPosition, contextNodeSet,
                                  absoluteRoot);
            XPathResult runResult = currentExpr.go();
            currentNodeSet = runResult.getNodeSetValue();
            currentNode = currentNodeSet.getFirst();
            if (currentNode != null) {
                currentIndex++;
                return (currentNode);
            }
        }
        currentNode = null;
        return currentNode;
    }

    public DomLocation getFirst() {
        //initialise
        currentNodeSet = null;
        currentIndex = 0;
        unionListIterator = unionList.begin();
        return getNextFromNodeSets(unionListIterator);
    }

    /**
     * getFirst must have run before this, since currentNodeSet is read straight away.
     */
    public DomLocation getNext() {
        //where in the currentnodeset are we
        currentNode = currentNodeSet.getNext();
        if (currentNode != null) {
            currentIndex++;
            return currentNode; //we are still in the same currentNodeSet
        }
        //start with next node sets
        return getNextFromNodeSets(unionListIterator);
    }

    /**
     * The count is cached in size and computed on a copy, so this instance's iteration is not
     * disturbed.
     */
    public int getSize() {
        if (size == -1) {
            Union mCopy = (Union) copy();
            mCopy.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
            OrderedUniqueNodeSet orderedUniqueNodeSet = new OrderedUniqueNodeSet(mCopy);
            orderedUniqueNodeSet.setContextNode(context, contextNode, contextPosition, contextNodeSet,
                                                absoluteRoot);
            size = orderedUniqueNodeSet.getSize();
        }
        return size;
    }

    public NodeSet copy() {
        return new Union(unionList);
    }
}
