package com.minetra.xpath;

import com.minetra.dom.DomNodeLocation;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import org.w3c.dom.Node;

/**
 * Axis that matches the elements following the context node that have a
 * given local name and namespace.
 */
public class NamespacedElementAxis extends NamedNodeTest {

    public NamespacedElementAxis(QName2 name) {
        super(name);
    }

    @Override
    public DomNodeLocation firstNode() {
        return restart();
    }

	/**
	 * Start of the walk: the node after the context node in document order, skipping its
	 * descendants. Locations of type 301 start from their base node, type 302 from the base node
	 * of its end location, attributes from their owner and type 202 from its parent. Returns null
	 * at the root or when nothing follows within it.
	 */
	private DomNodeLocation findFirstCandidate() {
		DomNodeLocation cNode = contextNode;
		if (cNode.equals(rootNode))
			return null;
		short type = contextNode.getNodeType();
		if (type == 301)
			cNode = contextNode.getBaseNode();
		else if (cNode.getNodeType() == 302)
			cNode = contextNode.getEndLocation().getBaseNode();
		else if (cNode.getNodeType() == Node.ATTRIBUTE_NODE)
			cNode = ((com.minetra.dom.DomAttr) cNode)
					.getOwnerNode();
		else if (cNode.getNodeType() == 202)
			cNode = (DomNodeLocation) cNode.getParentNode();

		// Climbs until an ancestor has a next sibling; getParentWithin keeps the climb inside
		// rootNode.
		while (!cNode.equals(rootNode)) {
			if (cNode.getNextSibling() != null)
				return (DomNodeLocation) cNode.getNextSibling();

			cNode = cNode.getParentWithin(rootNode);
		}
		return null;
	}

    @Override
    public DomNodeLocation restart() {
        index = 0;
        currentNode = findFirstCandidate();

        if (currentNode != null) {
            // Codes are resolved from the first candidate's name table, and again whenever the
            // walk leaves a node that does not lock with its parent. This way the codes compared
            // come from the table of the node reached.
            resolveCodes(currentNode.getNameTable());
        }
        while (currentNode != null) {
            // Only elements match, and both the local name code and the namespace code must be
            // equal.
            if (currentNode.getNodeType() == Node.ELEMENT_NODE
                    && ((com.minetra.dom.DomElement)currentNode).getLocalNameCode() == localNameCode
                    && ((com.minetra.dom.DomElement)currentNode).getUriCode() == uriCode) {
                index++;
                break;
            }
            DomNodeLocation oldNode = currentNode;
            currentNode = nextInDocumentOrder(currentNode);
            if (currentNode != null
                    && oldNode instanceof MinetraLibraryChildIf
                    && !((MinetraLibraryChildIf)oldNode).locksWithParent())
                resolveCodes(currentNode.getNameTable());
        }

        return currentNode;
    }

    @Override
    public DomNodeLocation nextNode() {
        // Resumes from the last match, so restart must run first; descendants of that match are
        // visited too.
        DomNodeLocation oldNode = currentNode;
        currentNode = nextInDocumentOrder(currentNode);
        if (currentNode != null
                && oldNode instanceof MinetraLibraryChildIf
                && !((MinetraLibraryChildIf)oldNode).locksWithParent())
            resolveCodes(currentNode.getNameTable());
        while (currentNode != null) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE
                    && ((com.minetra.dom.DomElement)currentNode).getLocalNameCode() == localNameCode
                    && ((com.minetra.dom.DomElement)currentNode).getUriCode() == uriCode) {
                index++;
                break;
            }
            oldNode = currentNode;
            currentNode = nextInDocumentOrder(currentNode);
            if (currentNode != null
                    && oldNode instanceof MinetraLibraryChildIf
                    && !((MinetraLibraryChildIf)oldNode).locksWithParent())
                resolveCodes(currentNode.getNameTable());
        }
        return currentNode;
    }

    @Override
    public int getSize() {
        if (size != -1) {
            return size;
        }
        // Uses local codes instead of resolveCodes, so counting leaves the codes used by restart
        // and nextNode unchanged.
        int npfCode = 0, nnsCode = 0;
        size = 0;
        DomNodeLocation cNode = findFirstCandidate();
        if (cNode != null) {
            npfCode = cNode.getNameTable().get(
                    expandedName.getLocalPart());
            nnsCode = cNode.getNameTable().get(
                    expandedName.getNamespaceUri());
        }

        while (cNode != null) {
            if (cNode.getNodeType() == Node.ELEMENT_NODE
                    && ((com.minetra.dom.DomElement)cNode).getLocalNameCode() == npfCode
                    && ((com.minetra.dom.DomElement)cNode).getUriCode() == nnsCode) {
                size++;
            }
            DomNodeLocation oldNode = cNode;
            cNode = nextInDocumentOrder(cNode);
            if (cNode != null
                    && oldNode instanceof MinetraLibraryChildIf
                    && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                npfCode = cNode.getNameTable().get(
                        expandedName.getLocalPart());
                nnsCode = cNode.getNameTable().get(
                        expandedName.getNamespaceUri());
            }
        }
        return size;
    }

    /**
     * Preorder step: first child if any, else the next sibling of the nearest ancestor that has
     * one. Returns null once rootNode is reached.
     */
    private DomNodeLocation nextInDocumentOrder(DomNodeLocation node) {
        if (node.hasChildNodes())
            return (DomNodeLocation) node.getFirstChild();

        while (!node.equals(rootNode)) {
            if (node.getNextSibling() != null)
                return (DomNodeLocation) node.getNextSibling();
            node = node.getParentWithin(rootNode);
        }
        return null;
    }

    @Override
    public NodeSet copy() {
        // Only the name is carried over; context must be set on the copy.
        return new NamespacedElementAxis(expandedName);
    }
}
