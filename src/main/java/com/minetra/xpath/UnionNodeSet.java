/*
 * Serves the locations of several expressions as one set, evaluating each expression only when
 * iteration reaches it. restart starts an SListIterator over the expressions, and nextNode drains
 * the current member set before moving on, skipping empty members. The iterator and currentSet
 * carry over between calls, so restart must come first. Members are concatenated in list order,
 * with no sorting or duplicate removal during iteration. firstNode and getSize evaluate the
 * members again and leave the iteration state alone.
 */
package com.minetra.xpath;

import com.minetra.dom.DomNodeComparator;
import com.minetra.dom.DomLocation;

/**
 * union of NodeSet expressions
 */

public class UnionNodeSet extends NodeSet {

    private SList expressions;
    private transient SListIterator expressionIterator;
    private transient NodeSet currentSet;

    /**
     * Constructor for UnionNodeSet.
     */
    public UnionNodeSet(SList aList) {
        super();
        expressions = aList;
        ordered = false;
    }

    /**
     * Evaluates one member in this set's context and converts the result to a node set.
     */
    protected NodeSet evaluateToNodeSet(XPathExpressionBase evaluator) {
        evaluator.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);
        return evaluator.evaluate().toNodeSet();
    }

    @Override
    public DomLocation firstNode() {
        DomLocation minNode = null;
        DomLocation nodePointer;
        NodeSet nodeSet;

        // the first node in document order over the first nodes of all expressions
        SListIterator iterator = expressions.begin();
        while (iterator.hasMoreElements()) {
            nodeSet = evaluateToNodeSet((XPathExpressionBase) iterator.nextElement());
            nodePointer = nodeSet.firstNode();
            // nodePointer is kept when compareOrder of the current minimum against it returns 1;
            // the first comparison is against null, and each member's own firstNode supplies its
            // candidate.
            if (DomNodeComparator.compareOrder(minNode, nodePointer) == 1)
                minNode = nodePointer;
        }
        return minNode;

    }

    /**
     * Advances the iterator to the next member whose set is not empty, makes that set currentSet
     * and returns its first node; if every remaining member is empty, null is returned.
     */
    protected DomLocation nextNode(SListIterator iterator) {
        XPathExpressionBase currentExpr;
        while (iterator.hasMoreElements()) {
            currentExpr = (XPathExpressionBase) iterator.nextElement();
            currentExpr.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);
            currentSet = currentExpr.evaluate().toNodeSet();
            currentNode = currentSet.restart();
            if (currentNode != null) {
                // index counts the nodes handed out across all members.
                index++;
                return currentNode;
            }
        }
        currentNode = null;
        return currentNode;
    }

    @Override
    public DomLocation restart() {

        // Clearing currentSet drops any member left over from an earlier pass.
        currentSet = null;
        index = 0;
        expressionIterator = expressions.begin();

        return nextNode(expressionIterator);

    }

    @Override
    public DomLocation nextNode() {

        // currentSet stays null until restart runs, so nextNode called first throws a
        // NullPointerException.
        currentNode = currentSet.nextNode();
        if (currentNode != null) {
            index++;
            return currentNode;
        } else
            return nextNode(expressionIterator);

    }

    @Override
    public int getSize() {

        if (size == -1) {
            // Counting runs through a CachedNodeSet over a fresh copy, so this set's iterator and
            // currentSet are not moved; the result is cached in size.
            UnionNodeSet mCopy = (UnionNodeSet) copy();
            mCopy.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);
            CachedNodeSet orderedUniqueNodeSet = new CachedNodeSet(mCopy);
            orderedUniqueNodeSet.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);
            size = orderedUniqueNodeSet.getSize();
        }
        return size;
    }

    @Override
    public NodeSet copy() {
        // The copy shares the expression list and starts with no context.
        return new UnionNodeSet(expressions);
    }

}
