/*
 * Returns the nodes of type nodeType among a start node and its descendants in document order, and
 * a text test also matches CDATA sections. The start node is contextNode, or the getStart() node
 * for a 302 context. The walk both begins at that node and stops climbing there. getSize repeats
 * the walk and caches the count in size.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import org.w3c.dom.Node;

public class DescendantOrSelfNodeTypeAxis extends TypedNodeSet {
	public DescendantOrSelfNodeTypeAxis(short nodeType) {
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
		// The start node is tested itself before any descendant, so a matching start is the first
		// result, with index 1.
		currentNode = startNode();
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
		// Needs currentNode from a non-empty restart; each call resumes after the last match.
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

		DomLocation tmpNode = startNode();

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

	/**
	 * The node the walk starts from and stops at: for a 302 node its start point (if that is null,
	 * the result is empty), else contextNode.
	 */
	private DomLocation startNode() {
		return contextNode.getNodeType() == 302 ? contextNode.getStart() : contextNode;
	}

	private DomLocation nextInDocumentOrder(DomLocation node) {
		if (node.hasChildNodes()) { return (DomLocation) node.getFirstChild(); }

		// stops at the node the walk started from
		DomLocation stop = startNode();
		// startNode() is evaluated again on each call, so contextNode must not change between
		// restart and the last nextNode.
		while (!node.equals(stop)) {
			if (node.getNextSibling() != null) { return (DomLocation) node.getNextSibling(); }
			node = node.oneUp(rootNode);
		}

		return null;
	}

	@Override
	public NodeSet copy() {
		return new DescendantOrSelfNodeTypeAxis(nodeType);
	}
}
