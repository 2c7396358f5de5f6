/*
 * Builds element nodes. The name is resolved and namespace-checked, an element is created in the
 * creation document, and the content expression is streamed through ContentIterator, which wraps
 * ContentBuilder and reports whether each node was copied. Attributes are checked for duplicates
 * and attached, child elements get copy-namespaces handling when the static context declares it,
 * and other nodes are appended. ContentIterator is public and static, so other code can reuse the
 * same content normalization.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNamespaceNode;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ContentBuilder;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.OnceIterator;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.FunctionItemExpr;
import com.minetra.xquery.parser.NamespaceContext2.PrefixScope;

import java.util.Iterator;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

/**
 * Constructor for elements.
 */
public class ElementConstructor extends NamedConstructor {

	public ElementConstructor(ExprInfo exprInfo, PrefixScope scope, XQueryExpr qnameExpr, XQueryExpr contentExpr) {
		super(exprInfo, qnameExpr, contentExpr, scope, null);
	}

	public ElementConstructor(ExprInfo exprInfo, QName qname, XQueryExpr contentExpr) {
		super(exprInfo, null, contentExpr, null, qname);
		// Only this constant-name form rejects a function item expression as content, and it does
		// so at construction time.
		if (contentExpr instanceof FunctionItemExpr)
			throw new MinetraXQueryErrorException(exprInfo, "XQTY0105", "element constructor cannot contain a function");
	}

	@Override
	public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
		return new ElementIterator(context);
	}

	@Override
	public SequenceType getSequenceType() {
		return SequenceType.nodeType(Node.ELEMENT_NODE, (short) 0);
	}

	private class ElementIterator extends OnceIterator {

		public ElementIterator(QueryContext2 context) {
			super(ElementConstructor.this.exprInfo, context);
		}

		@Override
		public XQueryValue getSingleItem() {
			// copy-namespaces modes apply only when declared in the static context
			boolean copyNamespacesMode = false;
			boolean copyNamespaceModeInherit = false;
			boolean copyNamespaceModePreserve = false;
			if (context.getStaticContext().isCopyNamespacesDeclared()) {
				copyNamespacesMode = true;
				copyNamespaceModeInherit = context.getStaticContext().isCopyNamespacesInherit();
				copyNamespaceModePreserve = context.getStaticContext().isCopyNamespacesPreserve();
			}
			QNameValue qname = getName(context, true);
			checkNamespace(qname.getURI(), qname.getPrefix(), true);
			DomDocument document = context.getCreationDocument();
			DomElement element = document.createElementNS(qname.getURI(), qname.getQName());
			// With type preservation on, the new element gets the ANY_TYPE code.
			if (context.getStaticContext().getPreserveTypes()) {
				element.setPrimitiveTypeCode(MinetraXQueryValueIf.ANY_TYPE);
			}
			ContentIterator contentRes = new ContentIterator(context, secondOperand.evaluate(context, true), document, false, false);
			DomNode newNode;
			while ((newNode = contentRes.nextNode()) != null) {
				switch (newNode.getNodeType()) {
					case Node.ATTRIBUTE_NODE:
						String localName = newNode.getLocalName();
						String nsUri = newNode.getNamespaceURI();
						// Duplicates are matched by node name when there is no local name, and
						// otherwise by namespace and local name; attributes in the xmlns namespace
						// are exempt, so namespace declarations may repeat.
						if ((localName == null && element.hasAttribute(newNode.getNodeName())) || 
								(localName != null && element.hasAttributeNS(nsUri, localName) && !"http://www.w3.org/2000/xmlns/".equals(nsUri))) {
							throw new MinetraXQueryErrorException(exprInfo, "XQDY0025", "duplicate attribute in element constructor: {" + newNode.getNamespaceURI() + "}"
									+ newNode.getNodeName());
						}
						element.setAttributeNodeNS((DomAttr) newNode);
						break;
					case Node.ELEMENT_NODE:
						// Only nodes that ContentIterator reports as copied get copy-namespaces
						// handling; reused nodes are appended as they are.
						if (contentRes.isCopied() && copyNamespacesMode) {
							// Preserve drops child declarations that repeat the parent's bindings;
							// otherwise redundant declarations are removed. Without inherit,
							// prefixes the child uses but lacks are declared on it.
							if (copyNamespaceModePreserve)
								copyNamespaces(element, (DomElement) newNode);
							else
								NamespaceUtil.removeRedundantNamespaceDeclarations((DomElement) newNode);
							if (!copyNamespaceModeInherit) {
								NamespaceUtil.declareMissingPrefixes(element, (DomElement) newNode);
							}
						}
						element.appendChildParse(newNode, false);
						break;
					case Node.TEXT_NODE:
						element.appendChild(newNode);
						break;
					default:
						element.appendChildParse(newNode, false);
						break;
				}
			}
			return element;
		}

		private void copyNamespaces(DomElement element, DomElement newElement) {
			// Each parent namespace node maps to an attribute name: prefix p gives "xmlns:p", and
			// an empty, null or "xmlns" name gives "xmlns". The child's matching attribute is
			// removed only when its value equals the parent's binding.
			Iterator<DomNamespaceNode> namespaceNodes = element.getNamespaceNodesIterator();
			while (namespaceNodes.hasNext()) {
				DomNamespaceNode nn = namespaceNodes.next();
				String name = nn.getNodeName();
				name = name != null && !"".equals(name) && !"xmlns".equals(name) ? "xmlns:" + name : "xmlns"; 
				DomAttr attr = newElement.getAttributeNode(name);
				if (attr != null && nn.getNodeValue().equals(attr.getValue()))
					newElement.removeAttributeNode(attr);
			}
		}

		@Override
		public boolean isAtomizing() {
			return true;
		}
	}

	public static class ContentIterator extends ResultSequence {
		private final ResultSequence inner;
		private final ContentBuilder normalizer;
		/**
		 * Starting at true means isCopied reports just the copy flag until the first nextNode
		 * call.
		 */
		private boolean lastReused = true;
		private final boolean copy;

		public ContentIterator(QueryContext2 context, ResultSequence inner, DomDocument creationDoc, boolean alwaysImport, boolean copy) {
			super(inner.getExprInfo(), context);
			this.inner = inner;
			this.copy = copy;
			normalizer = new ContentBuilder(inner.getExprInfo(), context, inner, creationDoc, alwaysImport, false, context.getPreserveTypes());
		}

		public DomNode nextNode() {
			DomNode node = normalizer.nextNode();
			// Reuse state is captured per node, so isCopied describes the node returned most
			// recently.
			lastReused = normalizer.isNodeReused();
			return node;
		}

		@Override
		public int getFlags() {
			return inner.getFlags();
		}

		public boolean isCopied() {
			return !lastReused || copy;
		}

		@Override
		public XQueryValue nextItem() {
			// Delegates to nextNode so the iterator can also be consumed as an ordinary result
			// sequence.
			return nextNode();
		}
	}

	// visitor methods

	@Override
	public String getElementName() {
		return "element-constructor";
	}
}
