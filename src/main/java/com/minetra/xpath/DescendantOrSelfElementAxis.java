/*
 * Returns contextNode and its descendants in document order, keeping only element nodes; a context
 * that is not an element is skipped, but its subtree is still walked. index counts the elements
 * returned, and getSize counts them once and caches the result in size.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import org.w3c.dom.Node;

public class DescendantOrSelfElementAxis extends NodeSet {
	public DescendantOrSelfElementAxis() {
	}

	@Override
	public DomLocation firstNode() {
		return restart();
	}

	@Override
	public DomLocation restart() {
		index = 0;
		currentNode = contextNode;
		// Starts with the context itself, so an element context is the first result and index
		// becomes 1.
		while (currentNode != null) {
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
				index++;
				break;
			}
			currentNode = nextInDocumentOrder(currentNode);
		}
		return currentNode;
	}

	@Override
	public DomLocation nextNode() {
		currentNode = nextInDocumentOrder(currentNode);
		while (currentNode != null) {
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
				index++;
				break;
			}
			currentNode = nextInDocumentOrder(currentNode);
		}
		return currentNode;
	}

	@Override
	public int getSize() {
		if (size != -1) { return size; }
		size = 0;
		DomLocation tmpNode = contextNode;
		while (tmpNode != null) {
			if (tmpNode.getNodeType() == Node.ELEMENT_NODE) {
				size++;
			}
			tmpNode = nextInDocumentOrder(tmpNode);
		}
		return size;
	}

	private DomLocation nextInDocumentOrder(DomLocation node) {
		if (node.hasChildNodes()) { return (DomLocation) node.getFirstChild(); }

		// Climbing stops back at contextNode, keeping the walk inside its subtree.
		while (!node.equals(contextNode)) {
			if (node.getNextSibling() != null) { return (DomLocation) node.getNextSibling(); }
			node = node.oneUp(rootNode);
		}

		return null;
	}

	@Override
	public NodeSet copy() {
		return new DescendantOrSelfElementAxis();
	}
}
