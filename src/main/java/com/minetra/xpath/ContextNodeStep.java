package com.minetra.xpath;

import com.minetra.dom.DomLocation;

/**
 * This class represents a step taking the context-node of the query context.
 */
public class ContextNodeStep extends NodeSet {

    public ContextNodeStep(){
    }
    /**
     * Returns the first DomLocation and resets the NodeSet.
     */
    @Override
    public DomLocation firstNode() {
        return restart();
    }
    
    /**
     * Resets the nodeSet to start at the position of the first node in the collection of nodes.
     */
    @Override
    public DomLocation restart() {
        index = 0;
        // The node is taken from evalContext, not from the contextNode field.
        currentNode = (DomLocation) queryContext.getContextNode();
        if (currentNode != null){
            // The set holds at most one node: index is 1 when the context node exists and 0 when
            // there is none.
            index++;
        }
        return currentNode;
    }
    
    /**
     * Returns the next DomLocation in the nodeSet or null if there are no more nodes.
     */
    @Override
    public DomLocation nextNode() {
        currentNode = null;
        return currentNode;
    }
    
    /**
     * Returns the size of the nodeSet and resets the nodeSet.
     */
    @Override
    public int getSize() {
        // The size is recomputed on every call, without the -1 cache check, so it follows the
        // current evaluation context.
        size = 0;
        if (queryContext.getContextNode() != null){
            size = 1;
        }
        return size;
    }

    /**
     * Returns a copy of this predicate.
     */
    @Override
    public NodeSet copy() {
        return new ContextNodeStep();
    }
}
