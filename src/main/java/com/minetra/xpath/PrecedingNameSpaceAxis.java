/*
 * Finds the elements on the XPath preceding axis whose namespace matches the QName's, whatever
 * their local name. The context is reduced to a node in the tree, and its ancestor chain is listed
 * from the outermost ancestor down to that node. Under each ancestor, the nodes before the next
 * ancestor on the chain are walked in document order, and no ancestor is ever a result. getFirst
 * sets the cursor, the sentinel and the ancestor iterator that getNext resumes from. getSize
 * counts the same walk separately to give the starting reverse-axis position.
 */
package com.minetra.xpath;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import org.w3c.dom.Node;

import java.util.Iterator;
import java.util.Vector;

public class PrecedingNameSpaceAxis extends NameAxis {

    // preceding::x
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
    /**
     * Ancestor at which the current part of the walk stops before moving one level deeper.
     */
    private transient DomLocation currentSentinel;
    /**
     * Kept between calls so that getNext continues along the same ancestor chain that getFirst
     * built.
     */
    private transient Iterator<DomLocation> ancestorsIterator;
    
    public PrecedingNameSpaceAxis(QName name) {
        super(name);
    }

    /**
     * Results come in document order, so the first one is also the earliest.
     */
    @Override
    public DomLocation getMin() {
        return getFirst();
    }

