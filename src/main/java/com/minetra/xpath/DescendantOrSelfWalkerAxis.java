/*
 * Returns contextNode if it is itself a matching element, then the elements that a tree walker
 * from getElementsByTagNameWalkerNS yields for expandedName's namespace URI and local part. The
 * context matches when its local-name and namespace codes equal the codes resolved from its own
 * name base. A context of type 301 or 302 yields nothing. getSize counts with a separate walker
 * and caches the result, leaving the iteration walker alone.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomElement;
import com.minetra.dom.interfaces.MinetraTreeWalkerIf;

import org.w3c.dom.Node;

public class DescendantOrSelfWalkerAxis extends NamedNodeTest {
	/**
	 * Set by restart and advanced by nextNode, so nextNode needs a prior restart or firstNode on a
	 * context not of type 301 or 302.
	 */
	private transient MinetraTreeWalkerIf walker;

	public DescendantOrSelfWalkerAxis(QName2 name) {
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
			resolveCodes(currentNode.getNameBase());

			// Built before the self test so the walker exists for nextNode even when the context
			// itself is the first result.
			walker = ((DomNode) currentNode).getElementsByTagNameWalkerNS(expandedName.getNamespaceUri(),
					expandedName.getLocalPart());

			if (currentNode.getNodeType() == Node.ELEMENT_NODE
					&& ((DomElement) currentNode).getNameBasePostfixCode() == localNameCode
					&& ((DomElement) currentNode).getNameBaseNamespaceURICode() == uriCode) {
				index++;
				return currentNode;
			}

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

		int localCode = current.getNameBase().get(expandedName.getLocalPart());
		int namespaceCode = current.getNameBase().get(expandedName.getNamespaceUri());

		MinetraTreeWalkerIf currentWalker = ((DomNode) current).getElementsByTagNameWalkerNS(expandedName
				.getNamespaceUri(), expandedName.getLocalPart());
		if (current.getNodeType() == Node.ELEMENT_NODE
				&& ((DomElement) current).getNameBasePostfixCode() == localCode
				&& ((DomElement) current).getNameBaseNamespaceURICode() == namespaceCode) {
			size++;
		}
		for (current = (DomLocation) currentWalker.firstNode(); current != null; current = (DomLocation) currentWalker
				.nextNode()) {
			size++;
		}

		return size;
	}

	@Override
	public NodeSet copy() {
		return new DescendantOrSelfWalkerAxis(expandedName);
	}
}
