package com.minetra.util;

import org.apache.xerces.util.XML11Char;
import org.apache.xerces.util.XMLChar;

/**
 * Static name checks that delegate to Xerces. version10 selects XML 1.0 rules; false selects XML
 * 1.1 rules.
 */
public final class XmlNameValidator {

    private XmlNameValidator() {

    }

    /**
     * Checks if the specified string is a valid XML 1.0/1.1 Name.
     * 
     * <pre>
     *  [4]  	 NameStartChar 	  ::=  	  ":" | [A-Z] | "_" | [a-z] | [#xC0-#xD6] | [#xD8-#xF6] | [#xF8-#x2FF] |
     *   	[#x370-#x37D] | [#x37F-#x1FFF] | [#x200C-#x200D] | [#x2070-#x218F] | [#x2C00-#x2FEF] |
     *   	[#x3001-#xD7FF] | [#xF900-#xFDCF] | [#xFDF0-#xFFFD] | [#x10000-#xEFFFF]
     * [4a]  	 NameChar 	  ::=  	  NameStartChar | "-" | "." | [0-9] | #xB7 | [#x0300-#x036F] | [#x203F-#x2040]
     * [5]  	 Name 	  ::=  	  NameStartChar (NameChar)*
     * </pre>
     */
    public static boolean isValidName(String name, boolean version10) {
        if (version10) {
            return XMLChar.isValidName(name);            
        }
        return XML11Char.isXML11ValidName(name);
    }

    /**
     * Checks if the specified string is a valid QName: a valid Name without a
     * colon, or two NCNames joined by one colon.
     */
    public static boolean isValidQName(String name, boolean version10) {
        // Name itself allows any colons, so the QName limits come only from this check. For
        // example, "a:b" has each part checked as an NCName, while ":a", "a:" and "a:b:c" are
        // rejected here.
        int colon1 = name.indexOf(':');
        if (colon1 != -1) {
            // the colon is the first letter
            // or the colon is the last letter
            // or a second colon follows
            if (colon1 == 0 || colon1 == name.length() - 1 || name.indexOf(':', colon1 + 1) != -1) {
                return false;
            }
            return isValidNCName(name.substring(0, colon1), version10) && isValidNCName(name.substring(colon1 + 1), version10);
        }
        // Otherwise, just do the regular name test.
        return isValidName(name,version10);
    }

    /**
     * Checks if the specified string is a valid XML 1.0 <code>Nmtoken</code>
     * or XML 1.1 <code>Nmtoken</code>. A <code>Nmtoken</code> is just like a
     * <code>Name</code>, but it is allowed to start with any NameChar, i.e. it
     * only has to match the <code>(NameChar)+</code> part of the
     * <code>Name</code> definition.
     */
    public static boolean isValidNmtoken(String name, boolean version10) {
        if (version10) {
            // An Nmtoken may start with a digit, '-' or '.'. For example, "1a" passes this check
            // but fails isValidName.
            return XMLChar.isValidNmtoken(name);
        }
        return XML11Char.isXML11ValidNmtoken(name);
    }

    /**
     * Checks whether the specified string matches the <code>NCName</code>
     * production (non-colonized Name)
     */
    public static boolean isValidNCName(String name, boolean version10) {
        if (version10) {
            return XMLChar.isValidNCName(name);
        }
        return XML11Char.isXML11ValidNCName(name);        
    }
}
