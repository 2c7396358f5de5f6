/*
 * Base for walkers that yield elements matching a name and namespace beneath a root. The
 * constructor resolves both strings to namebase codes once, so subclasses can match elements by
 * integer code or fall back to comparing strings. firstNode runs init before the first nextNode,
 * so it also restarts the walk.
 */
package com.minetra.dom;

import com.minetra.dom.interfaces.MinetraTreeWalkerIf;
import com.minetra.dom.namebase.Namebase;

abstract class DomElementsByTagNameWalker implements MinetraTreeWalkerIf {
	DomNode rootNode;
	int postfixCode;
	int namespaceURICode;
	String name;
	String namespaceURI;

	DomElementsByTagNameWalker(DomNode rootNode, String name, String namespaceURI) {
		this.rootNode = rootNode;
		this.name = name;
		this.namespaceURI = namespaceURI;
		this.setCodes();
	}

	abstract void init();

	public final DomNode getRoot() {
		return this.rootNode;
	}

	final void setCodes() {
		Namebase nameBase = this.rootNode.getNameBase();
		this.postfixCode = nameBase.get(this.name);
		this.namespaceURICode = nameBase.get(this.namespaceURI);
	}

	final boolean hasCode() {
		return this.postfixCode != -2;
	}

	final boolean sameNameByCode(DomElement element) {
		return element.getNameBasePostfixCode() == this.postfixCode
				&& this.sameNamespaceCode(element.getNameBaseNamespaceURICode());
	}

	/**
	 * An element code of -1 matches only when this walker has no namespace; any other code must
	 * equal the resolved namespace code.
	 */
	final boolean sameNamespaceCode(int elemNamespaceURICode) {
		return elemNamespaceURICode == -1 && this.namespaceURI == null
				|| elemNamespaceURICode != -1 && elemNamespaceURICode == this.namespaceURICode;
	}

	/**
	 * Without a namespace the full node name is compared; with one, both the local name and the
	 * namespace URI must match.
	 */
	final boolean sameNameByString(DomElement element) {
		return this.namespaceURI == null && element.getNodeName().equals(this.name) || this.namespaceURI != null
				&& this.name.equals(element.getLocalName()) && this.namespaceURI.equals(element.getNamespaceURI());
	}

	public final DomNode nextNode() {
		return this.getNextNode();
	}

	abstract DomNode getNextNode();

	abstract DomElement getCurrentElement();

	/**
	 * Advances to the end, leaving the walker exhausted, and returns the last current element;
	 * when the walker is already at the end it returns the current element.
	 */
	public final DomNode lastNode() {
		DomNode lastElement = this.getCurrentElement();

		while (this.nextNode() != null) {
			lastElement = this.getCurrentElement();
		}

		return lastElement;
	}

	public final DomNode firstNode() {
		this.init();
		return this.nextNode();
	}

	public final DomNode currentNode() {
		return this.getCurrentElement();
	}

	public abstract DomNode previousNode();
}
