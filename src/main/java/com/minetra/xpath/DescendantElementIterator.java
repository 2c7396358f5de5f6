/*
 * Returns, in document order, every element that comes before the context node and is not one of
 * its ancestors. The walk follows the chain of ancestors from the top down. Under each ancestor it
 * starts at the first child and moves in document order until it meets the next node of the chain,
 * held in currentSentinel, then steps down to that node. restart builds the chain and finds the
 * first match, and nextNode resumes from currentNode. Both share ancestors, ancestorIterator and
 * currentSentinel, so restart must run before nextNode. getSize repeats the walk with local
 * variables and only counts.
 */
package com.minetra.xpath;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraNodeIf;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Produces the preceding:: axis where the node type is element()
 */
public class DescendantElementIterator extends NodeSet {

    private transient Vector <DomLocation>ancestors;
    private transient Iterator <DomLocation>ancestorIterator;
    /**
     * The chain node that ends the scan at the current level; reaching it means every earlier node
     * at that level has been seen.
     */
    private transient DomLocation currentSentinel;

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

        // Chooses the node whose predecessors are wanted: attributes use their owner element,
        // namespace nodes their parent, and types 301 and 302 a node reached through getContNode.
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
            currentNode = null;
            return currentNode;
        }

        currentNode = sentinel;

        // ancestor chain from the root down to the sentinel
        ancestors = new Vector<DomLocation>();
        // Inserting at 0 puts the topmost node first. The loop stops when oneUp returns
        // null.
        while (currentNode != null) {
        	ancestors.insertElementAt(currentNode,0);
            currentNode = currentNode.oneUp(rootNode);
        }

        // Example: root R holds a and b, and b holds c and d, giving the chain R, b, d. The scan
        // from a stops at b, then the scan from c stops at d, yielding a, any elements under a,
        // then c.
        index = 0;
        ancestorIterator = ancestors.iterator();
        if (ancestorIterator.hasNext()) {
            currentNode = ancestorIterator.next();
        }

        // Each pass covers one level of the chain; a chain node is skipped when it is reached, so
        // ancestors are never returned.
        while (ancestorIterator.hasNext()) {
            currentSentinel = ancestorIterator.next();

            currentNode = (DomLocation)currentNode.getFirstChild();

            while (!currentSentinel.equals(currentNode)) {
                if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                    // index starts at the total count and drops by one per later match, so the
                    // element nearest the context ends with 1.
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
        // Resumes after the last match, which first descends into that match's children before
        // moving on.
        currentNode = nextInDocumentOrder(currentNode);
        while (!currentSentinel.equals(currentNode)) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                index--;
                return currentNode;
            }
            currentNode = nextInDocumentOrder(currentNode);
        }
        currentNode = currentSentinel;

        // Once the current level is used up, the remaining levels are scanned exactly as in
        // restart.
        while (ancestorIterator.hasNext()) {
            currentSentinel = ancestorIterator.next();

            currentNode = (DomLocation)currentNode.getFirstChild();

            while (!currentSentinel.equals(currentNode)) {
                if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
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

        // Builds its own chain and cursor so that counting does not disturb an iteration in
        // progress.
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
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    size++;
                }
                node = nextInDocumentOrder(node);
            }
            node = currentSentinel;
        }
        return size;
    }


    /**
     * Gives the first child if there is one; otherwise the next sibling of the node or of its
     * nearest ancestor that has one. It returns null on reaching rootNode. Within a level scan the
     * sentinel comes later in document order, so the scan meets it first.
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
        // The new instance receives nothing from this one, including its context.
        return new DescendantElementIterator();
    }

}
