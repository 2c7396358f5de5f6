/*
 * Builds a DOM document that mirrors an XQuery AST by walking the tree in pre-order. For each node
 * it adds a child element named after the node's token type under the current element, and steps
 * back to the parent afterwards, so the element nesting follows the tree. The constructor runs the
 * whole walk, so the document is complete once construction returns. If query text is given, it is
 * stored first as a CDATA child of the root.
 */
package com.minetra.xquery.parser;

import org.apache.xerces.dom.DOMImplementationImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSSerializer;

public class XQueryASTWriter extends PreOrderWalker<Element, Element> {
	private final Document doc;
	/**
	 * Cursor shared by pushNode, popNode and the visit hooks; it starts at the root element
	 * "XQueryAST" and marks where the next element is added.
	 */
	private Element currentElement;

	public XQueryASTWriter(XQueryAST xqueryAST, String query) {
		super(null);

		doc = new DOMImplementationImpl().createDocument(null, "XQueryAST", null);
		currentElement = doc.getDocumentElement();
		if (query != null) {
			// Added before the walk, so the query text is the root's first child, ahead of every
			// tree element; as CDATA, characters such as < and & appear literally in the
			// serialized output.
			addElement(currentElement, "xquery", query, true);
		}
		xqueryAST.accept(this, currentElement);
	}

	private void pushNode(String name) {
		currentElement = addElement(currentElement, name);
	}

	private void popNode() {
		// Moves the cursor back to the parent element; after() pairs each push from beforeNode
		// with this pop, so siblings end up under the same parent.
		currentElement = (Element) currentElement.getParentNode();
	}

	public Document getDocument() {
		return doc;
	}

	@Override
	public String toString() {
		LSSerializer serializer = new DOMImplementationImpl().createLSSerializer();
		serializer.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);
		return serializer.writeToString(doc);
	}

	private String getName(XQueryAST ast) {
		return ast.getToken().getTypeName();
	}

	private Element addElement(Node parent, String elementName) {
		Element element = doc.createElementNS(null, elementName);
		return (Element) parent.appendChild(element);
	}

	private Element addElement(Node parent, String name, String value, boolean cdata) {
		Element elem = addElement(parent, name);
		Node text;
		if (cdata) {
			text = doc.createCDATASection(value);
		} else {
			text = doc.createTextNode(value);
		}
		elem.appendChild(text);
		return elem;
	}

	@Override
	protected Element beforeNode(XQueryAST ast, Element data) {
		pushNode(getName(ast));
		// The new element is returned as the walk's data for this node.
		return currentElement;
	}

	@Override
	protected void after(XQueryAST ast, Element element, Element data) {
		popNode();
	}

	@Override
	public Element combine(XQueryAST parent, XQueryAST child, Element element, Element element2) {
		// The document is built by side effect on the DOM, so combined results carry nothing and
		// null is returned.
		return null;
	}

	@Override
	public Element visitPathStep(PathStepAST ast, Element data) {
		// A path step gets an extra "step" element holding its string form as plain text, added
		// under the current cursor before the default walk continues.
		addElement(currentElement, "step", ast.toString(), false);
		return super.visitPathStep(ast, data);
	}

	@Override
	public Element visitFunctionCall(FunctionCallAST ast, Element data) {
		return super.visitFunctionCall(ast, data);
	}
}
