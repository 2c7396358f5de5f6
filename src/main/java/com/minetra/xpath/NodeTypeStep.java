package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import org.w3c.dom.Node;

/**
 * This class represents a step taking the parent of the context-node
 * if it has the given node type; the text type also matches CDATA sections.
 */
public class NodeTypeStep extends TypedNodeSet {

    public NodeTypeStep(short nodeType) {
        super(nodeType);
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
        short cType = currentNode.getNodeType();
        // A text test (type 3) also accepts CDATA sections (type 4). The reverse does not hold: a
        // type 4 test matches only type 4.
        if (nodeType == Node.TEXT_NODE) {
            if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE){
                index++;
                return currentNode;
            }
        } else if (cType  == nodeType ) {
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
        short cType = cNode.getNodeType();
        // Same text and CDATA rule as in restart, so the size agrees with what restart returns.
        if (nodeType == Node.TEXT_NODE) {
            
            if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE){
                size = 1;
            }
        } else if (cType  == nodeType ) {
            size = 1;
        }
        return size;
    }

    /**
     * Returns a copy of this predicate.
     */
    @Override
    public NodeSet copy() {
        return new NodeTypeStep(nodeType);
    }
}
