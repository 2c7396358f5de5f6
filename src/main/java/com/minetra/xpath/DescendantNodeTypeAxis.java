/*
 * Walks the descendants of contextNode in document order and returns those whose DOM node type
 * equals nodeType; a request for text nodes also returns CDATA sections. index counts the matches
 * returned, and getSize counts them once and caches the result in size. The type test is repeated
 * in restart, nextNode and getSize, so any change to matching must be made in all three.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import org.w3c.dom.Node;

public class DescendantNodeTypeAxis extends TypedNodeSet {
	public DescendantNodeTypeAxis(short nodeType) {
		super(nodeType);
	}

	@Override
	public DomLocation firstNode() {
		return restart();
	}

	@Override
	public DomLocation restart() {
		short curNodeType;
		index = 0;
		currentNode = nextInDocumentOrder(contextNode);
		// Example: with nodeType 3 and children text, childless element, CDATA, restart returns
		// the text node and the next nextNode returns the CDATA section, skipping the element.
		while (currentNode != null) {
			curNodeType = currentNode.getNodeType();
			// text (3) also matches CDATA sections (4)
			if (nodeType == Node.TEXT_NODE) {
				if (curNodeType == Node.TEXT_NODE
						|| curNodeType == Node.CDATA_SECTION_NODE) {
					index++;
					break;
				}
			}
			else if (curNodeType == nodeType) {
				index++;
				break;
			}
			currentNode = nextInDocumentOrder(currentNode);
		}
		return currentNode;
	}

	@Override
	public DomLocation nextNode() {
		short curNodeType;
		currentNode = nextInDocumentOrder(currentNode);
		while (currentNode != null) {
			curNodeType = currentNode.getNodeType();
			if (nodeType == Node.TEXT_NODE) {
				if (curNodeType == Node.TEXT_NODE
						|| curNodeType == Node.CDATA_SECTION_NODE) {
					index++;
					break;
				}
			}
			else if (curNodeType == nodeType) {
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
		short curNodeType;
		DomLocation tmpNode = nextInDocumentOrder(contextNode);
		while (tmpNode != null) {
			curNodeType = tmpNode.getNodeType();
			if (nodeType == Node.TEXT_NODE) {
				if (curNodeType == Node.TEXT_NODE
						|| curNodeType == Node.CDATA_SECTION_NODE) {
					size++;
				}
			}
			else if (curNodeType == nodeType) {
				size++;
			}
			tmpNode = nextInDocumentOrder(tmpNode);
		}
		return size;
	}

	private DomLocation nextInDocumentOrder(DomLocation node) {
		if (node.hasChildNodes()) { return (DomLocation) node.getFirstChild(); }

		// Climbing ends at contextNode, bounding the walk to its subtree.
		while (!node.equals(contextNode)) {
			if (node.getNextSibling() != null) { return (DomLocation) node.getNextSibling(); }
			node = node.oneUp(rootNode);
		}

		return null;
	}

	@Override
	public NodeSet copy() {
		return new DescendantNodeTypeAxis(nodeType);
	}
}
