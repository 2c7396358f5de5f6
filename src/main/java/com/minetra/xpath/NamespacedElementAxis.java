/*
 * Walks the nodes after the context node in document order inside rootNode and keeps the elements
 * whose local-name code and namespace code both match the QName. findFirstCandidate picks the
 * start past the context node's subtree, and nextInDocumentOrder steps child first, then sibling,
 * then up. Both codes come from a node's name base and are looked up again whenever the walk
 * leaves a MinetraLibraryChildIf node whose locksWithParent is false. restart finds the first
 * match, nextNode resumes from currentNode, and getSize repeats the walk with local codes.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.DomRange;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

/**
 * Axis that matches the elements following the context node that have a
 * given local name and namespace.
 */
public class NamespacedElementAxis extends NamedNodeTest {

    /**
     * The QName supplies both the local part and the namespace URI that a match must have.
     */
    public NamespacedElementAxis(QName2 name) {
        super(name);
    }

    @Override
    public DomLocation firstNode() {
        return restart();
    }

	/**
	 * Start of the walk: the node after the context node in document order, skipping its
	 * descendants. Locations of type 301 start from their base node, type 302 from the base node
	 * of its end location, attributes from their owner's first child (or after the owner when it
	 * has none) and type 202 from its parent. Returns null at the root or when nothing follows
	 * within it.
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
			cNode = ((com.minetra.dom.DomAttr) cNode)
					.getOwnerNode();
			if (cNode.hasChildNodes())
				return (DomLocation) cNode.getFirstChild();
		}
		else if (cNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE)
			cNode = (DomLocation) cNode.getParentNode();

		// Climbs until an ancestor has a next sibling; oneUp keeps the climb inside
		// rootNode.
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
            // The codes are resolved against the first candidate's name base; when there is no
            // candidate, null is returned without resolving.
            resolveCodes(currentNode.getNameBase());
        }
        while (currentNode != null) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE
                    && ((com.minetra.dom.DomElement)currentNode).getNameBasePostfixCode() == localNameCode
                    && ((com.minetra.dom.DomElement)currentNode).getNameBaseNamespaceURICode() == uriCode) {
                index++;
                break;
            }
            DomLocation oldNode = currentNode;
            currentNode = nextInDocumentOrder(currentNode);
            // Leaving a MinetraLibraryChildIf node that does not lock with its parent makes the
            // codes be resolved again from the name base of the node just reached, so both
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
        // Needs restart to have run and returned a node; the walk continues from currentNode, so
        // the current match itself is not returned again.
        DomLocation oldNode = currentNode;
        currentNode = nextInDocumentOrder(currentNode);
        if (currentNode != null
                && oldNode instanceof MinetraLibraryChildIf
                && !((MinetraLibraryChildIf)oldNode).locksWithParent())
            resolveCodes(currentNode.getNameBase());
        while (currentNode != null) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE
                    && ((com.minetra.dom.DomElement)currentNode).getNameBasePostfixCode() == localNameCode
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
        // Local copies of the codes keep counting from changing the fields restart and nextNode
        // compare against; both stay 0 only when there is no candidate and the count is 0.
        int npfCode = 0, nnsCode = 0;
        size = 0;
        DomLocation cNode = findFirstCandidate();
        if (cNode != null) {
            npfCode = cNode.getNameBase().get(
                    expandedName.getLocalPart());
            nnsCode = cNode.getNameBase().get(
                    expandedName.getNamespaceUri());
        }

        while (cNode != null) {
            if (cNode.getNodeType() == Node.ELEMENT_NODE
                    && ((com.minetra.dom.DomElement)cNode).getNameBasePostfixCode() == npfCode
                    && ((com.minetra.dom.DomElement)cNode).getNameBaseNamespaceURICode() == nnsCode) {
                size++;
            }
            DomLocation oldNode = cNode;
            cNode = nextInDocumentOrder(cNode);
            // Same re-lookup condition as iteration, so getSize counts exactly what restart and
            // nextNode would return.
            if (cNode != null
                    && oldNode instanceof MinetraLibraryChildIf
                    && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                npfCode = cNode.getNameBase().get(
                        expandedName.getLocalPart());
                nnsCode = cNode.getNameBase().get(
                        expandedName.getNamespaceUri());
            }
        }
        return size;
    }

    /**
     * Example: from a leaf whose parent has a next sibling, this climbs one level with oneUp and
     * returns that sibling; at rootNode it returns null.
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
        // The copy has no context until setContext is called.
        return new NamespacedElementAxis(expandedName);
    }
}
