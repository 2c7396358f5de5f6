package com.minetra.xpath;

import com.minetra.dom.DomLocation;

/**
 * This class represents a step taking the parent of the context-node,
 * whatever its type.
 */
public class SelfStep extends NodeSet {

    public SelfStep(){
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
        // 301 and 302 nodes go through their owner, and other nodes take their parent within
        // rootNode.
        if (contextNode.getNodeType() == 301) {
            currentNode = contextNode.getContNode();
        } else if (contextNode.getNodeType() == 302) {
            currentNode = contextNode.getStart().getContNode();
        } else {
            currentNode = contextNode.oneUp(rootNode);
        }
        if (currentNode == null){
            return currentNode;
        }
        // Any node type is accepted, so the only empty case is a null candidate.
        index++;
        return currentNode;
    }
    
    /**
     * Returns the next DomLocation in the nodeSet or null if there are no more nodes.
     */
    @Override
    public DomLocation nextNode() {
        // This set holds at most one node, so there is never a next one.
        currentNode = null;
        return currentNode;
    }
    
    /**
     * Returns the size of the nodeSet and resets the nodeSet.
     */
    @Override
    public int getSize() {
        // A size other than -1 is returned as cached.
        if (size != -1) {
            return size;
        }
        size = 0;
        DomLocation cNode;
        if (contextNode.getNodeType() == 301) {
            cNode = contextNode.getContNode();
        } else if (contextNode.getNodeType() == 302) {
            cNode = contextNode.getStart().getContNode();
        } else {
            cNode = contextNode.oneUp(rootNode);
        }
        if (cNode == null){
            return size;
        }
        // Whenever a node exists above the context node, the size is 1.
        size = 1;
        return size;
    }

    /**
     * Returns a copy of this predicate.
     */
    @Override
    public NodeSet copy() {
        return new SelfStep();
    }
}
