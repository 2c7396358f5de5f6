package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.DomElement;

import org.w3c.dom.Node;

/**
 * This class represents a step taking the parent of the context-node
 * if it is an element matching the namespace of the node-name test.
 */
public class ChildElementStep extends NamedNodeTest {
    
    public ChildElementStep(QName2 name) {
        super(name);
    }

    /**
     * Returns the first DomLocation and resets the NodeSet.
     */
    @Override
    public DomLocation firstNode() {
        return restart();
    }
    
    /**
     * Resets the nodeSet.
     * 
     * The first node has the index 1, the nodeSet is "value based", 
     * so as soon as you move away from the position, the index no longer holds!
     */
    @Override
    public DomLocation restart() {
        index = 0;
        // Same candidate as in QualifiedChildStep: either the owner of a 301 or 302 node, or the
        // parent within rootNode.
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
        // The namespace code is resolved against the candidate's own name table before comparing.
        resolveCodes(currentNode.getNameBase());
        // Only the element's namespace is tested. Any local name matches.
        if (currentNode.getNodeType() == Node.ELEMENT_NODE && ((DomElement) currentNode).getNameBaseNamespaceURICode() == uriCode){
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
        // A local lookup, so counting leaves uriCode as it is.
        int nnsCode = cNode.getNameBase().get(expandedName.getNamespaceUri());
        
        if (cNode.getNodeType() == Node.ELEMENT_NODE && ((DomElement) cNode).getNameBaseNamespaceURICode() == nnsCode){
            // The size is only ever 0 or 1.
            size = 1;
        }
        return size;
    }

    /**
     * Returns a copy of this predicate.
     */
    @Override
    public NodeSet copy() {
        return new ChildElementStep(expandedName);
    }
}
