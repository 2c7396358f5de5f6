/*
 * Computes start-point() over the locations returned by arg: elements, text, PIs, comments and the
 * document become a DomPoint at offset 0, a range (type 302) yields its start, attributes and
 * namespace nodes raise XPathException 19, and other types pass through unchanged. getFirst
 * evaluates arg and keeps the resulting set in currentLocationSet, which getNext then advances, so
 * getNext depends on getFirst. getMin runs its own evaluation of arg, and getSize counts on a
 * copy.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomNodeComparator;
import com.minetra.dom.DomPoint;
import com.minetra.dom.DomRange;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

/** The start point of a range */
public class StartPoint extends NodeSet {

	/** Expression for which the startpoint is sought */
	private XPathEvaluator arg;

	/**
	 * Holds the set that getFirst obtained from arg so getNext can continue it; it is only
	 * iteration state, hence transient.
	 */
	private transient NodeSet currentLocationSet;

	/** Constructor */
	public StartPoint(XPathEvaluator arg) {
		this.ordered = false;
		this.arg = arg;
	}

	public DomLocation getMin() {
		XPathResult result;
		NodeSet locationSet;
		DomLocation location, oldLocation;
		oldLocation = null;

		arg.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
		result = arg.go();
		locationSet = result.getNodeSetValue();
		locationSet.setContextNode(context, contextNode, contextPosition, contextNodeSet,
				absoluteRoot);

		for (location = locationSet.getFirst(); location != null; location = locationSet.getNext()) {
			// nodes (element, text, PI, comment, document) become a point at offset 0,
			// ranges (302) yield their start, attributes are rejected
			switch (location.getNodeType()) {
			case Node.ELEMENT_NODE:
			case Node.TEXT_NODE:
			case Node.PROCESSING_INSTRUCTION_NODE:
			case Node.COMMENT_NODE:
			case Node.DOCUMENT_NODE:
				location = new DomPoint((DomNode) location, 0);
				break;
			case Node.ATTRIBUTE_NODE:
			case MinetraNodeIf.NAMESPACE_NODE:
				throw new XPathException(19, "START POINT OF WRONG LOCATION TYPE REQUESTED");
			case 302:
				location = ((DomRange) location).getStart();
				break;
			default:
			}

			// Keeps the mapped location when compareOrder(location, oldLocation) returns -1;
			// oldLocation starts null, and an empty set gives null.
			if (DomNodeComparator.compareOrder(location, oldLocation) == -1)
				oldLocation = location;
		}
		return oldLocation;
	}

	public DomLocation getFirst() {
		XPathResult result;
		currentIndex = 0;
		arg.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
		result = arg.go();
		currentLocationSet = result.getNodeSetValue();
		currentLocationSet.setContextNode(context, contextNode, contextPosition, contextNodeSet,
				absoluteRoot);

		currentNode = currentLocationSet.getFirst();

		if (currentNode != null) {
			// For example, a set holding element E then range R yields DomPoint(E, 0) at index 1,
			// and getNext then yields the start of R at index 2.
			switch (currentNode.getNodeType()) {
			case Node.ELEMENT_NODE:
			case Node.TEXT_NODE:
			case Node.PROCESSING_INSTRUCTION_NODE:
			case Node.COMMENT_NODE:
			case Node.DOCUMENT_NODE:
				currentNode = new DomPoint((DomNode) currentNode, 0);
				break;
			case Node.ATTRIBUTE_NODE:
			case MinetraNodeIf.NAMESPACE_NODE:
				throw new XPathException(19, "START POINT OF WRONG LOCATION TYPE REQUESTED");
			case 302:
				currentNode = ((DomRange) currentNode).getStart();
				break;
			}
			// The index is bumped even when the location passes through the switch unmapped.
			currentIndex++;
			return currentNode;
		} else {
			currentNode = null;
			return null;
		}
	}

	public DomLocation getNext() {
		currentNode = currentLocationSet.getNext();
		if (currentNode != null) {

			switch (currentNode.getNodeType()) {
			case Node.ELEMENT_NODE:
			case Node.TEXT_NODE:
			case Node.PROCESSING_INSTRUCTION_NODE:
			case Node.COMMENT_NODE:
			case Node.DOCUMENT_NODE:
				currentNode = new DomPoint((DomNode) currentNode, 0);
				break;
			case Node.ATTRIBUTE_NODE:
			case MinetraNodeIf.NAMESPACE_NODE:
				throw new XPathException(19, "START POINT OF WRONG LOCATION TYPE REQUESTED");
			case 302:
				currentNode = ((DomRange) currentNode).getStart();
				break;
			}
			currentIndex++;
			return currentNode;
		}
		currentNode = null;
		return null;
	}

	public int getSize() {
		if (size != -1)
			return size;
		// Counting runs on a fresh copy so the currentLocationSet and currentIndex of this
		// instance are not moved; the total from OrderedUniqueNodeSet is cached in size.
		StartPoint mCopy = (StartPoint) copy();

		mCopy.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);

		OrderedUniqueNodeSet orderedUniqueNodeSet = new OrderedUniqueNodeSet(mCopy);
		orderedUniqueNodeSet.setContextNode(context, contextNode, contextPosition, contextNodeSet,
				absoluteRoot);
		size = orderedUniqueNodeSet.getSize();

		return size;
	}

	/**
	 * The copy shares the same arg evaluator and starts with no iteration state.
	 */
	public NodeSet copy() {
		return new StartPoint(arg);
	}

}
