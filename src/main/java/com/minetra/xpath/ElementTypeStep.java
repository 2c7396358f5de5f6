package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import org.w3c.dom.Node;

/**
 * This class represents a step taking the parent of the context-node
 * if it is an element.
 */
public class ElementTypeStep extends NodeSet {

    public ElementTypeStep() {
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
        // The candidate is the owner of a 301 or 302 node, or otherwise the parent within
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
        // Type 1 is a DOM element. Any name and namespace are accepted.
        if (currentNode.getNodeType() == Node.ELEMENT_NODE){
            index++;
            return currentNode;
        }
        currentNode = null;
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
        // The size is 1 only when the candidate is an element, and 0 otherwise.
        if (cNode.getNodeType() == Node.ELEMENT_NODE){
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
