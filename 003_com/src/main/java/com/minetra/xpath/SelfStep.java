package com.minetra.xpath;

import com.minetra.dom.DomNodeLocation;

/**
 * This class represents a step taking the parent of the context-node,
 * whatever its type.
 */
public class SelfStep extends NodeSet {

    public SelfStep(){
    }
    /**
     * Returns the first DomNodeLocation and resets the NodeSet.
     */
    @Override
    public DomNodeLocation firstNode() {
        return restart();
    }
    
    /**
     * Resets the nodeSet to start at the position of the first node in the collection of nodes.
     */
    @Override
    public DomNodeLocation restart() {
        index = 0;
        // 301 and 302 nodes go through their owner, and other nodes take their parent within
        // rootNode.
        if (contextNode.getNodeType() == 301) {
            currentNode = contextNode.getOwnerNode();
        } else if (contextNode.getNodeType() == 302) {
            currentNode = contextNode.getOwnerItem().getOwnerNode();
        } else {
            currentNode = contextNode.getParentWithin(rootNode);
        }
        if (currentNode == null){
            return currentNode;
        }
        // Any node type is accepted, so the only empty case is a null candidate.
        index++;
        return currentNode;
    }
    
    /**
     * Returns the next DomNodeLocation in the nodeSet or null if there are no more nodes.
     */
    @Override
    public DomNodeLocation nextNode() {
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
        DomNodeLocation cNode;
        if (contextNode.getNodeType() == 301) {
            cNode = contextNode.getOwnerNode();
        } else if (contextNode.getNodeType() == 302) {
            cNode = contextNode.getOwnerItem().getOwnerNode();
        } else {
            cNode = contextNode.getParentWithin(rootNode);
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
