/*
 * Walks the descendants of contextNode in document order, skipping every node that is not an
 * element; index counts only the elements returned. getSize counts the same elements once and
 * caches the result in size.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import org.w3c.dom.Node;

public class DescendantElementAxis extends NodeSet {
	public DescendantElementAxis() {
	}

	@Override
	public DomLocation firstNode() {
		return restart();
	}

	@Override
	public DomLocation restart() {
		index = 0;
		currentNode = nextInDocumentOrder(contextNode);
		// Skips non-element nodes until an element or the end of the subtree is reached; a subtree
		// without elements leaves currentNode null and index 0.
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
		DomLocation tmpNode = nextInDocumentOrder(contextNode);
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

		// Stops climbing at contextNode so only its subtree is visited.
		while (!node.equals(contextNode)) {
			if (node.getNextSibling() != null) { return (DomLocation) node.getNextSibling(); }
			node = node.oneUp(rootNode);
		}

		return null;
	}

	@Override
	public NodeSet copy() {
		return new DescendantElementAxis();
	}
}
