/*
 * Yields, in document order, the element nodes that come after the context node and lie outside
 * its subtree, bounded by absoluteRoot. getBase finds where the walk starts, and the private
 * getNext(node) advances in preorder. getFirst and getNext share currentNode as the cursor, and
 * getSize repeats the walk separately and caches its count.
 */
package com.minetra.xpath;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

/**
 * The wildcard axis matches elements only; text, comments and other node types are stepped over
 * but still descended into.
 */
public class FollowingWildCardAxis extends NodeSet {
	
	public FollowingWildCardAxis(){}
	

	public DomLocation getMin() {
		return getFirst();
	}

	/**
	 * Returns null when the context is absoluteRoot or when no ancestor below it has a next
	 * sibling; an attribute's owner's children come first.
	 */
	private DomLocation getBase() {
		DomLocation cNode = contextNode;
		if (cNode.equals(absoluteRoot)) {
			return null;
		}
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
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
				currentIndex++;
				return currentNode;	
			}
			currentNode = getNext(currentNode);
		}
		return currentNode;
	}

	public DomLocation getNext() {
		// Requires that the previous call returned a node.
		currentNode = getNext(currentNode);
		while (currentNode != null) {
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
				currentIndex++;
				return currentNode;	
			}
			currentNode = getNext(currentNode);
		}
		return currentNode;
	}

	public int getSize() {
		// Cached; -1 means not yet counted.
		if (size != -1) {
			return size;
		}
		size = 0;
		DomLocation cNode = getBase();
		while (cNode != null) {
			if (cNode.getNodeType() == Node.ELEMENT_NODE) {
				size++;
			}
			cNode = getNext(cNode);
		}
		return size;
	}

	/**
	 * Children are visited before siblings, and the walk climbs with oneUp only until
	 * absoluteRoot, where null is returned.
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
	public NodeSet copy() {
		return new FollowingWildCardAxis ();
	}
}
