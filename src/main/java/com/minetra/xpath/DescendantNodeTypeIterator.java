/*
 * Returns, in document order, every node of the type given to the constructor that comes before
 * the context node and is not one of its ancestors; a text-node test also accepts CDATA sections.
 * It walks down the chain of ancestors, scanning under each one from the first child in document
 * order until it reaches the next chain node, held in currentSentinel, then stepping down to it.
 * restart builds the chain and finds the first match, nextNode carries on from currentNode with
 * the same chain cursor, and getSize repeats the walk privately to count matches. restart must run
 * before nextNode, since only restart sets the shared cursor fields.
 */
package com.minetra.xpath;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraNodeIf;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Produces the preceding:: axis where the node test is a node type test
 */
public class DescendantNodeTypeIterator extends TypedNodeSet {

    private transient Vector <DomLocation>ancestors;
    private transient Iterator <DomLocation>ancestorIterator;
    /**
     * The chain node that ends the scan at the current level.
     */
    private transient DomLocation currentSentinel;

    public DescendantNodeTypeIterator(short nodeType) {
        super(nodeType);
    }

    /** {@inheritDoc} */
    @Override
    public DomLocation firstNode() {
        return restart();
    }
    /** {@inheritDoc} */
    @Override
    public DomLocation restart() {

        // The root has nothing before it.
        if (contextNode.equals(rootNode)) {
            currentNode = null;
            return currentNode;
        }

        DomLocation sentinel;

        // Attributes use their owner element, namespace nodes their parent, and types 301 and 302
        // a node reached through getContNode, as the point whose predecessors are collected.
        if (contextNode.getNodeType() == 301) {
            sentinel = contextNode.getContNode();
        }
        else
        if (contextNode.getNodeType() == 302) {
            sentinel = contextNode.getContNode().getOwnerNode();
        }
        else
        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE) {
            sentinel = ((DomAttr)contextNode).getOwnerElement();
        }
        else
        if (contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) {
            sentinel = (DomLocation) contextNode.getParentNode();
        }
        else {
            sentinel = contextNode;
        }

        // When the sentinel is the root, nothing precedes it.
        if (sentinel.equals(rootNode)) {
            currentNode = null;
            return currentNode;
        }

        currentNode = sentinel;

        // ancestor chain from the root down to the sentinel
        ancestors = new Vector<DomLocation>();            
        // Stops when oneUp returns null, so the chain never goes above rootNode.
        while (currentNode != null) {
        	ancestors.insertElementAt(currentNode,0);
            currentNode = currentNode.oneUp(rootNode);
        }

        // Example: root R holds a and b, b holds c and d, the context is d and the test is for
        // comments. The chain is R, b, d; the first scan covers a and its subtree, the second
        // covers c and its subtree, and each comment met there is returned in that order.
        index = 0;
        ancestorIterator = ancestors.iterator();
        if (ancestorIterator.hasNext()) {
            currentNode = ancestorIterator.next();
        }

