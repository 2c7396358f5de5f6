package com.minetra.util;

import javax.xml.namespace.QName;

/**
 * Utility functions when dealing with {@link QName QNames}.
 */
public final class QNameUtil {
    
    private QNameUtil() {
        // prevent instantiation
    }

    /**
     * Binds a qname to a string representation. The prefix is put in front of the
     * local name with a ':' in between, unless the prefix is "".
     * @param qname - the qname object to represent
     */
    public static String toPrefixedString(QName qname) {
        // The namespace URI is not part of the result: prefix "p" with local part "a" gives "p:a",
        // an empty prefix just "a".
        String prefix = qname.getPrefix();
        String localpart = qname.getLocalPart();
        if (!"".equals(prefix)) {
            return prefix + ":" + localpart;
        }
        return localpart;
    }

    /**
     * A "*" as namespace URI or local part is a wildcard.
     * @param qname the QName to test
     * @return {@code true} iff no wildcards are used
     */
    public static boolean matchesAtMostOne(QName qname) {
        // Unlike matches(), null is not treated as a wildcard here.
        return !"*".equals(qname.getNamespaceURI()) && !"*".equals(qname.getLocalPart());
    }
    
    /**
     * A "*" as namespace URI or local part is a wildcard.
     * @param qname the QName to test
     * @return {@code true} iff qname matches anything
     */
    public static boolean matchesAll(QName qname) {
        return "*".equals(qname.getNamespaceURI()) && "*".equals(qname.getLocalPart());
    }
    
    /**
     * A "*" or {@code null} as namespace URI or local part of the pattern is a wildcard.
     * @param qname - the qname to test
     * @param pattern - the pattern for things to match
     * @return {@code true} if the qname matches the pattern
     */
    public static boolean matches(QName qname, QName pattern) {
        // A null pattern matches every qname.
        if (pattern == null) {
            return true; /* pattern is the unit element */
        }
        if (matchesAll(pattern)) {
            return true;
        }

        // Each part is checked on its own, so pattern {*}a matches local part "a" in any
        // namespace. A "*" or null in the tested qname is not a wildcard and fails against a
        // specific pattern part.
        if (!"*".equals(pattern.getNamespaceURI()) && pattern.getNamespaceURI() != null) {
            if (qname.getNamespaceURI() == null || "*".equals(qname.getNamespaceURI())) {
                return false;
            }
            if (!qname.getNamespaceURI().equals(pattern.getNamespaceURI())) {
                return false;
            }
        }

        if (!"*".equals(pattern.getLocalPart()) && pattern.getLocalPart() != null) {
            if (qname.getLocalPart() == null || "*".equals(qname.getLocalPart())) {
                return false;
            }
            if (!qname.getLocalPart().equals(pattern.getLocalPart())) {
                return false;
            }
        }
        return true;
    }    
}
