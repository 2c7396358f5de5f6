/*
 * Walks the descendants of contextNode, not the node itself, in document order, resuming from
 * currentNode on each nextNode and counting returned nodes in index. getSize repeats the walk once
 * and caches the count; size -1 means not yet counted.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

public class DescendantAxis extends NodeSet {
	public DescendantAxis() {
	}

	@Override
	public DomLocation firstNode() {
		return restart();
	}

	@Override
	public DomLocation restart() {
		index = 0;
		currentNode = nextInDocumentOrder(contextNode);
		if (currentNode != null) {
			index++;
		}
		return currentNode;
	}

	@Override
	public DomLocation nextNode() {
		currentNode = nextInDocumentOrder(currentNode);
		if (currentNode != null) {
			index++;
		}
		return currentNode;
	}

	@Override
	public int getSize() {
		if (size != -1) { return size; }
		size = 0;
		DomLocation tmpNode = nextInDocumentOrder(contextNode);
		while (tmpNode != null) {
			size++;
			tmpNode = nextInDocumentOrder(tmpNode);
		}
		return size;
	}

	private DomLocation nextInDocumentOrder(DomLocation node) {
		if (node.hasChildNodes()) { return (DomLocation) node.getFirstChild(); }

		// Climbing stops on reaching contextNode, so the walk stays inside its subtree; a
		// childless context yields null at once.
		while (!node.equals(contextNode)) {
			if (node.getNextSibling() != null) { return (DomLocation) node.getNextSibling(); }
			node = node.oneUp(rootNode);
		}

		return null;
	}

	@Override
	public NodeSet copy() {
		return new DescendantAxis();
	}
}
