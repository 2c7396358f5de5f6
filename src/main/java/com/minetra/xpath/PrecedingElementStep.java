package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.DomElement;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * This class represents a step taking all elements met while walking up from
 * the context-node, matching the namespace of the node-name test.
 */
public class PrecedingElementStep extends NamedNodeTest {
    /**
     * The container to store pending context-nodes, hence make it possible to
     * move backward in the tree.
     */
    private transient Vector<DomLocation> pendingNodes;
    /**
     * The enumeration of pending context-nodes, hence make it possible to
     * move backward in the tree.
     */
    private transient Iterator<DomLocation> nodeIterator;
    /**
     * Constructor.
     */
    public PrecedingElementStep(QName2 name) {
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
     */
    @Override
    public DomLocation restart() {
        // The list is rebuilt on every restart, so nodes from an earlier context are dropped.
        pendingNodes = new Vector<DomLocation>();
        DomLocation cNode;
        // The walk starts one step above the context node: 301 and 302 nodes go through their
        // owner, and other nodes take their parent within rootNode.
        if (contextNode.getNodeType() == 301) {
            cNode = contextNode.getContNode();
        } else if (contextNode.getNodeType() == 302) {
                cNode = contextNode.getStart().getContNode();
        } else {
            cNode = contextNode.oneUp(rootNode);
        }
        // uriCode only means something against the name table of the node being tested, so it is
        // resolved before the first comparison.
        if (cNode != null) {
            resolveCodes(cNode.getNameBase());
        }
        while (cNode != null) {
            if (cNode.getNodeType() == Node.ELEMENT_NODE && ((DomElement) cNode).getNameBaseNamespaceURICode() == uriCode){
                // Inserting at the front reverses the upward walk, so the outermost match comes
                // first: with a matching parent P and grandparent G, the list is [G, P].
                pendingNodes.insertElementAt(cNode,0);
            }
            DomLocation oldNode = cNode;
            cNode = cNode.oneUp(rootNode);
            // a library child that does not lock with its parent has its own name table
            if (cNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                resolveCodes(cNode.getNameBase());
            }
        }
        index = 0;
        nodeIterator = pendingNodes.iterator();
        if (nodeIterator.hasNext()) {
            currentNode = nodeIterator.next();
        } else {
            currentNode = null;
        }
        if (currentNode != null) {
            // index starts at the list size and nextNode counts it down: with three matches it is
            // 3, then 2, then 1.
            index = pendingNodes.size();
        }
        return currentNode;
    }
    
    /**
     * Returns the next DomLocation in the nodeSet, or null if there are no more nodes.
     */
    @Override
    public DomLocation nextNode() {
        if (nodeIterator.hasNext()) {
            currentNode = nodeIterator.next();
            index--;
            return currentNode;
        }
        currentNode = null;
        return currentNode;
    }
    
    /**
     * Returns the size of the nodeSet and resets the nodeSet.
     */
    @Override
    public int getSize() {
        // A size other than -1 is returned as cached, without walking again.
        if (size != -1) {
            return size;
        }
        size = 0;
        DomLocation cNode;
        // Counting uses a local code and leaves the codes set by resolveCodes untouched.
        int nnsCode = 0; 
        if (contextNode.getNodeType() == 301) {
            cNode = contextNode.getContNode();
        } else if (contextNode.getNodeType() == 302) {
            cNode = contextNode.getStart().getContNode();
        } else {
            cNode = contextNode.oneUp(rootNode);
        }
        if (cNode != null) {
            nnsCode = cNode.getNameBase().get(expandedName.getNamespaceUri());
        }
        while (cNode != null) {
            if (cNode.getNodeType() == Node.ELEMENT_NODE && ((DomElement) cNode).getNameBaseNamespaceURICode() == nnsCode){
                size++;
            }
            DomLocation oldNode = cNode;
            cNode = cNode.oneUp(rootNode);
            // As in restart, the namespace code is looked up again after leaving a library child
            // that has its own name table.
            if (cNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                nnsCode = cNode.getNameBase().get(expandedName.getNamespaceUri());
            }
        }
        return size;
    }

    /**
     * Returns a copy of this predicate.
     */
    @Override
    public NodeSet copy() {
        return new PrecedingElementStep(expandedName);
    }
}
