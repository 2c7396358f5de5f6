package com.minetra.xpath;

import com.minetra.dom.DomNodeLocation;

import java.util.Iterator;
import java.util.Vector;

/**
 * Produces the ancestor:: axis where the node test is node()
 */
public class AncestorIterator extends NodeSet {

    /**
     * Ancestors are stored root first. restart builds the list and nextNode consumes it.
     */
    private transient Vector<DomNodeLocation> ancestors;
    private transient Iterator <DomNodeLocation> ancestorIterator;

    /** {@inheritDoc} */
    @Override
    public DomNodeLocation firstNode() {
        return restart();
    }

    /** {@inheritDoc} */
    @Override
    public DomNodeLocation restart() {
        ancestors = new Vector<DomNodeLocation>();
        DomNodeLocation nextNode;

        // For these node types the chain starts from the owner node instead of the parent.
        if (contextNode.getNodeType() == 301) {
            nextNode = contextNode.getOwnerNode();
        }
        else
        if (contextNode.getNodeType() == 302) {
            nextNode = contextNode.getBaseNode().getOwnerNode();
        }
        else {
            nextNode = contextNode.getParentWithin(rootNode);
        }

        while (nextNode != null) {
        	// Inserting at 0 reverses the upward walk, so iteration yields the root first, in
        	// document order.
        	ancestors.insertElementAt(nextNode,0);
            nextNode = nextNode.getParentWithin(rootNode);
        }

        index = 0;
        ancestorIterator = ancestors.iterator();
        if (ancestorIterator.hasNext()) {
            currentNode = ancestorIterator.next();
        }
        if (currentNode != null) {
            // Positions count down. For ancestors root, a, b, the nodes come out with index 3, 2
            // and 1, with b nearest the context.
            index = ancestors.size();
        }
        return currentNode;
    }

    /** {@inheritDoc} */
    @Override
    public DomNodeLocation nextNode() {
    	// Valid only after restart has built ancestorIterator.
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
        if (size != -1) {
            return size;
        }
        size = 0;

        DomNodeLocation node;

        if (contextNode.getNodeType() == 301) {
            node = contextNode.getOwnerNode();
        }
        else
        if (contextNode.getNodeType() == 302) {
            node = contextNode.getBaseNode().getOwnerNode();
        }
        else {
            node = contextNode.getParentWithin(rootNode);
        }

        // Walks the same chain restart collects, so size equals the number of ancestors returned.
        while (node != null) {
            size++;
            node = node.getParentWithin(rootNode);
        }
        return size;
    }

    /** {@inheritDoc} */
    @Override
    public NodeSet copy() {
        return new AncestorIterator();
    }

}
