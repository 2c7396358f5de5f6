/*
 * Walks the siblings that follow the context node and yields those whose node type equals the type
 * given to the constructor, where a text type also accepts CDATA sections. getFirst must run
 * before getNext, because getNext resumes from the currentNode that getFirst leaves behind. Both
 * keep currentIndex as the 1-based position of the node just returned. getSize scans the same
 * siblings with its own cursor and caches the count in size, so it does not disturb iteration.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

/**
 * Implementation of the XPath following-sibling axis.
 * Only the following siblings of the given
 * node type are returned.
 */
public class FollowingSiblingTypeAxis extends TypeAxis {
	
	public FollowingSiblingTypeAxis(short aType){
		super(aType);
	}

	/**
	 * Siblings are visited in document order, so the first match is also the minimum.
	 */
	public DomLocation getMin() {
		return getFirst();
	}

	public DomLocation getFirst() {
		currentIndex = 0;
		// Attributes and namespace nodes have no siblings on this axis, so the set is empty.
		if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE || contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) {
			currentNode = null;
			return currentNode;
		}
		// The absolute root bounds the search and is treated as having no following siblings.
		if (contextNode.equals(absoluteRoot)) {
			currentNode = null;
			return currentNode;
		}
		currentNode = (DomLocation) contextNode.getNextSibling();
		while (currentNode != null) {
			short cType = currentNode.getNodeType();
			// a text node type also matches CDATA sections
			if (mType == Node.TEXT_NODE) {
				if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
					currentIndex++;
					return currentNode;
				}
			} else if (cType == mType) {
				currentIndex++;
				return currentNode;
			}
			currentNode = (DomLocation) currentNode.getNextSibling();
		}
		return currentNode;
	}

	public DomLocation getNext() {
		// Requires that the previous call returned a node, since the walk resumes from that node's
		// next sibling.
		currentNode = (DomLocation) currentNode.getNextSibling();
		while (currentNode != null) {
			short cType = currentNode.getNodeType();
			if (mType == Node.TEXT_NODE) {
				if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
					currentIndex++;
					return currentNode;
				}
			} else if (cType == mType) {
				currentIndex++;
				return currentNode;
			}
			currentNode = (DomLocation) currentNode.getNextSibling();
		}
		return currentNode;
	}

	public int getSize() {
		// A size of -1 means the count has not yet been computed; afterwards the cached value is
		// returned.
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
			short cType = cNode.getNodeType();
			if (mType == Node.TEXT_NODE) {
				if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
					size++;
				}
			} else if (cType == mType) {
				size++;
			}
			cNode = (DomLocation) cNode.getNextSibling();
		}
		return size;
	}
	/**
	 * Only the node type is carried over; the context and iteration state are not copied.
	 */
	public NodeSet copy() {
		return new FollowingSiblingTypeAxis (mType);
	}
}
