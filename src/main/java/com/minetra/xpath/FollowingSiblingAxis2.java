/*
 * Iterates every following sibling of the context node whatever its type, so text, comments and
 * elements all count. restart sets the first sibling and nextNode steps on from currentNode.
 * getSize counts the same siblings and caches the count in size. Attribute, namespace and root
 * contexts give none.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

public class FollowingSiblingAxis2 extends NodeSet {

	@Override
	public DomLocation firstNode() {
		return restart();
	}

	@Override
	public DomLocation restart() {
		index = 0;
		if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE
				|| contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) {
			currentNode = null;
			return currentNode;
		}
		if (contextNode.equals(rootNode)) {
			currentNode = null;
			return currentNode;
		}
		currentNode = (DomLocation) contextNode.getNextSibling();
		// index is the 1-based position of currentNode; after the last sibling it stays at the
		// count.
		if (currentNode != null)
			++index;

		return currentNode;
	}

	@Override
	public DomLocation nextNode() {

		currentNode = (DomLocation) currentNode.getNextSibling();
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
				|| contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) {
			return size;
		}
		if (contextNode.equals(rootNode)) {
			return size;
		}

		DomLocation cNode = (DomLocation) contextNode.getNextSibling();
		while (cNode != null) {
			// Every sibling counts; element, text, element gives 3.
			++size;
			cNode = (DomLocation) cNode.getNextSibling();
		}
		return size;
	}

	@Override
	public NodeSet copy() {
		return new FollowingSiblingAxis2();
	}
}
