package com.minetra.util;

import javax.xml.namespace.QName;

/**
 * Static utility methods to help deal with QNames.
 * 
 */
public final class QNames {
	
	private QNames() {
		// Constructor must not be used, use static methods
	}

	/**
	 * Returns the prefixed name that this QName represents, e.g. "minetra:foo".
	 * Not to be confused with QName::toString that returns a string
	 * representation of this QName.
	 * 
	 * @param qname
	 *            the QName
	 * @return the prefixed name that this QName represents, e.g. "minetra:foo"
	 */
	public static String toPrefixedName(QName qname) {
		String prefix = qname.getPrefix();
		String localpart = qname.getLocalPart();
		// An empty prefix yields only the local part, even when a namespace is set.
		return !"".equals(prefix) ? prefix + ":" + localpart : localpart;
	}

	/**
	 * Returns true if neither the namespace nor the localname part of the given
	 * qname is a wildcard
	 * 
	 * @param qname
	 *            the QName
	 * 
	 * @return false if the given qname describes a QName with some segment which is a
	 *         wildcard, true otherwise
	 */
	public static boolean isSpecific(QName qname) {
		// A "*" in either part makes the name non-specific.
		return !("*".equals(qname.getNamespaceURI()) || "*".equals(qname.getLocalPart()));
	}

	/**
	 * Returns true if the given qname describes a QName which both namespace and
	 * localname parts are a wildcards.
	 * 
	 * @param qname
	 *            the QName
	 * 
	 * @return true if the given qname describes a wildcard QName. But returns false
	 *         if only some segment is a wildcard.
	 */
	public static boolean isWildcard(QName qname) {
		return ("*".equals(qname.getNamespaceURI()) && "*".equals(qname.getLocalPart()));
	}
	
	/**
	 * Determines whether the given qname "matches" another qname. A (pattern) qname 
	 * matches another qname when (1) the (pattern)qname equals that qname; or
	 * (2) when namespace of (pattern)qname is a wildcard or null, and the (pattern)qname's
	 * localpart is a wildcard, null or equals that qname's localpart; or
	 * (3) when localpart of (pattern)qname is a wildcard or null, and the (pattern)qname's
	 * namespace is a wildcard, null or equals that qname's namespace.
	 * A null pattern matches all qnames. 
	 * 
	 * @param qname the QName
	 * @param pattern the QName pattern to match the QName to 
	 * 
	 * @return true when pattern is null or is a wildcard pattern, or when the qname
	 * match the pattern. Returns false otherwise.
	 */
	public static boolean matches(QName qname, QName pattern) {
		// qname is not null-checked. It may be null only when pattern is null or a full wildcard.
		if (pattern == null) {
			return true;
		}
		if (isWildcard(pattern)) {
			return true;
		}
		// An empty namespace is not a wildcard: a pattern with namespace "" matches only names
		// without a namespace.
		if ("*".equals(pattern.getNamespaceURI()) || pattern.getNamespaceURI() == null) {
			// any namespace matches
		} else if (qname.getNamespaceURI() == null || "*".equals(qname.getNamespaceURI())) {
			return false;
		} else if (!qname.getNamespaceURI().equals(pattern.getNamespaceURI())) {
			return false;
		}
		// The local part is checked independently, and both checks must pass. Pattern {*}foo
		// matches foo in any namespace.
		if ("*".equals(pattern.getLocalPart()) || pattern.getLocalPart() == null) {
			// any local part matches
		} else if (qname.getLocalPart() == null || "*".equals(qname.getLocalPart())) {
			return false;
		} else if (!qname.getLocalPart().equals(pattern.getLocalPart())) {
			return false;
		}
		return true;
	}
}
