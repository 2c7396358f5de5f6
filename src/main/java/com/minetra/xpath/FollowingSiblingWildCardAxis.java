/*
 * Yields the element siblings that come after the context node, in document order, skipping text,
 * comments and every other non-element node. getFirst resets currentIndex and positions
 * currentNode, and getNext resumes from there, so they must be called in that order. getSize
 * counts the same siblings with a separate cursor and keeps the result in size.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

/**
 * Implementation of the XPath following-sibling axis.
 * Only the element siblings of
 * the context node are returned.
 */
public class FollowingSiblingWildCardAxis extends NodeSet {
	public FollowingSiblingWildCardAxis() { }

	public DomLocation getMin() {
		return getFirst();
	}

	public DomLocation getFirst() {
		currentIndex = 0;
		// Attributes, namespace nodes and the absolute root all yield an empty set.
		if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE || contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) {
			currentNode = null;
			return currentNode;
		}
		if (contextNode.equals(absoluteRoot)) {
			currentNode = null;
			return currentNode;
		}
		currentNode = (DomLocation) contextNode.getNextSibling();
		while (currentNode != null) {
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
				currentIndex++;
				return currentNode;	
			}
			currentNode = (DomLocation) currentNode.getNextSibling();
		}
		return currentNode;
	}

	public DomLocation getNext() {
		// The previous call must have returned a node, because this steps from it to its next
		// sibling.
		currentNode = (DomLocation) currentNode.getNextSibling();
		while (currentNode != null) {
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
				currentIndex++;
				return currentNode;	
			}
			currentNode = (DomLocation) currentNode.getNextSibling();
		}
		return currentNode;
	}

	public int getSize() {
		// The count is cached after the first call; -1 marks it as not yet computed.
		if (size != -1) {
			return size;
		}
		size = 0;
		if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE || contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) {
			return size;
		}
		if (contextNode.equals(absoluteRoot)) {
			return size;
		}
		DomLocation cNode = (DomLocation) contextNode.getNextSibling();
		while (cNode != null) {
			if (cNode.getNodeType() == Node.ELEMENT_NODE) {
				size++;
			}
			cNode = (DomLocation) cNode.getNextSibling();
		}
		return size;
	}

	/**
	 * The new set carries no context, so it must be given one before iterating.
	 */
	public NodeSet copy() {
		return new FollowingSiblingWildCardAxis ();
	}
}
