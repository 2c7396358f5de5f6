/*
 * Walks the nodes after the context node in document order inside rootNode and keeps the elements
 * whose namespace code matches the QName's namespace, whatever their local name.
 * findFirstCandidate picks the start past the context node's subtree, and nextInDocumentOrder
 * steps child first. The namespace code is looked up in a node's name base and again whenever the
 * walk leaves a MinetraLibraryChildIf node whose locksWithParent is false. restart resolves the
 * codes and finds the first match, and nextNode continues from currentNode.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.DomRange;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

/**
 * Axis that matches the elements following the context node that are in a
 * given namespace.
 * 
 * 
 */

public class NamespaceAxis extends NamedNodeTest {

    /**
     * Constructor taking a QName2, specifying the namespace to match.
     * 
     * @param name
     *            the name whose namespace the nodes must have
     */
    public NamespaceAxis(QName2 name) {
        super(name);
    }

    @Override
    public DomLocation firstNode() {
        return restart();
    }

	/**
	 * Start of the walk: the node after the context node in document order, skipping its
	 * descendants. Types 301 and 302 start from a base node, attributes from their owner's first
	 * child (or after the owner when it has none) and type 202 from its parent. Returns null at the
	 * root or when nothing follows.
	 */
	private DomLocation findFirstCandidate() {
		DomLocation cNode = contextNode;
		if (cNode.equals(rootNode))
			return null;
		short type = contextNode.getNodeType();
		if (type == 301)
			cNode = contextNode.getContNode();
		else if (cNode.getNodeType() == 302)
			cNode = ((DomRange) contextNode).getEnd().getContNode();
		else if (cNode.getNodeType() == Node.ATTRIBUTE_NODE) {
			cNode = ((com.minetra.dom.DomAttr) cNode).getOwnerNode();
			if (cNode.hasChildNodes())
				return (DomLocation) cNode.getFirstChild();
		}
		else if (cNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE)
			cNode = (DomLocation) cNode.getParentNode();

		// oneUp keeps the climb inside rootNode.
		while (!cNode.equals(rootNode)) {
			if (cNode.getNextSibling() != null)
				return (DomLocation) cNode.getNextSibling();

			cNode = cNode.oneUp(rootNode);
		}
		return null;
	}

    @Override
    public DomLocation restart() {
        index = 0;
        currentNode = findFirstCandidate();

        if (currentNode != null) {
            // Codes are resolved against the first candidate's name base; with no candidate
            // nothing is resolved and null is returned.
            resolveCodes(currentNode.getNameBase());
        }
        while (currentNode != null) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE
                    && ((com.minetra.dom.DomElement)currentNode).getNameBaseNamespaceURICode() == uriCode) {
                index++;
                break;
            }
            DomLocation oldNode = currentNode;
            currentNode = nextInDocumentOrder(currentNode);
            // After stepping off a MinetraLibraryChildIf node that does not lock with its parent,
            // the codes are resolved again in the name base of the node just reached, so later
            // comparisons use that node's table.
            if (currentNode != null
                    && oldNode instanceof MinetraLibraryChildIf
                    && !((MinetraLibraryChildIf)oldNode).locksWithParent())
                resolveCodes(currentNode.getNameBase());
        }

        return currentNode;
    }

    @Override
    public DomLocation nextNode() {
        // Needs restart to have returned a node, since the walk resumes from currentNode.
        DomLocation oldNode = currentNode;
        currentNode = nextInDocumentOrder(currentNode);
        if (currentNode != null
                && oldNode instanceof MinetraLibraryChildIf
                && !((MinetraLibraryChildIf)oldNode).locksWithParent())
            resolveCodes(currentNode.getNameBase());
        while (currentNode != null) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE
                    && ((com.minetra.dom.DomElement)currentNode).getNameBaseNamespaceURICode() == uriCode) {
                index++;
                break;
            }
            oldNode = currentNode;
            currentNode = nextInDocumentOrder(currentNode);
            if (currentNode != null
                    && oldNode instanceof MinetraLibraryChildIf
                    && !((MinetraLibraryChildIf)oldNode).locksWithParent())
                resolveCodes(currentNode.getNameBase());
        }
        return currentNode;
    }

    @Override
    public int getSize() {
        if (size != -1) {
            return size;
        }
        // nnsCode stays 0 only when there is no candidate, in which case the loop does not run and
        // size is 0.
        int nnsCode = 0;
        size = 0;
        DomLocation cNode = findFirstCandidate();
        if (cNode != null) {
            nnsCode = cNode.getNameBase().get(
                    expandedName.getNamespaceUri());
        }

        while (cNode != null) {
            if (cNode.getNodeType() == Node.ELEMENT_NODE
                    && ((com.minetra.dom.DomElement)cNode).getNameBaseNamespaceURICode() == nnsCode) {
                size++;
            }
            DomLocation oldNode = cNode;
            cNode = nextInDocumentOrder(cNode);
            // Mirrors the re-resolution in restart and nextNode so the count matches what
            // iteration returns.
            if (cNode != null
                    && oldNode instanceof MinetraLibraryChildIf
                    && !((MinetraLibraryChildIf)oldNode).locksWithParent())
                nnsCode = cNode.getNameBase().get(
                        expandedName.getNamespaceUri());
        }
        return size;
    }

    /**
     * Goes to the first child if there is one, otherwise to the next sibling of the node or of its
     * nearest ancestor below rootNode; oneUp keeps the climb inside rootNode.
     */
    private DomLocation nextInDocumentOrder(DomLocation node) {
        if (node.hasChildNodes())
            return (DomLocation) node.getFirstChild();

        while (!node.equals(rootNode)) {
            if (node.getNextSibling() != null)
                return (DomLocation) node.getNextSibling();
            node = node.oneUp(rootNode);
        }
        return null;
    }

    @Override
    public NodeSet copy() {
        return new NamespaceAxis(expandedName);
    }
}
