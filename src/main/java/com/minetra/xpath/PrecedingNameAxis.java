/*
 * Finds the elements on the XPath preceding axis whose local name and namespace both match a
 * QName. These are elements that come before the context node in document order but are not its
 * ancestors. The context is first reduced to a node inside the tree, and the chain of ancestors
 * from the outermost one down to that node is collected. Each ancestor's earlier descendants are
 * then walked in document order, stopping at the next ancestor on the chain. getFirst and getNext
 * share the cursor, the current sentinel and the ancestor iterator, so getNext is valid only after
 * getFirst has returned a node.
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

public class PrecedingNameAxis extends NameAxis {

    // preceding::x
    // for each node1,node2 under aRoot do // two for's
    // if !(node1 a member of A[I])
    // continue
    // if (node1 following node2 || node1 ancestor node2 || node1 descendant node2)
    // continue
    // node2 a result

    // compute A[i-1] from A[i]
    // (under # rewrite A[i]=A[i-1]\D[i-1]\{fi-1[i-1]})
    // computing A[I] is done by finding the ancestors of the context node (which are
    // all preceded by this context node, but not in D[i-2] anymore.)
    // Now it is needed to find nodes between the ancestors that are positioned
    // before the ancestors.

    private transient Vector<DomLocation> ancestors;
    /**
     * Ancestor at which the current part of the walk stops; reaching it means every node under the
     * previous ancestor that comes before it has been visited.
     */
    private transient DomLocation currentSentinel;
    /**
     * Stays positioned between calls, so getNext carries on with the ancestor after
     * currentSentinel instead of rebuilding the chain.
     */
    private transient Iterator<DomLocation> ancestorsIterator;
    
    public PrecedingNameAxis(QName name) {
        super(name);
    }

    /**
     * The walk yields results in document order, so the first result found is also the earliest
     * one.
     */
    @Override
    public DomLocation getMin() {
        return getFirst();
    }

    @Override
    public DomLocation getFirst() {
        // Nothing comes before the absolute root, so the axis is empty.
        if (contextNode.equals(absoluteRoot)) {
            currentNode = null;
            return currentNode;
        }
        DomLocation sentinel;
        // Attributes and namespace nodes are not children of any node, so the walk ends at their
        // owner element or parent instead; node types 301 and 302 start from the node returned by
        // getContNode.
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
        // A context that reduces to the root itself has no preceding nodes.
        if (sentinel.equals(absoluteRoot)) {
            currentNode = null;
            return currentNode;
        }
        currentNode = sentinel;
        ancestors = new Vector<DomLocation>();
        // Prepending while climbing leaves the list outermost first, with the sentinel last; e.g.
        // if oneUp from sentinel c gives b, then a, then null, the list is [a, b, c].
        while (currentNode != null) {
            ancestors.insertElementAt(currentNode, 0);
            currentNode = currentNode.oneUp(absoluteRoot);
        }
        currentIndex = 0;
        ancestorsIterator = ancestors.iterator();
        if (ancestorsIterator.hasNext()) {
            currentNode = ancestorsIterator.next();
            // The QName's codes are resolved in the outermost node's name base before any
            // comparison is made.
            setCodes(currentNode.getNameBase());
        }
        while (ancestorsIterator.hasNext()) {
            currentSentinel = ancestorsIterator.next();
            // walk the nodes in document order up to the next ancestor
            DomLocation oldNode = currentNode;
            // The next ancestor is a child of this node, so this node has children; every node met
            // from its first child up to that ancestor precedes the context without containing it.
            currentNode = (DomLocation) currentNode.getFirstChild();
            // After leaving a library child that is not locked with its parent, the codes are
            // re-read from the new node's name base, so later comparisons use that base.
            if (currentNode != null 
                    && oldNode instanceof MinetraLibraryChildIf 
                    && ! ((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                setCodes(currentNode.getNameBase());
            }
            while (!currentSentinel.equals(currentNode)) {
                // A match must be an element whose postfix and namespace URI codes both equal the
                // resolved codes.
                if (currentNode.getNodeType() == Node.ELEMENT_NODE 
                        && ((DomElement) currentNode).getNameBasePostfixCode() == nameBasePostfixCode 
                        && ((DomElement) currentNode).getNameBaseNamespaceURICode() == nameBaseNamespaceURICode) {
                    // The first hit is the farthest preceding match, so its reverse-axis position
                    // is the total count; e.g. with three matches it gets 3, and getNext then
                    // gives 2 and 1.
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
            // The next part of the walk resumes from the ancestor itself, starting at its first
            // child.
            currentNode = currentSentinel;
        }
        currentNode = null;
        return currentNode;
    }

    /**
     * Finishes the part of the walk that ends at currentSentinel, then goes through the remaining
     * ancestors as getFirst does, lowering currentIndex by one for each result.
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
                    && ((DomElement) currentNode).getNameBasePostfixCode() == nameBasePostfixCode 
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
        // The walk has reached the sentinel; if the node just left was an unlocked library child,
        // the codes are refreshed from the sentinel's base before descending into it.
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
                        && ((DomElement) currentNode).getNameBasePostfixCode() == nameBasePostfixCode 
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
        // The ancestor chain is used up, so no preceding match remains.
        currentNode = null;
        return currentNode;
    }

    /**
     * Repeats the walk with local cursor and codes, so a call from getFirst in the middle of a
     * walk leaves currentNode, currentSentinel and the code fields untouched; the count is cached
     * in size, where -1 means not yet counted.
     */
    @Override
    public int getSize() {
        DomLocation cNode;
        DomLocation cSentinel;
        DomLocation sentinel;
        DomLocation oldNode;
        int postfixCode = 0;
        int namespaceUriCode = 0;
        if (size != -1) {
            return size;
        }
        if (contextNode.equals(absoluteRoot)) {
            size = 0;
            return size;
        }
        // size is zeroed here because it also serves as the running counter.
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
            // The codes are looked up directly by local part and namespace URI rather than through
            // setCodes, so the fields that getNext compares against stay as they were.
            postfixCode = cNode.getNameBase().get(name.getLocalPart());
            namespaceUriCode = cNode.getNameBase().get(name.getNamespaceUri());
        }
        while (ancestorIterator.hasNext()) {
            cSentinel = ancestorIterator.next();
            // walk the nodes in document order up to the next ancestor
            oldNode = cNode;
            cNode = (DomLocation) cNode.getFirstChild();
            if (cNode != null 
                    && oldNode instanceof MinetraLibraryChildIf 
                    && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                postfixCode = cNode.getNameBase().get(name.getLocalPart());
                namespaceUriCode = cNode.getNameBase().get(name.getNamespaceUri());
            }
            while (!cSentinel.equals(cNode)) {
                if (cNode.getNodeType() == Node.ELEMENT_NODE 
                        && ((DomElement) cNode).getNameBasePostfixCode() == postfixCode 
                        && ((DomElement) cNode).getNameBaseNamespaceURICode() == namespaceUriCode) {
                    size++;
                } 
                oldNode = cNode; 
                cNode = getNext(cNode);
                if (cNode != null 
                        && oldNode instanceof MinetraLibraryChildIf 
                        && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                    postfixCode = cNode.getNameBase().get(name.getLocalPart());
                    namespaceUriCode = cNode.getNameBase().get(name.getNamespaceUri());
                }
            }
            oldNode = cNode;
            cNode = cSentinel;
            if (oldNode instanceof MinetraLibraryChildIf 
                    && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                postfixCode = cNode.getNameBase().get(name.getLocalPart());
                namespaceUriCode = cNode.getNameBase().get(name.getNamespaceUri());
            }
        }
        return size;
    }

    /**
     * Returns the next node in document order: the node's first child if it has one; otherwise the
     * next sibling of the node or of its nearest ancestor that has one. It never climbs past
     * absoluteRoot and returns null at the end; e.g. for a last leaf under b whose next sibling is
     * c, it gives c.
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
        // Only the QName is passed on; the cursor and the ancestor chain start fresh.
        return new PrecedingNameAxis(name);
    }

}
