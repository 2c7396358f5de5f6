package com.minetra.xpath;

import com.minetra.dom.DomNodeLocation;

/**
 * This class represents a step taking the parent of the context-node
 * if it is an element.
 */
public class ElementTypeStep extends NodeSet {

    public ElementTypeStep() {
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
        // The candidate is the owner of a 301 or 302 node, or otherwise the parent within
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
        // Type 1 is a DOM element. Any name and namespace are accepted.
        if (currentNode.getNodeType() == 1){
            index++;
            return currentNode;
        }
        currentNode = null;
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
        // The size is 1 only when the candidate is an element, and 0 otherwise.
        if (cNode.getNodeType() == 1){
            size = 1;
        }
        return size;
    }

    /**
     * Returns a copy of this predicate.
     */
    @Override
    public NodeSet copy() {
        return new ElementTypeStep();
    }
}
