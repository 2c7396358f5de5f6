/*
 * Returns contextNode first and then its descendants in document order; a context of type 301 or
 * 302 yields nothing. getSize counts the same sequence once and caches it.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

public class DescendantOrSelfAxis extends NodeSet {
	public DescendantOrSelfAxis() {
	}

	@Override
	public DomLocation firstNode() {
		return restart();
	}

	@Override
	public DomLocation restart() {
		index = 0;
		currentNode = contextNode;
		// document (301) and version (302) nodes give an empty result
		if (currentNode.getNodeType() == 301
				|| currentNode.getNodeType() == 302) {
			currentNode = null;
		}
		else {
			index++;
		}
		return currentNode;
	}

	@Override
	public DomLocation nextNode() {
		// Needs a non-null currentNode from restart, since the walk resumes from it.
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
		DomLocation tmpNode = contextNode;
		if (tmpNode.getNodeType() == 301
				|| tmpNode.getNodeType() == 302) { return size; }

		// Example: a context with children a and b, where a has child c, is visited as context, a,
		// c, b, giving size 4.
		while (tmpNode != null) {
			size++;
			tmpNode = nextInDocumentOrder(tmpNode);
		}
		return size;

	}

	private DomLocation nextInDocumentOrder(DomLocation node) {
		if (node.hasChildNodes()) { return (DomLocation) node.getFirstChild(); }

		while (!node.equals(contextNode)) {
			if (node.getNextSibling() != null) { return (DomLocation) node.getNextSibling(); }
			node = node.oneUp(rootNode);
		}

		return null;
	}

	@Override
	public NodeSet copy() {
		return new DescendantOrSelfAxis();
	}
}
