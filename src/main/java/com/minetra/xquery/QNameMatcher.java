package com.minetra.xquery;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomElement;
import com.minetra.dom.namebase.Namebase;
import com.minetra.xquery.types.XQueryValueIf;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

/**
 * Utility class that can be used to optimize matching of QName node tests to a list of nodes.
 * 
 * This class may not be thread-safe.
 */
public final class QNameMatcher {

	/**
	 * ANY marks a "*" wildcard part, which is never resolved against a namebase and matches every
	 * value.
	 */
	private static final int ANY = -3;
	/**
	 * UNKNOWN marks a code not yet resolved. While xmlnsUricode is UNKNOWN, the match methods
	 * compare strings instead of namebase codes.
	 */
	private static final int UNKNOWN = -4;

	private final QName qname;

	/**
	 * Namebase code for the namespace URI, or ANY, indicating the uri matches
	 * any value. When a node is missing its uri, the value of the
	 * org.w3c.dom.Node#getNamespaceURI() is null.
	 */
	private int uricode;

	/**
	 * Namebase code for the local part, or ANY, indicating the local part
	 * matches any value. When a node is missing its local part, the value of
	 * org.w3c.dom.Node#getLocalName() is null.
	 */
	private int localcode;

	/**
	 * Namebase code for the uri of XML Namespaces.
	 */
	private int xmlnsUricode;

	/**
	 * @param qname
	 *            A QName, with "*" allowed for the namespace
	 *            and the local part.
	 */
	public QNameMatcher(QName qname) {
		this.qname = qname;
		// Only the wildcard is decided here. Concrete names stay UNKNOWN until initmatch resolves
		// them against a node's namebase.
		uricode = "*".equals(qname.getNamespaceURI()) ? ANY : UNKNOWN;
		localcode = "*".equals(qname.getLocalPart()) ? ANY : UNKNOWN;
		xmlnsUricode = UNKNOWN;
	}

	private String getNamespaceURI() {
		String uri0 = qname.getNamespaceURI();
		// An empty namespace URI becomes null, so it equals the null that Node#getNamespaceURI()
		// gives for a node without a namespace.
		return uri0.length() == 0 ? null : uri0;
	}

	/**
	 * Initializes the namecodes using the information from the given node. All
	 * nodes in the current document must have been created from the same
	 * namebase.
	 * 
	 * @return whether the QNameMatcher still may be able to match a node.
	 */
	public boolean initmatch(XQueryValueIf node) {
		Namebase namebase = node.getNameBase();
		if (uricode != ANY)
			uricode = namebase.get(getNamespaceURI());
		if (localcode != ANY)
			localcode = namebase.get(qname.getLocalPart());
		// Resolving this code is what switches both match methods to the integer-code path. So
		// every node matched afterwards must come from this same namebase.
		xmlnsUricode = namebase.get("http://www.w3.org/2000/xmlns/");
		// A code of -2 for a concrete part makes this report that no node can match.
		return uricode != -2 && localcode != -2;
	}

	/**
	 * Matches a node. The node can only be an Attribute, and must have the same
	 * owner as the nodes used by
	 * {@link #initmatch(XQueryValueIf)}.
	 */
	public boolean matchAttribute(Node node) {
		if (xmlnsUricode != UNKNOWN) {
			DomAttr attr = (DomAttr) node;
			// On this path the names are compared as namebase codes, with no string comparison.
			if (localcode != ANY && localcode != attr.getNameBasePostfixCode())
				return false;
			int nodeUricode = attr.getNameBaseNamespaceURICode();
			if (uricode != ANY && uricode != nodeUricode)
				return false;
			if (nodeUricode == xmlnsUricode)
				return false; // attributes in the xmlns namespace never match
		} else {
			if (localcode != ANY) {
				String thisLocal = node.getLocalName();
				if (thisLocal == null) {
					// A node created without namespace support has a null local name, so its node
					// name is compared instead.
					thisLocal = node.getNodeName();
				}
				if (!thisLocal.equals(qname.getLocalPart())) {
					return false;
				}
			}
			// The URI is read even under a wildcard, because attributes in the xmlns namespace
			// must always be rejected.
			String thisURI = node.getNamespaceURI();
			if (thisURI == null) {
				if (uricode != ANY && getNamespaceURI() != null) {
					return false;
				}
			} else {
				if ((uricode != ANY && !thisURI.equals(getNamespaceURI()))
						|| thisURI.equals("http://www.w3.org/2000/xmlns/")) {
					return false; // attributes in the xmlns namespace never match
				}
			}
		}
		return true;
	}

	/**
	 * Matches a node. The node can only be an Element, and must have the
	 * same owner as the nodes used by
	 * {@link #initmatch(XQueryValueIf)}.
	 */
	public boolean matchElement(Node node) {
		if (xmlnsUricode != UNKNOWN) {
			DomElement elem = (DomElement) node;
			if (localcode != ANY && localcode != elem.getNameBasePostfixCode())
				return false;
			if (uricode != ANY
					&& uricode != elem.getNameBaseNamespaceURICode()) {
				return false;
			}
		} else {
			if (localcode != ANY) {
				String thisLocal = node.getLocalName();
				if (thisLocal == null) {
					thisLocal = node.getNodeName();
				}
				if (!thisLocal.equals(qname.getLocalPart())) {
					return false;
				}
			}
			if (uricode != ANY) {
				String thisURI = node.getNamespaceURI();
				if (thisURI == null) {
					if (getNamespaceURI() != null) {
						return false;
					}
				} else {
					if (!thisURI.equals(getNamespaceURI())) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * @return whether this QNameMatcher can match at most one node in any node
	 *         sequence.
	 */
	public boolean matchesAtMostOne() {
		// A wildcard in either part can match many nodes, so only a fully specified name
		// qualifies.
		return uricode != ANY && localcode != ANY;
	}

	@Override
	public String toString() {
		return qname.toString();
	}

}
