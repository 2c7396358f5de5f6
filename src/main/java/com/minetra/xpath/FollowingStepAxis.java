/*
 * Finds the first node after the context node that is not its descendant (getBase), then walks
 * onward in preorder (getNext(node)) up to absoluteRoot, keeping the nodes the subclass's matches
 * accepts. getFirst, getNext and advance share currentNode and currentIndex as the cursor; getSize
 * repeats the walk on a local cursor and caches the count in size. When the step has a QName,
 * setCodes must run before matching, because the name and namespace tests compare against the
 * codes it sets.
 */
package com.minetra.xpath;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * The following axis (every node after the context node in document order, its descendants
 * excluded) for the node tests that FollowingWildCardAxis and FollowingTypeAxis do not cover: a
 * name, a namespace, a processing-instruction target or node(). Subclasses say which nodes match;
 * the walk is the one of FollowingWildCardAxis.
 */
abstract class FollowingStepAxis extends NameAxis {

	FollowingStepAxis(QName aName) {
		super(aName);
	}

	FollowingStepAxis(String aString) {
		super(aString);
	}

	/** true if the node belongs to the set */
	abstract boolean matches(DomLocation node);

	/**
	 * The walk follows document order, so the first node found is also the smallest one.
	 */
	public DomLocation getMin() {
		return getFirst();
	}

	/** the first node after the mapped context node that is not its descendant */
	private DomLocation getBase() {
		DomLocation cNode = contextNode;
		if (cNode.equals(absoluteRoot)) {
			return null;
		}
		// Node type 301 is mapped to its getContNode(), and type 302 to the getContNode() of its
		// start, before the climb below.
		if (contextNode.getNodeType() == 301) {
			cNode = contextNode.getContNode();
		} else if (cNode.getNodeType() == 302) {
			cNode = contextNode.getStart().getContNode();
		} else if (cNode.getNodeType() == Node.ATTRIBUTE_NODE) {
			// An attribute's owner element's children come after the attribute but are not its
			// descendants, so the first child is the answer when there is one.
			cNode = ((DomAttr) cNode).getOwnerElement();
			if (cNode.hasChildNodes()) {
				return (DomLocation) cNode.getFirstChild();
			}
		} else if (cNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) {
			// A namespace node is replaced by its parent, then the climb below finds that parent's
			// next sibling or an ancestor's.
			cNode = (DomLocation) cNode.getParentNode();
		}
		// Example: for the first of two b children of a, the second b is returned; if b is a's
		// last child, the loop moves up to a and returns a's next sibling, and at absoluteRoot it
		// gives null.
		while (!cNode.equals(absoluteRoot)) {
			if (cNode.getNextSibling() != null) {
				return (DomLocation) cNode.getNextSibling();
			}
			cNode = cNode.oneUp(absoluteRoot);
		}
		return null;
	}

	public DomLocation getFirst() {
		if (name != null) {
			setCodes(contextNode.getNameBase());
		}
		currentIndex = 0;
		// getBase already lies past the context node's descendants, so the preorder walk from
		// there never reaches them.
		currentNode = getBase();
		return advance();
	}

	public DomLocation getNext() {
		currentNode = getNext(currentNode);
		return advance();
	}

	private DomLocation advance() {
		while (currentNode != null) {
			if (matches(currentNode)) {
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
		if (name != null) {
			setCodes(contextNode.getNameBase());
		}
		size = 0;
		// A local cursor keeps the iteration state of getFirst/getNext intact; the count is cached
		// until size is reset to -1.
		DomLocation cNode = getBase();
		while (cNode != null) {
			if (matches(cNode)) {
				size++;
			}
			cNode = getNext(cNode);
		}
		return size;
	}

	/** the preorder successor, bounded by absoluteRoot */
	private DomLocation getNext(DomLocation node) {
		// The first child comes first in preorder; without children the loop takes the next
		// sibling of the node or of its nearest ancestor that has one, stopping at absoluteRoot.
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

	/** the element test of the name axes: same local name and namespace codes */
	boolean nameMatches(DomLocation node) {
		// Compares the integer codes set by setCodes, so getFirst or getSize must have run first
		// on this context.
		return node.getNodeType() == Node.ELEMENT_NODE
				&& ((DomElement) node).getNameBasePostfixCode() == nameBasePostfixCode
				&& ((DomElement) node).getNameBaseNamespaceURICode() == nameBaseNamespaceURICode;
	}

	/** the element test of the prefix:* axes: same namespace code */
	boolean namespaceMatches(DomLocation node) {
		return node.getNodeType() == Node.ELEMENT_NODE
				&& ((DomElement) node).getNameBaseNamespaceURICode() == nameBaseNamespaceURICode;
	}

	/** the test of the processing-instruction('target') axes */
	boolean targetMatches(DomLocation node) {
		return node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
				&& XPathUtils.stripLiteral(mString).equals(((ProcessingInstruction) node).getTarget());
	}
}
