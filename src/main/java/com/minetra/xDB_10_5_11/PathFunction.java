/*
 * Builds a path-expression string for a node by walking from that node up to its topmost ancestor.
 * Each step is inserted at the front of a single buffer, so the finished string reads from the top
 * down. An attribute steps up to its owner element, and every other node steps up to its parent.
 * Element, attribute, text, comment and processing-instruction steps are spelled out in the loop,
 * with sibling positions taken from getPosition. A walk that ends at a document yields a leading
 * slash, while one that ends at any other parentless node is prefixed with a root() call.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomNode;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;
import com.minetra.xquery.types.XQueryValueIf;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

public class PathFunction extends EagerArgsFunction {

	private static final SequenceType[] argumentTypes = { SequenceType.nodeType(XQueryValueIf.NODE, (short) 3) };

	@Override
	public boolean acceptsArgCount(int argc) {
		return argc == 1;
	}

	@Override
	public SequenceType getResultType() {
		return SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3);
	}

	@Override
	protected XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
		DomNode curNode = args[0].getDomNode();

		StringBuffer sb = new StringBuffer();
		while (curNode != null) {
			int nodeType = curNode.getNodeType();

			DomNode parent = null;

			// In DOM an attribute has no parent node, so its owner element is the next step up.
			if (nodeType == Node.ATTRIBUTE_NODE) {
				parent = (DomNode) ((Attr) curNode).getOwnerElement();
			} else {
				parent = curNode.getParentNode();
			}

			// A slash goes in front of every step after the first. The document's own step adds no
			// text, so this slash becomes the leading one: for example, the second b under a gives
			// /Q{}a[1]/Q{}b[2].
			if (sb.length() > 0) {
				sb.insert(0, '/');
			}

			// A top node that is not a document gets the root() prefix and ends the walk, so the
			// path is relative to that node.
			if ((parent == null) && (curNode.getNodeType() != Node.DOCUMENT_NODE)) {
				sb
						.insert(0,
								"Q{http://www.w3.org/2005/xpath-functions}root()");
				break;
			}

			switch (nodeType) {
			case Node.DOCUMENT_NODE:
				// The buffer is empty here only when the document itself was the argument, and its
				// path is then a single slash.
				if (sb.length() == 0) {
					// document itself was passed.
					sb.append("/");
				}
				break;
			case Node.ELEMENT_NODE:
				String namespace = curNode.getNamespaceURI();
				// Without a namespace the full node name is used and the braces stay empty, which
				// gives Q{}name.
				String name = (namespace != null) ? curNode.getLocalName() : curNode.getNodeName();

				StringBuffer elemValue = new StringBuffer();
				elemValue.append("Q{");
				if (namespace != null) {
					elemValue.append(namespace);
				}
				elemValue.append('}');
				elemValue.append(name);
				elemValue.append('[');
				elemValue.append(getPosition(curNode));
				elemValue.append(']');

				sb.insert(0, elemValue.toString());
				break;
			case Node.TEXT_NODE:
				sb.insert(0, describeNode("text()", curNode));
				break;
			case Node.PROCESSING_INSTRUCTION_NODE:
				StringBuffer piValue = new StringBuffer();
				piValue.append("processing-instruction(");
				piValue.append(((ProcessingInstruction) curNode).getNodeName());
				piValue.append(')');

				sb.insert(0, describeNode(piValue.toString(), curNode));
				break;
			case Node.COMMENT_NODE:
				sb.insert(0, describeNode("comment()", curNode));
				break;

			case Node.ATTRIBUTE_NODE:
				StringBuffer attValue = new StringBuffer();
				attValue.append('@');
				if (curNode.getNamespaceURI() != null) {
					attValue.append("Q{");
					attValue.append(curNode.getNamespaceURI());
					attValue.append('}');
					attValue.append(curNode.getLocalName());
				} else {
					attValue.append(curNode.getNodeName());
				}

				sb.insert(0, attValue.toString());
				parent = (DomNode) ((Attr) curNode).getOwnerElement();
				break;
			default:
				sb.append(curNode.getXQueryTypeName());
				break;
			}
			curNode = parent;
		}

		return new StringValue(sb.toString());

	}

	private String describeNode(String nodeFunction, DomNode node) {
		StringBuffer value = new StringBuffer();
		value.append(nodeFunction);

		DomNode parent = node.getParentNode();
		if (parent != null) {
			value.append("[");
			value.append(this.getPosition(node));
			value.append("]");
		}

		return value.toString();
	}

	// 1-based position of the node among its preceding siblings of the same kind
	private int getPosition(DomNode node) {
		int position = 1;
		DomNode sibling;
		switch (node.getNodeType()) {
		case org.w3c.dom.Node.ELEMENT_NODE:
			String namespace = node.getNamespaceURI();
			String name = (namespace != null) ? node.getLocalName() : node.getNodeName();
			sibling = node.getPreviousSibling();
			while (sibling != null) {
				// Siblings match on namespace plus local name, or on node name when the node has
				// no namespace. A namespaced node never matches a sibling that has no namespace.
				if (sibling.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
					// match namespace and localname or nodename
					if (((namespace != null) && namespace.equals(sibling.getNamespaceURI()) 
							&& name.equals(sibling.getLocalName()))
							|| ((namespace == null) && name.equals(sibling.getNodeName()))) {
						position++;
					}
				}
				sibling = sibling.getPreviousSibling();
			}

			break;
		case org.w3c.dom.Node.TEXT_NODE:
		case org.w3c.dom.Node.COMMENT_NODE:
			sibling = node.getPreviousSibling();
			while (sibling != null) {
				// Text and comment nodes count every earlier sibling of their own type, regardless
				// of its content.
				if (node.getNodeType() == sibling.getNodeType()) {
					position++;
				}
				sibling = sibling.getPreviousSibling();
			}
			break;
		case org.w3c.dom.Node.PROCESSING_INSTRUCTION_NODE:
			sibling = node.getPreviousSibling();
			while (sibling != null) {
				// Processing instructions count only preceding siblings of the same node type with
				// an equal target.
				if ((node.getNodeType() == sibling.getNodeType())
						&& (((ProcessingInstruction) node).getTarget()).equals(((ProcessingInstruction) sibling).getTarget())) {
					position++;
				}
				sibling = sibling.getPreviousSibling();
			}
			break;

		default:
			// Other node kinds use the parent's child index plus one, and stay at 1 when they have
			// no parent.
			if (node.getParentNode() != null) {
				position = node.getParentNode().getIndexForChild(node) + 1;
			}

			break;
		}

		return position;
	}

	@Override
	public SequenceType[] getSignatures(int argc) {
		return argumentTypes;
	}

}
