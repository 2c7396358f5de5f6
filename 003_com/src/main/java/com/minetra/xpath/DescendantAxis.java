package com.minetra.xpath;

import com.minetra.dom.DomNodeLocation;

/**
 * All descendants of the context node in document order, excluding the node itself, with no type
 * filter.
 */
public class DescendantAxis extends NodeSet {
	public DescendantAxis() {
	}

	@Override
	public DomNodeLocation firstNode() {
		return restart();
	}

	@Override
	public DomNodeLocation restart() {
		index = 0;
		// index counts the nodes returned so far, so it is 1 after the first node.
		currentNode = nextInDocumentOrder(contextNode);
		if (currentNode != null) {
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
		// A separate walk does the count, so the iteration position is untouched. The result is
		// cached.
		if (size != -1) { return size; }
		size = 0;
		DomNodeLocation tmpNode = nextInDocumentOrder(contextNode);
		while (tmpNode != null) {
			size++;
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
		return new DescendantAxis();
	}
}
