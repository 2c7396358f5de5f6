package com.minetra.xpath;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraNodeIf;
import org.w3c.dom.Node;

import java.util.Iterator;
import java.util.Vector;

/**
 * Iterates preceding::node(): every node kind counts, so any node met before the next ancestor is
 * a result.
 */
public class PrecedingNodeAxis extends NodeSet {

    // preceding::node()
    // for each node1,node2 under aRoot do // two for's
    // if !(node1 a member of A[I])
    // continue
    // if (node1 following node2 || node1 ancestor node2 || node1 descendant node2)
    // continue
    // node2 a result

    // compute A[i-1] from A[i]
    // (under # rewrite A[i]=A[i-1]\D[i-1]\{fi-1[i-1]})
    // computing A[i] is done by finding the ancestors of the context node
    // (which are all preceded by this context node, but not in D[i-2] anymore.)
    // Now it is needed to find nodes between the ancestors that are positioned
    // before the ancestors.

    private transient Vector<DomLocation> ancestors;
    private transient DomLocation currentSentinel;
    private transient Iterator<DomLocation> ancestorsIterator;
    
    public PrecedingNodeAxis() {
        super();
    }

    @Override
    public DomLocation getMin() {
        return getFirst();
    }

    /**
     * Restarts and returns the first preceding node, or null.
     */
    @Override
    public DomLocation getFirst() {
        if (contextNode.equals(absoluteRoot)) {
            currentNode = null;
            return currentNode;
        }
        DomLocation sentinel;
        // Non-element positions map to an anchor node, and preceding is measured from it.
        if (contextNode.getNodeType() == 301) {
            sentinel = contextNode.getContNode();
        } else if (contextNode.getNodeType() == 302) {
            sentinel = contextNode.getStart().getContNode();
        } else if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE) {
            sentinel = ((DomAttr) contextNode).getOwnerElement();
        } else if (contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) {
            sentinel = (DomLocation) contextNode.getParentNode();
        } else {
            sentinel = contextNode;
        }
        if (sentinel.equals(absoluteRoot)) {
            currentNode = null;
            return currentNode;
        }
        currentNode = sentinel;
        ancestors = new Vector<DomLocation>();
        // The chain is built root first.
        while (currentNode != null) {
            ancestors.insertElementAt(currentNode, 0);
            currentNode = currentNode.oneUp(absoluteRoot);
        }
        currentIndex = 0;
        ancestorsIterator = ancestors.iterator();
        if (ancestorsIterator.hasNext()) {
            currentNode = ancestorsIterator.next();
        }
        while (ancestorsIterator.hasNext()) {
            currentSentinel = ancestorsIterator.next();
            // walk the nodes in document order up to the next ancestor
            currentNode = (DomLocation) currentNode.getFirstChild();
            // With no name test, an ancestor's first child is itself the first result unless it is
            // the next ancestor.
            if (!currentSentinel.equals(currentNode)) {
                // Reverse-axis positions count down from the total. For chain a, c, e, where a
                // holds b and c, b holds x, and c holds d and e, the results b, x, d get 3, 2 and
                // 1.
                currentIndex = getSize();
                return currentNode;
            }
            currentNode = currentSentinel;
        }
        currentNode = null;
        return currentNode;
    }

    @Override
    public DomLocation getNext() {
        // Needs getFirst to have set the iterator and sentinel.
        currentNode = getNext(currentNode);
        if (!currentSentinel.equals(currentNode)) {
            currentIndex--;
            return currentNode;
        }
        // Steps onto the ancestor without returning it.
        currentNode = currentSentinel;
        while (ancestorsIterator.hasNext()) {
            currentSentinel = ancestorsIterator.next();
            // walk the nodes in document order up to the next ancestor
            currentNode = (DomLocation) currentNode.getFirstChild();
            if (!currentSentinel.equals(currentNode)) {
                currentIndex--;
                return currentNode;
            }
            currentNode = currentSentinel;
        }
        currentNode = null;
        return currentNode;
    }

    /**
     * Counts every node in each segment with its own cursor, so iteration state is untouched.
     * Cached in size, where -1 means not yet counted.
     */
    @Override
    public int getSize() {
        DomLocation cNode;
        DomLocation cSentinel;
        DomLocation sentinel;
        if (size != -1) {
            return size;
        }
        if (contextNode.equals(absoluteRoot)) {
            size = 0;
            return size;
        }
        size = 0;
        if (contextNode.getNodeType() == 301) {
            sentinel = contextNode.getContNode();
        } else if (contextNode.getNodeType() == 302) {
            sentinel = contextNode.getStart().getContNode();
        } else if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE) {
            sentinel = ((DomAttr) contextNode).getOwnerElement();
        } else if (contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) {
            sentinel = (DomLocation) contextNode.getParentNode();
        } else {
            sentinel = contextNode;
        }
        if (sentinel.equals(absoluteRoot)) {
            size = 0;
            return size;
        }
        cNode = sentinel;
        Vector<DomLocation> ancestorList = new Vector<DomLocation>();
        while (cNode != null) {
            ancestorList.insertElementAt(cNode, 0);
            cNode = cNode.oneUp(absoluteRoot);
        }
        Iterator<DomLocation> ancestorIterator = ancestorList.iterator();
        if (ancestorIterator.hasNext()) {
            cNode = ancestorIterator.next();
        }
        while (ancestorIterator.hasNext()) {
            cSentinel = ancestorIterator.next();
            // walk the nodes in document order up to the next ancestor
            cNode = (DomLocation) cNode.getFirstChild();
            while (!cSentinel.equals(cNode)) {
                size++;
                cNode = getNext(cNode);
            }
            cNode = cSentinel;
        }
        return size;
    }

    /**
     * Document-order successor bounded by absoluteRoot. Returns null once nothing follows.
     */
    private DomLocation getNext(DomLocation aNode) {
        if (aNode.hasChildNodes()) {
            return (DomLocation) aNode.getFirstChild();
        }
        while (!aNode.equals(absoluteRoot)) {
            if (aNode.getNextSibling() != null) {
                return (DomLocation) aNode.getNextSibling();
            }
            aNode = aNode.oneUp(absoluteRoot);
        }
        return null;
    }

    @Override
    public NodeSet copy() {
        return new PrecedingNodeAxis();
    }

}