        while (ancestorIterator.hasNext()) {
            currentSentinel = ancestorIterator.next();

            currentNode = (DomLocation)currentNode.getFirstChild();

            while (!currentSentinel.equals(currentNode)) {
                short localType = currentNode.getNodeType();
                // A text-node test also matches CDATA sections; every other test compares the type
                // directly.
                if (nodeType == Node.TEXT_NODE) {
                    if (localType == Node.TEXT_NODE || localType == Node.CDATA_SECTION_NODE) {
                        // index starts at the total count and each later match lowers it, ending
                        // at 1 for the match nearest the context.
                        index = getSize();
                        return currentNode;
                    }
                }
                else
                if (localType == nodeType) {
                    index = getSize();
                    return currentNode;
                }
                currentNode = nextInDocumentOrder(currentNode);
            }
            currentNode = currentSentinel;
        }
        currentNode = null;
        return currentNode;
    }

    /** {@inheritDoc} */
    @Override
    public DomLocation nextNode() {
        // Resumes after the last match, descending into its children first if it has any.
        currentNode = nextInDocumentOrder(currentNode);
        while (!currentSentinel.equals(currentNode)) {
            short localType = currentNode.getNodeType();
            if (nodeType == Node.TEXT_NODE) {
                if (localType == Node.TEXT_NODE || localType == Node.CDATA_SECTION_NODE) {
                    index--;
                    return currentNode;
                }
            }
            else
            if (localType == nodeType) {
                index--;
                return currentNode;
            }
            currentNode = nextInDocumentOrder(currentNode);
        }
        // The level holding the last match is finished; go on to the deeper levels exactly as
        // restart does.
        currentNode = currentSentinel;

        while (ancestorIterator.hasNext()) {
            currentSentinel = ancestorIterator.next();

            currentNode = (DomLocation)currentNode.getFirstChild();

            while (!currentSentinel.equals(currentNode)) {
                short localType = currentNode.getNodeType();
                if (nodeType == Node.TEXT_NODE) {
                    if (localType == Node.TEXT_NODE || localType == Node.CDATA_SECTION_NODE) {
                        index--;
                        return currentNode;
                    }
                }
                else
                if (localType == nodeType) {
                    index--;
                    return currentNode;
                }
                currentNode = nextInDocumentOrder(currentNode);
            }
            currentNode = currentSentinel;
        }
        currentNode = null;
        return currentNode;
    }

    /** {@inheritDoc} */
    @Override
    public int getSize() {
        if (size != -1) {
            return size;
        }

        if (contextNode.equals(rootNode)) {
            size = 0;
            return size;
        }
        size = 0;
        DomLocation sentinel;

        if (contextNode.getNodeType() == 301) {
            sentinel = contextNode.getContNode();
        }
        else
        if (contextNode.getNodeType() == 302) {
            sentinel = contextNode.getContNode().getOwnerNode();
        }
        else
        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE) {
            sentinel = ((DomAttr)contextNode).getOwnerElement();
        }
        else
        if (contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) {
            sentinel = (DomLocation) contextNode.getParentNode();
        }
        else {
            sentinel = contextNode;
        }

        if (sentinel.equals(rootNode)) {
            size = 0;
            return size;
        }

        DomLocation node;

        node = sentinel;
        DomLocation currentSentinel;

        // A local chain and cursor keep counting from disturbing an iteration in progress.
        Vector <DomLocation>ancestors = new Vector<DomLocation>();            
        while (node != null) {
        	ancestors.insertElementAt(node,0);
            node = node.oneUp(rootNode);
        }

        Iterator <DomLocation>ancestorIterator = ancestors.iterator();
        if (ancestorIterator.hasNext()) {
            node = ancestorIterator.next();
        }

        while (ancestorIterator.hasNext()) {
            currentSentinel = ancestorIterator.next();

            node = (DomLocation)node.getFirstChild();

            while (!currentSentinel.equals(node)) {
                short localType = node.getNodeType();
                if (nodeType == Node.TEXT_NODE) {
                    if (localType == Node.TEXT_NODE || localType == Node.CDATA_SECTION_NODE) {
                        size++;
                    }
                }
                else
                if (localType == nodeType) {
                    size++;
                }
                node = nextInDocumentOrder(node);
            }
            node = currentSentinel;
        }
        return size;
    }

    /**
     * First child if any, else the next sibling of the node or of its nearest ancestor that has
     * one; null once rootNode is reached.
     */
    private DomLocation nextInDocumentOrder(DomLocation node) {
        if (node.hasChildNodes()) {
            return (DomLocation)node.getFirstChild();
        }
        while (!node.equals(rootNode)) {
            if (node.getNextSibling() != null) {
                return (DomLocation)node.getNextSibling();
            }
            node = node.oneUp(rootNode);
        }
        return null;
    }
    /** {@inheritDoc} */
    @Override
    public NodeSet copy() {
        // Keeps the node type test; nothing else from this instance passes to the copy.
        return new DescendantNodeTypeIterator(nodeType);
    }

}
