package com.minetra.xpath;

import com.minetra.dom.DomNodeComparator;
import com.minetra.dom.DomLocation;
import com.minetra.xDB_10_5_11.QueryContext;

/**
 * This class is used to cache a nodeSet's evaluation
 */
public class CachedNodeSet extends NodeSet {

    /**
     * Transient, so it is not serialized with the cached result.
     */
    private transient NodeSet nodeSet;
    private boolean evaluated;
    private SortedUniqueDoubleList evaluatedNodeSet;

    /**
     * Constructor.
     */
    public CachedNodeSet(NodeSet set) {
        nodeSet = set;
        evaluated = false;
    }
    
    /**
     * Sets the current context by setting the follwing: the current implementation of
     * the QueryContext interface; the current context node; the index of the current context
     * node's position; the current context node set; the location of the root node.
     **/
    @Override
    public void setContext(QueryContext context, DomLocation aNode, int position, NodeSet aNodeSet, DomLocation aRoot) {
        super.setContext(context, aNode, position, aNodeSet, aRoot);
        nodeSet.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
        // A new context invalidates the cached result, so the inner set has to be evaluated again
        // for that context.
        evaluated = false;
    }

    /**
     * Returns the first DomLocation and resets the NodeSet.
     */
    @Override
    public DomLocation firstNode() {
        DomLocation oldNode = null;
        DomLocation cNode = nodeSet.restart();
        while (cNode != null) {
            if (DomNodeComparator.compareOrder(oldNode, cNode) != -1) {
                oldNode = cNode;
            }
            cNode = nodeSet.nextNode();
        }
        return oldNode;
    }
    
    /**
     * Resets the nodeSet to start at the position of the first node in the collection of nodes.
     */
    @Override
    public DomLocation restart() {
        if (!evaluated){
            evaluate();
        }
        // restart evaluates first when needed. nextNode and getIndex only read the result that
        // restart or getSize has built.
        return evaluatedNodeSet.restart();
    }
    
    /**
     * Returns the next DomLocation in the nodeSet or null if there are no more nodes.
     */
    @Override
    public DomLocation nextNode() {
       // evaluatedNodeSet is only set by evaluate, so restart or getSize must run first in each
       // context.
       return evaluatedNodeSet.nextNode();
    }
    
    /**
     * Returns the index of the current position of the nodeSet.
     * 
     * The first node has the index 1, the nodeSet is "value based", 
     * so as soon as you move away from the position, the index no longer holds!
     */
    @Override
    public int getIndex() {
        return evaluatedNodeSet.getIndex();
    }
    
    /**
     * Returns the size of the nodeSet and resets the nodeSet.
     */
    @Override
    public int getSize() {
        if (!evaluated){
            evaluate();
        }
        return evaluatedNodeSet.getSize();
    }
    
    public void evaluate(){
        if (!evaluated){
            // The nodes of the wrapped set are collected into a NodeListSet, which restart,
            // nextNode, getIndex and getSize then read.
            evaluatedNodeSet = SortedUniqueDoubleList.create(nodeSet);
        }
    }

    /**
     * Returns a copy of this predicate.
     */
    @Override
    public NodeSet copy() {
        // The copy wraps a copy of the inner set and starts unevaluated, so it shares no cached
        // list.
        return new CachedNodeSet(nodeSet.copy());
    }
}
