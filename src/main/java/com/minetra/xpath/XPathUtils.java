package com.minetra.xpath;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNamespaceNode;
import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

/**
 * Utils.
 */
public final class XPathUtils
{
	/**
	 * Constructor may not be called.
	 */
	private XPathUtils()
	{
	}

	/**
	 * Walks up from referenceNode, which itself counts, and returns true once absoluteRoot is
	 * reached. Documents continue to their owner library, attributes to their owner element and
	 * namespace nodes to their owner node, because DOM getParentNode returns null for attributes
	 * and documents.
	 */
	public static boolean isAncestorOf(DomNode absoluteRoot, DomNode referenceNode)
	{
		while (referenceNode != null)
		{
			if (referenceNode.equals(absoluteRoot))
				return true;

			short type = referenceNode.getNodeType();
			if (type == Node.DOCUMENT_NODE)
				referenceNode = ((DomDocument) referenceNode).getOwnerLibrary();
			else if (type == Node.ATTRIBUTE_NODE)
				referenceNode = ((DomAttr) referenceNode).getOwnerElement();
			// namespace node
			else if (type == MinetraNodeIf.NAMESPACE_NODE)
				referenceNode = ((DomNamespaceNode) referenceNode).getOwnerNode();
			else
				referenceNode = referenceNode.getParentNode();
		}
		return false;
	}

	/**
	 * Strip literal from double and single quotes. It is assumed that the literal does have a double or single quote on the
	 * first and last positions.
	 */
	public static String stripLiteral(String literal)
	{
		// The guard also covers length 1, where substring(1, 0) would throw; "'ab'" gives "ab",
		// and "''" gives "".
		if (literal.length() <= 2)
			return "";
		else
			return literal.substring(1, literal.length() - 1);
	}
}
