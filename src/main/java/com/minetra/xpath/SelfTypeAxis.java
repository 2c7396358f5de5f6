/*
 * Tests the self axis for a node type: a range context (type 302) is replaced by its start
 * location, whose type is then compared with mType, and the match is returned as the single
 * member.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import org.w3c.dom.Node;

/** A node of a desired type (node, point etc) */
public class SelfTypeAxis extends TypeAxis {

	/** Constructor */
	public SelfTypeAxis(short type) {
		super(type);
	}

	public DomLocation getMin() {
		return getFirst();
	}

	public DomLocation getFirst() {

		currentIndex = 0;

		// type 302: range, use its start
		if (contextNode.getNodeType() == 302)
			currentNode = contextNode.getStart();
		else
			currentNode = contextNode;

		short cType = currentNode.getNodeType();
		// a text type also matches CDATA sections (3: text, 4: CDATA)
		if (mType == Node.TEXT_NODE) {
			if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
				currentIndex++;
				return currentNode;
			}
		} else if (cType == mType) {
			currentIndex++;
			return currentNode;
		}

		currentNode = null;
		return currentNode;
	}

	public DomLocation getNext() {
		currentNode = null;
		return currentNode;
	}

	public int getSize() {

		if (size != -1)
			return size;

		size = 0;

		DomLocation cNode;
		// getSize repeats the test of getFirst without moving currentNode, caching 0 or 1.
		if (contextNode.getNodeType() == 302)
			cNode = contextNode.getStart();
		else
			cNode = contextNode;

		short cType = cNode.getNodeType();
		if (mType == Node.TEXT_NODE) {
			if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
				size = 1;
			}
		} else if (cType == mType) {
			size = 1;
		}
		return size;
	}

	public NodeSet copy() {
		return new SelfTypeAxis(mType);
	}

}
