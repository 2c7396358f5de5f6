package com.minetra.xpath;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.dom.DomNodeComparator;
import com.minetra.dom.DomLocation;

/**
 * This NodeSet wraps a node iterator, so no copying is necessary:
 * it is unordered and returns the nodes as the iterator finds them.
 */
public class NodeSetIteratorWrapper extends NodeSet {
    /** The NodeSetIterator set that will be used. **/
    private MinetraNodeIteratorIf nodeSetIterator;
    
    /**
     * Constructor, need to provide the NodeSetIterator to be wrapped here.
     */
    public NodeSetIteratorWrapper(MinetraNodeIteratorIf nodeSetIf) {
        nodeSetIterator = nodeSetIf;
        // Nodes come in the iterator's order, not in document order, so the set is marked
        // unordered.
        ordered = false;
    }
    
    /**
     * Returns the first node and resets the NodeSet.
     */
    @Override
    public DomLocation firstNode() {
        DomLocation oldNode = null;
        DomLocation currentNode = null;
        while (nodeSetIterator.hasNext()) {
            currentNode = (DomLocation)nodeSetIterator.next();
            if (DomNodeComparator.compareOrder(currentNode, oldNode) == -1){
                oldNode = currentNode;
            }
            
        }
        return oldNode;
    }
    
    /**
     * Resets the nodeSet to start at the position of the first node in the collection of nodes.
     */
    @Override
    public DomLocation restart() {
        // Only the position count is reset here. The wrapped iterator keeps its own position.
        index = 0;
        return nextNode();
    }
    
    /**
     * Returns the next DomLocation in the nodeSet or null if there are no more nodes.
     */
    @Override
    public DomLocation nextNode() {
        if (nodeSetIterator.hasNext()) {
            currentNode = (DomLocation)nodeSetIterator.next();
            // index counts the nodes returned so far, so the first node has index 1.
            index++;
            return currentNode;
        }
        
        return null;
    }
    
    /**
     * Returns the size of the nodeSet and resets the nodeSet.
     */
    @Override
    public int getSize() {
        // The count comes from the iterator, not from the nodes already taken.
        return nodeSetIterator.size();
    }

    /**
     * Copy a Nodeset that was created using a NodeSetIterator
     */
    @Override
    public NodeSet copy() {
        // The copy wraps the same iterator object, so advancing one also advances the other.
        return new NodeSetIteratorWrapper(nodeSetIterator);
    }    
}
