/*
 * Walks the ancestors of the context node from the top of the chain down to the nearest one.
 * restart climbs with oneUp(rootNode), inserting each node at the front of ancestors, then hands
 * the nodes out through ancestorIterator, which nextNode simply advances. getSize repeats the same
 * climb without storing nodes and caches the count in size. index counts down from the chain
 * length, so the topmost node gets the largest value and the nearest ancestor gets 1.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import java.util.Iterator;
import java.util.Vector;

/**
 * Produces the ancestor:: axis where the node test is node()
 */
public class AncestorIterator extends NodeSet {

    private transient Vector<DomLocation> ancestors;
    private transient Iterator <DomLocation> ancestorIterator;

    /** {@inheritDoc} */
    @Override
    public DomLocation firstNode() {
        return restart();
    }

    /** {@inheritDoc} */
    @Override
    public DomLocation restart() {
        ancestors = new Vector<DomLocation>();
        DomLocation nextNode;

        // Node types 301 and 302 start from a node reached through getContNode instead of oneUp;
        // getSize must pick the same start or the count and the iteration disagree.
        if (contextNode.getNodeType() == 301) {
            nextNode = contextNode.getContNode();
        }
        else
        if (contextNode.getNodeType() == 302) {
            nextNode = contextNode.getContNode().getOwnerNode();
        }
        else {
            nextNode = contextNode.oneUp(rootNode);
        }

        while (nextNode != null) {
        	ancestors.insertElementAt(nextNode,0);
            nextNode = nextNode.oneUp(rootNode);
        }

        index = 0;
        ancestorIterator = ancestors.iterator();
        currentNode = null;
        if (ancestorIterator.hasNext()) {
            currentNode = ancestorIterator.next();
        }
        if (currentNode != null) {
            // Example: a chain of three ancestors gives index 3 for the first node returned, then
            // 2 and 1 from the following nextNode calls.
            index = ancestors.size();
        }
        return currentNode;
    }

    /** {@inheritDoc} */
    @Override
    public DomLocation nextNode() {
    	// Relies on restart having set ancestorIterator; firstNode reaches it only by calling
    	// restart.
    	if (ancestorIterator.hasNext()) {
            currentNode = ancestorIterator.next();
            index--;
        }
        else {
            currentNode = null;
        }
        return currentNode;
    }

    /** {@inheritDoc} */
    @Override
    public int getSize() {
        // A size of -1 means not yet counted; once set, the count is returned without walking
        // again.
        if (size != -1) {
            return size;
        }
        size = 0;

        DomLocation node;

        if (contextNode.getNodeType() == 301) {
            node = contextNode.getContNode();
        }
        else
        if (contextNode.getNodeType() == 302) {
            node = contextNode.getContNode().getOwnerNode();
        }
        else {
            node = contextNode.oneUp(rootNode);
        }

        while (node != null) {
            size++;
            node = node.oneUp(rootNode);
        }
        return size;
    }

    /** {@inheritDoc} */
    @Override
    public NodeSet copy() {
        // Nothing from this instance, including its context, is passed to the new one.
        return new AncestorIterator();
    }

}