    @Override
    public DomLocation getFirst() {
        // The absolute root has no preceding nodes.
        if (contextNode.equals(absoluteRoot)) {
            currentNode = null;
            return currentNode;
        }
        DomLocation sentinel;
        // Attribute and namespace contexts end the walk at their owner element or parent, since
        // neither is a child of any node; types 301 and 302 start from getContNode.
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
        // Each step up is prepended, so the outermost ancestor ends up first and the sentinel
        // last; e.g. a sentinel c under b under a gives [a, b, c] when oneUp returns null above a.
        while (currentNode != null) {
            ancestors.insertElementAt(currentNode, 0);
            currentNode = currentNode.oneUp(absoluteRoot);
        }
        currentIndex = 0;
        ancestorsIterator = ancestors.iterator();
        if (ancestorsIterator.hasNext()) {
            currentNode = ancestorsIterator.next();
            // Only the namespace code matters here, taken from the outermost node's name base.
            setCodes(currentNode.getNameBase());
        }
        while (ancestorsIterator.hasNext()) {
            currentSentinel = ancestorsIterator.next();
            // walk the nodes in document order up to the next ancestor
            DomLocation oldNode = currentNode;
            // The next ancestor is a child of this node, so the walk can start at the first child
            // and stop on reaching that ancestor; every node in between comes before the context
            // without containing it.
            currentNode = (DomLocation) currentNode.getFirstChild();
            // When the walk leaves an unlocked library child, the codes are re-read from the new
            // node's name base so that comparisons use its base.
            if (currentNode != null 
                    && oldNode instanceof MinetraLibraryChildIf 
                    && ! ((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                setCodes(currentNode.getNameBase());
            }
            while (!currentSentinel.equals(currentNode)) {
                // Any element in the QName's namespace matches, whatever its local name.
                if (currentNode.getNodeType() == Node.ELEMENT_NODE 
                        && ((DomElement) currentNode).getNameBaseNamespaceURICode() == nameBaseNamespaceURICode) {
                    // The earliest match is the farthest back, so its position is the full count;
                    // e.g. with four matches, the positions run 4, 3, 2, 1 across getFirst and
                    // three calls to getNext.
                    currentIndex = getSize();
                    return currentNode;
                } 
                oldNode = currentNode; 
                currentNode = getNext(currentNode);
                if (currentNode != null 
                        && oldNode instanceof MinetraLibraryChildIf 
                        && ! ((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                    setCodes(currentNode.getNameBase());
                }
            }
            // The next part of the walk begins under this ancestor.
            currentNode = currentSentinel;
        }
        currentNode = null;
        return currentNode;
    }

    /**
     * Requires an earlier non-null result from getFirst, because currentSentinel and
     * ancestorsIterator are set there; it resumes the walk just after the last node returned.
     */
    @Override
    public DomLocation getNext() {
        DomLocation oldNode = currentNode;
        currentNode = getNext(currentNode);
        if (currentNode != null 
                && oldNode instanceof MinetraLibraryChildIf 
                && ! ((MinetraLibraryChildIf) oldNode).locksWithParent()) {
            setCodes(currentNode.getNameBase());
        }
        while (!currentSentinel.equals(currentNode)) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE 
                    && ((DomElement) currentNode).getNameBaseNamespaceURICode() == nameBaseNamespaceURICode) {
                currentIndex--;
                return currentNode;
            }
            oldNode = currentNode; 
            currentNode = getNext(currentNode);
            if (currentNode != null 
                    && oldNode instanceof MinetraLibraryChildIf 
                    && ! ((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                setCodes(currentNode.getNameBase());
            }
        }
        // The walk has hit the sentinel; the codes are refreshed from its base if the node just
        // left was an unlocked library child, before its children are entered.
        oldNode = currentNode;
        currentNode = currentSentinel;
        if (oldNode instanceof MinetraLibraryChildIf 
                && ! ((MinetraLibraryChildIf) oldNode).locksWithParent()) {
            setCodes(currentNode.getNameBase());
        }
        while (ancestorsIterator.hasNext()) {
            currentSentinel = ancestorsIterator.next();
            // walk the nodes in document order up to the next ancestor
            oldNode = currentNode;
            currentNode = (DomLocation) currentNode.getFirstChild();
            if (currentNode != null 
                    && oldNode instanceof MinetraLibraryChildIf 
                    && ! ((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                setCodes(currentNode.getNameBase());
            }
            while (!currentSentinel.equals(currentNode)) {
                if (currentNode.getNodeType() == Node.ELEMENT_NODE 
                        && ((DomElement) currentNode).getNameBaseNamespaceURICode() == nameBaseNamespaceURICode) {
                    currentIndex--;
                    return currentNode;
                } 
                oldNode = currentNode; 
                currentNode = getNext(currentNode);
                if (currentNode != null 
                        && oldNode instanceof MinetraLibraryChildIf 
                        && ! ((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                    setCodes(currentNode.getNameBase());
                }
            }
            currentNode = currentSentinel;
        }
        // All ancestors have been passed, so the axis is exhausted.
        currentNode = null;
        return currentNode;
    }

    /**
     * Uses its own cursor, so a call from getFirst mid-walk leaves currentNode in place. A local
     * nnsCode is used instead of setCodes, so the fields that getNext relies on stay unchanged.
     * The count is cached in size, where -1 means not yet counted.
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
        // size is cleared before the walk because it also accumulates the count.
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
        // Local code, so the nameBaseNamespaceURICode field used by getNext is not touched.
        int nnsCode = 0;
        if (ancestorIterator.hasNext()) {
            cNode = ancestorIterator.next();
            nnsCode = getNameBaseNamespaceURICode(cNode.getNameBase());
        }
        while (ancestorIterator.hasNext()) {
            cSentinel = ancestorIterator.next();
            // walk the nodes in document order up to the next ancestor
            DomLocation cOld = cNode;
           cNode = (DomLocation) cNode.getFirstChild();
            if (cNode != null 
                    && cOld instanceof MinetraLibraryChildIf 
                    && ! ((MinetraLibraryChildIf) cOld).locksWithParent()) {
                nnsCode = getNameBaseNamespaceURICode(cNode.getNameBase());
            }
            while (!cSentinel.equals(cNode)) {
                if (cNode.getNodeType() == Node.ELEMENT_NODE 
                        && ((DomElement) cNode).getNameBaseNamespaceURICode() == nnsCode) {
                    // Counts the same nodes that getFirst and getNext would return.
                    size++;
                } 
                cOld = cNode;
                cNode = getNext(cNode);
                if (cNode != null 
                        && cOld instanceof MinetraLibraryChildIf 
                        && ! ((MinetraLibraryChildIf) cOld).locksWithParent()) {
                    nnsCode = getNameBaseNamespaceURICode(cNode.getNameBase());
                }
            }
            cNode = cSentinel;
        }
        return size;
    }

    /**
     * Returns the next node in document order: the first child if there is one; otherwise the next
     * sibling of this node or of the nearest ancestor that has one, climbing no higher than
     * absoluteRoot. It returns null when no node follows.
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

    /**
     * The new instance takes only the QName; the walk state is not copied.
     */
    @Override
    public NodeSet copy() {
        return new PrecedingNameSpaceAxis(name);
    }

}
