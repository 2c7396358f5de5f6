/*
 * Yields, in document order, the nodes after the context node that are outside its subtree and
 * whose type matches the constructor's type, with a text type also matching CDATA sections.
 * getBase finds the first candidate, and the private getNext(node) steps through the rest in
 * preorder, never going past absoluteRoot. getFirst, getNext and getSize all share this walk.
 * getSize runs its own copy of the walk and caches the count.
 */
package com.minetra.xpath;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

/**
 * Implementation of the XPath following axis.
 * Only the nodes following the context node of
 * the given type are returned.
 */
public class FollowingTypeAxis extends TypeAxis {
	
	public FollowingTypeAxis(short aType){
		super(aType);
	}

	public DomLocation getMin() {
		return getFirst();
	}

	/**
	 * Skips the context node's subtree: it returns the next sibling of the start node or of its
	 * nearest ancestor that has one, or null at absoluteRoot.
	 */
	private DomLocation getBase() {
		DomLocation cNode = contextNode;
		if (cNode.equals(absoluteRoot)) {
			return null;
		}
		// Nodes of type 301 start from their getContNode, and nodes of type 302 start from
		// getContNode of their getStart.
		if (contextNode.getNodeType() == 301){
			cNode = contextNode.getContNode();
		} else if (cNode.getNodeType() == 302){
			cNode = contextNode.getStart().getContNode();
		} else if (cNode.getNodeType() == Node.ATTRIBUTE_NODE){
			cNode = ((DomAttr) cNode).getOwnerElement();
			if (cNode.hasChildNodes()) {
				return (DomLocation) cNode.getFirstChild();
			}
		} else if (cNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE){
			cNode = (DomLocation) cNode.getParentNode();
		}
		// Example: for the last child of element A, where A is followed by sibling B, the loop
		// climbs to A with oneUp and returns B.
		while (!cNode.equals(absoluteRoot)) {
			if (cNode.getNextSibling() != null) {
				return (DomLocation) cNode.getNextSibling();
			}
			cNode = cNode.oneUp(absoluteRoot);
		}
		return null;
	}

	public DomLocation getFirst() {
		currentIndex = 0;
		currentNode = getBase();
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
			currentNode = getNext(currentNode);
		}
		return currentNode;
	}

	public DomLocation getNext() {
		// Resumes from the node returned last, so that call must not have returned null.
		currentNode = getNext(currentNode);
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
			currentNode = getNext(currentNode);
		}
		return currentNode;
	}

	public int getSize() {
		if (size != -1) {
			return size;
		}
		size = 0;
		DomLocation cNode = getBase();
		while (cNode != null) {
			short cType = cNode.getNodeType();
			if (mType == Node.TEXT_NODE) {
				if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
					size++;
				}
			} else if (cType == mType) {
				size++;
			}
			cNode = getNext(cNode);
		}
		return size;
	}

	/**
	 * Preorder successor: the node's first child, else the next sibling of the node or of its
	 * nearest ancestor below absoluteRoot; null ends the walk.
	 */
	private DomLocation getNext(DomLocation node) {
		if (node.hasChildNodes()) {
			return (DomLocation) node.getFirstChild();
		}
		while (!node.equals(absoluteRoot)) {
			if (node.getNextSibling() != null) {
				return (DomLocation) node.getNextSibling();
			}
			node = node.oneUp(absoluteRoot);
		}
		return null;
	}
	/**
	 * Copies only the node type, not the context or position.
	 */
	public NodeSet copy() {
		return new FollowingTypeAxis (mType);
	}
}
