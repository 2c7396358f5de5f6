package com.minetra.util;

import org.apache.xerces.util.XML11Char;
import org.apache.xerces.util.XMLChar;

/**
 * Contains static methods to test if a certain Name, NCName, QName, or Nmtoken complies to the XML spec. For more
 * information, see <a href="http://www.w3.org/TR/REC-xml">XML 1.0</a> or <a
 * href="http://www.w3.org/TR/xml-names">http://www.w3.org/TR/xml-names</a>.
 */
public final class XmlNames {
    /**
     * Only static methods are provided, so the class is never instantiated.
     */
    private XmlNames() {
        // suppress instantiation
    }

    /**
     * Checks if given String complies to the XML spec as a 'Name' production.
     * 
     * @param name
     *            the String to be tested.
     * @param isXml10
     *            indicates whether XML 1.0 or XML 1.1 should be used.
     * @return true if given String complies, false if given String does not comply.
     */
    public static boolean isName(String name, boolean isXml10) {
        // The flag selects between the XML 1.0 and XML 1.1 character rules, which accept different
        // character ranges in names.
        if (isXml10) {
            return XMLChar.isValidName(name);
        } else {
            return XML11Char.isXML11ValidName(name);
        }
    }

    /**
     * Checks if given String complies to the XML spec as a 'QName' production.
     * 
     * @param name
     *            the String to be tested.
     * @param isXml10
     *            indicates whether XML 1.0 or XML 1.1 should be used.
     * @return true if given String complies, false if given String does not comply.
     */
    public static boolean isQualifiedName(String name, boolean isXml10) {
        // names can have at most one colon
        int i = name.indexOf(':');
        // The Name production allows colons anywhere, so the QName colon structure is checked here
        // first. "a:b" has each part checked as an NCName, while ":a", "a:" and "a:b:c" are rejected. A
        // null name throws NullPointerException at indexOf.
        if (i != -1) {
            // non-empty parts on both sides of the colon
            if (i == 0 || i == name.length() - 1 || name.indexOf(':', i + 1) != -1) {
                return false;
            }
            return isNCName(name.substring(0, i), isXml10) && isNCName(name.substring(i + 1), isXml10);
        }

        // Without a colon, the whole string still has to be a valid
        // Name.
        return isName(name, isXml10);
    }

    /**
     * Checks if given String complies to the XML spec as a 'Nmtoken' production.
     * 
     * @param name
     *            the String to be tested.
     * @param isXml10
     *            indicates whether XML 1.0 or XML 1.1 should be used.
     * @return true if given String complies, false if given String does not comply.
     */
    public static boolean isNmtoken(String name, boolean isXml10) {
        if (isXml10) {
            return XMLChar.isValidNmtoken(name);
        } else {
            return XML11Char.isXML11ValidNmtoken(name);
        }
    }

    /**
     * Checks if given String complies to the XML spec as a 'NCName' production.
     * 
     * @param name
     *            the String to be tested.
     * @param isXml10
     *            indicates whether XML 1.0 or XML 1.1 should be used.
     * @return true if given String complies, false if given String does not comply.
     */
    public static boolean isNCName(String name, boolean isXml10) {
        if (isXml10) {
            return XMLChar.isValidNCName(name);
        } else {
            return XML11Char.isXML11ValidNCName(name);
        }
    }

}
