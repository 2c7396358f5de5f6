/*
 * Walks the context node's later siblings by getNextSibling and keeps those the subclass's matches
 * accepts. getFirst and getNext share currentNode and currentIndex as one cursor, while getSize
 * counts on its own cursor and caches the count in size. A step with a QName runs setCodes on the
 * context node's name base first, because the name and namespace tests compare against those
 * codes.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

/**
 * The following-sibling axis for a name, a namespace, a processing-instruction target or node():
 * the walk of FollowingSiblingWildCardAxis with the node tests of FollowingStepAxis. An attribute,
 * a node of type 202 or the absolute root gives an empty set.
 */
abstract class FollowingSiblingStepAxis extends FollowingStepAxis {

	FollowingSiblingStepAxis(QName aName) {
		super(aName);
	}

	FollowingSiblingStepAxis(String aString) {
		super(aString);
	}

	private boolean hasNoSiblings() {
		return contextNode.getNodeType() == Node.ATTRIBUTE_NODE || contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE
				|| contextNode.equals(absoluteRoot);
	}

	public DomLocation getFirst() {
		if (name != null) {
			setCodes(contextNode.getNameBase());
		}
		// currentIndex counts the nodes returned since this reset, so the first match gets index
		// 1.
		currentIndex = 0;
		if (hasNoSiblings()) {
			currentNode = null;
			return currentNode;
		}
		// Starting the cursor on the context node lets getNext take the first step, so the context
		// node itself is never returned.
		currentNode = contextNode;
		return getNext();
	}

	/** Resumes after the node last returned by getFirst or getNext. */
	public DomLocation getNext() {
		// Requires currentNode to be non-null, so this must follow a getFirst or getNext that
		// returned a node.
		currentNode = (DomLocation) currentNode.getNextSibling();
		while (currentNode != null) {
			if (matches(currentNode)) {
				currentIndex++;
				return currentNode;
			}
			currentNode = (DomLocation) currentNode.getNextSibling();
		}
		return currentNode;
	}

	public int getSize() {
		if (size != -1) {
			return size;
		}
		size = 0;
		if (hasNoSiblings()) {
			return size;
		}
		if (name != null) {
			setCodes(contextNode.getNameBase());
		}
		// Uses a local cursor, so a running getFirst/getNext iteration keeps its currentNode and
		// currentIndex.
		DomLocation cNode = (DomLocation) contextNode.getNextSibling();
		while (cNode != null) {
			if (matches(cNode)) {
				size++;
			}
			cNode = (DomLocation) cNode.getNextSibling();
		}
		return size;
	}
}
