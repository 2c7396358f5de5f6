package com.minetra.xpath;

import com.minetra.dom.DomNodeLocation;

import org.w3c.dom.Node;

/**
 * AllNodesAxis returns every node following the context node in document
 * order, without any node test.
 * 
 * 
 */
public class AllNodesAxis extends NodeSet {

    @Override
    public DomNodeLocation firstNode() {
        return restart();
    }

	/**
	 * Start of the walk: the node after the context node in document order, skipping its
	 * descendants. Returns null at the root or when nothing follows.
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
			cNode = ((com.minetra.dom.DomAttr) cNode).getOwnerNode();
		else if (cNode.getNodeType() == 202)
			cNode = (DomNodeLocation) cNode.getParentNode();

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
            // Every candidate is returned, so index counts all nodes visited.
            index++;
        }
        return currentNode;
    }

    @Override
    public DomNodeLocation nextNode() {
        currentNode = nextInDocumentOrder(currentNode);
        if (currentNode != null) {
            index++;
        }
        return currentNode;
    }

    @Override
    public int getSize() {
        if (size != -1) {
            return size;
        }
        // Walks from the first candidate independently of the current position; every node up to
        // the end of rootNode counts.
        size = 0;
        DomNodeLocation cNode = findFirstCandidate();

        while (cNode != null) {
            size++;
            cNode = nextInDocumentOrder(cNode);
        }
        return size;
    }

    /**
     * Preorder step: first child, else the next sibling of the nearest ancestor that has one.
     * Returns null at rootNode.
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
        return new AllNodesAxis();
    }

}
