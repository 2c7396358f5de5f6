package com.minetra.xpath;

import com.minetra.dom.DomNodeLocation;

/**
 * Element (type 1) descendants of the context node in document order, excluding the context node.
 */
public class DescendantElementAxis extends NodeSet {
	public DescendantElementAxis() {
	}

	@Override
	public DomNodeLocation firstNode() {
		return restart();
	}

	@Override
	public DomNodeLocation restart() {
		index = 0;
		// The walk starts at the first descendant, so a context element is never returned.
		currentNode = nextInDocumentOrder(contextNode);
		while (currentNode != null) {
			if (currentNode.getNodeType() == 1) {
				index++;
				break;
			}
			currentNode = nextInDocumentOrder(currentNode);
		}
		return currentNode;
	}

	@Override
	public DomNodeLocation nextNode() {
		// The walk advances before testing so the current element is not returned twice.
		currentNode = nextInDocumentOrder(currentNode);
		while (currentNode != null) {
			if (currentNode.getNodeType() == 1) {
				index++;
				break;
			}
			currentNode = nextInDocumentOrder(currentNode);
		}
		return currentNode;
	}

	@Override
	public int getSize() {
		// Counted once with a separate walk, then cached.
		if (size != -1) { return size; }
		size = 0;
		DomNodeLocation tmpNode = nextInDocumentOrder(contextNode);
		while (tmpNode != null) {
			if (tmpNode.getNodeType() == 1) {
				size++;
			}
			tmpNode = nextInDocumentOrder(tmpNode);
		}
		return size;
	}

	private DomNodeLocation nextInDocumentOrder(DomNodeLocation node) {
		if (node.hasChildNodes()) { return (DomNodeLocation) node.getFirstChild(); }

		while (!node.equals(contextNode)) {
			if (node.getNextSibling() != null) { return (DomNodeLocation) node.getNextSibling(); }
			node = node.getParent(rootNode);
		}

		return null;
	}

	@Override
	public NodeSet copy() {
		return new DescendantElementAxis();
	}
}
