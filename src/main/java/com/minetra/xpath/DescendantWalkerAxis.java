/*
 * Returns the elements that a tree walker from getElementsByTagNameWalkerNS yields for
 * expandedName's namespace URI and local part, starting from contextNode; a 301 or 302 context
 * yields nothing. The walker is built on each restart and advanced by nextNode. getSize counts
 * with a second walker and caches the result in size.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraTreeWalkerIf;

public class DescendantWalkerAxis extends NamedNodeTest {
	/**
	 * Exists only after restart or firstNode on a context not of type 301 or 302; nextNode depends
	 * on it.
	 */
	private transient MinetraTreeWalkerIf walker;

	public DescendantWalkerAxis(QName2 name) {
		super(name);
	}

	@Override
	public DomLocation firstNode() {
		return restart();
	}

	@Override
	public DomLocation restart() {
		index = 0;

		// document (301) and version (302) nodes give an empty result
		if (contextNode.getNodeType() == 301
				|| contextNode.getNodeType() == 302) {
			currentNode = null;
		}
		else {
			currentNode = contextNode;
			walker = ((DomNode) currentNode).getElementsByTagNameWalkerNS(expandedName.getNamespaceUri(), expandedName
					.getLocalPart());
			currentNode = (DomLocation) walker.firstNode();
			if (currentNode != null) {
				index++;
			}
		}
		return currentNode;
	}

	@Override
	public DomLocation nextNode() {
		currentNode = (DomLocation) walker.nextNode();
		if (currentNode != null) {
			index++;
		}
		return currentNode;
	}

	@Override
	public int getSize() {
		if (size != -1) { return size; }
		size = 0;

		// document (301) and version (302) nodes give an empty result
		if (contextNode.getNodeType() == 301
				|| contextNode.getNodeType() == 302) {
			return size;
		}

		DomLocation current = contextNode;

		// A fresh walker, so counting does not move the one used by nextNode.
		MinetraTreeWalkerIf currentWalker = ((DomNode) current).getElementsByTagNameWalkerNS(expandedName
				.getNamespaceUri(), expandedName.getLocalPart());

		for (current = (DomLocation) currentWalker.firstNode(); current != null; current = (DomLocation) currentWalker
				.nextNode()) {
			size++;
		}

		return size;
	}

	@Override
	public NodeSet copy() {
		return new DescendantWalkerAxis(expandedName);
	}
}
