/*
 * Wraps a document node in the virtual tree; as a link target it stands for its document root.
 */
package com.minetra.dom;

public class VirtualDocumentNode extends VirtualDomNode {

	protected VirtualDocumentNode(VirtualDomCache instance, DomNode containingNode) {
		super(instance, containingNode);
	}

	/**
	 * A document counts as writable already, so the upward copying in makeWritable stops here.
	 */
	@Override
	protected VirtualDomNode makeWritable() {
		return this;
	}

	@Override
	boolean isDocument() {
		return true;
	}

	public DomNode getDocumentNode() {
		DomDocument doc = (DomDocument) getNode();
		DomNode docNode = doc.getDocumentRoot();
		return docNode;
	}

}
