/*
 * Static helpers for XPath evaluation: a test of whether one node lies on another's upward chain,
 * and removal of a literal's outer characters.
 */
package com.minetra.xpath;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomNamespaceNode;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

public final class XPathUtil
{
    private XPathUtil()
    {
    }

    public static boolean isAncestorOrSelf(DomNode absoluteRoot, DomNode referenceNode) {
	while (referenceNode != null) {
	    // Returns true as soon as the walk reaches absoluteRoot, including when referenceNode is
	    // that root itself.
	    if (referenceNode.equals(absoluteRoot)) {
		return true;
	    }
	    
	    short type = referenceNode.getNodeType();
	    // Documents, attributes and namespace nodes leave through their owner links; all other
	    // nodes go through getParentNode().
	    if (type == Node.DOCUMENT_NODE) {
		referenceNode = ((DomDocument)referenceNode).getOwnerLibrary();
	    } else if (type == Node.ATTRIBUTE_NODE) {
		referenceNode = ((DomAttr)referenceNode).getOwnerElement();
	    } else if (type == MinetraNodeIf.NAMESPACE_NODE) {
		// namespace node
		referenceNode = ((DomNamespaceNode)referenceNode).getOwnerNode();
	    } else {
		referenceNode = referenceNode.getParentNode();
	    }
	}
	return false;
    }

    public static String stripQuotes(String literal) {
	// Two characters or fewer, such as "''", give ""; longer input loses its first and last
	// characters, so "'ab'" gives "ab".
	if (literal.length() <= 2) {
	    return "";
	} else {
	    return literal.substring(1, literal.length() - 1);
	}
    }
}
