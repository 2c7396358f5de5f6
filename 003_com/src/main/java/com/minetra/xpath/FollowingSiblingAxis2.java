package com.minetra.xpath;

import com.minetra.dom.DomNodeLocation;

import org.w3c.dom.Node;

/**
 * Following-sibling axis with no node test: every next sibling is selected, whatever its node
 * type.
 */
public class FollowingSiblingAxis2 extends NodeSet {

	@Override
	public DomNodeLocation firstNode() {
		return restart();
	}

	@Override
	public DomNodeLocation restart() {
		index = 0;
		if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE
				|| contextNode.getNodeType() == 202) {
			currentNode = null;
			return currentNode;
		}
		if (contextNode.equals(rootNode)) {
			currentNode = null;
			return currentNode;
		}
		currentNode = (DomNodeLocation) contextNode.getNextSibling();
		if (currentNode != null)
			++index;

		return currentNode;
	}

	@Override
	public DomNodeLocation nextNode() {

		// Call only after restart or nextNode returned a node; currentNode is dereferenced without
		// a null check.
		currentNode = (DomNodeLocation) currentNode.getNextSibling();
		if (currentNode != null)
			++index;

		return currentNode;
	}

	@Override
	public int getSize() {
		if (size != -1)
			return size;
		size = 0;

		if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE
				|| contextNode.getNodeType() == 202) {
			return size;
		}
		if (contextNode.equals(rootNode)) {
			return size;
		}

		DomNodeLocation cNode = (DomNodeLocation) contextNode.getNextSibling();
		while (cNode != null) {
			++size;
			cNode = (DomNodeLocation) cNode.getNextSibling();
		}
		return size;
	}

	@Override
	public NodeSet copy() {
		return new FollowingSiblingAxis2();
	}
}
