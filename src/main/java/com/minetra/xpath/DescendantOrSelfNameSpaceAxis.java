package com.minetra.xpath;

import com.minetra.dom.DomElement;
import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import org.w3c.dom.Node;

/**
 * Provides a {@link NodeSet} that finds all (direct and indirect) children nodes of a context node
 * that have the same namespace as a specified node, and includes the context node if it has the
 * same namespace.
 * 
 */
public class DescendantOrSelfNameSpaceAxis extends NameAxis {

    /**
     * Constructs an axis given the name to search on.
     * 
     * @param nm
     *            name upon which to search
     */
    public DescendantOrSelfNameSpaceAxis(QName nm) {
        super(nm);
    }

    /**
     * Retrieve the node that comes first in the document order.
     * 
     * @return first node in the nodeset or null
     */
    @Override
    public DomLocation getMin() {
        return getFirst();
    }

    /**
     * Returns the node that comes first in the document order.
     * 
     * @return first node in the nodeset or null
     */
    @Override
    public DomLocation getFirst() {
        currentIndex = 0;
        // Unlike the descendant-only axis, the context node is the first candidate here.
        currentNode = contextNode;
        // The namespace code is looked up in the context node's name base and compared as an
        // integer.
        setCodes(currentNode.getNameBase());

        while (currentNode != null) {
            // Only nodes of type 1 can match, and they are cast to DomElement for the comparison.
            if ((currentNode.getNodeType() == Node.ELEMENT_NODE)
                    && (((DomElement) currentNode).getNameBaseNamespaceURICode() == nameBaseNamespaceURICode)) {
                currentIndex++;
                break;
            }

            DomLocation oldNode = currentNode;
            currentNode = getNext(currentNode);

            if (currentNode != null) {
                // After leaving a MinetraLibraryChildIf that does not lock with its parent, the
                // codes are read again from the next node's name base.
                if (oldNode instanceof MinetraLibraryChildIf) {
                    if (!((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                        setCodes(currentNode.getNameBase());
                    }
                }

            }
        }

        return currentNode;

    }

    /**
     * Returns the next node if available, null if not.
     * 
     * @return next node in nodeset or null
     */
    @Override
    public DomLocation getNext() {
        // Resumes from currentNode, so getFirst must have run. The code refresh rule also applies
        // to this first step.
        DomLocation oldNode = currentNode;
        currentNode = getNext(currentNode);

        if (currentNode != null) {
            if (oldNode instanceof MinetraLibraryChildIf) {
                if (!((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                    setCodes(currentNode.getNameBase());
                }
            }
        }

        while (currentNode != null) {
            if ((currentNode.getNodeType() == Node.ELEMENT_NODE)
                    && (((DomElement) currentNode).getNameBaseNamespaceURICode() == nameBaseNamespaceURICode)) {
                currentIndex++;
                break;
            }

            oldNode = currentNode;
            currentNode = getNext(currentNode);
            if (currentNode != null) {
                if (oldNode instanceof MinetraLibraryChildIf) {
                    if (!((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                        setCodes(currentNode.getNameBase());
                    }
                }

            }
        }
        return currentNode;
    }

    /**
     * Returns the size of the node set.
     * 
     * @return nummer of nodes in the nodeset
     */
    @Override
    public int getSize() {
        if (size != -1) {
            return size;
        } else {
            int nnsCode = 0;
            size = 0;

            DomLocation cNode = contextNode;

            // A local nnsCode is used instead of setCodes, so the fields getNext relies on stay
            // unchanged.
            nnsCode = cNode.getNameBase().get(name.getNamespaceUri());

            while (cNode != null) {

                if ((cNode.getNodeType() == Node.ELEMENT_NODE)
                        && (((DomElement) cNode).getNameBaseNamespaceURICode() == nnsCode)) {
                    size++;
                }

                DomLocation oldNode = cNode;
                cNode = getNext(cNode);

                if (cNode != null) {
                    if (oldNode instanceof MinetraLibraryChildIf) {
                        if (!((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                            nnsCode = cNode.getNameBase().get(name.getNamespaceUri());
                        }
                    }

                }

            }

            return size;
        }
    }

    /**
     * Finds the node following aNode in document order, staying within the subtree of the context
     * node.
     * 
     * @param aNode
     *            node to retrieve the following node of
     */
    private DomLocation getNext(DomLocation aNode) {
        // This is a preorder step: the first child, or else the next sibling of the node or of its
        // nearest ancestor, stopping at contextNode. For example, with context A whose children
        // are B (containing C) and D, the steps after A are B, C, D, then null.
        if (aNode.hasChildNodes()) {
            return (DomLocation) aNode.getFirstChild();
        }

        while (!aNode.equals(contextNode)) {
            if (aNode.getNextSibling() != null) {
                return (DomLocation) aNode.getNextSibling();
            }
            aNode = aNode.oneUp(absoluteRoot);
        }
        return null;

    }

    /**
     * Returns a new instance that is a copy of this nodeset.
     * 
     * @return identical nodeset
     */
    @Override
    public NodeSet copy() {
        return new DescendantOrSelfNameSpaceAxis(name);
    }
}
