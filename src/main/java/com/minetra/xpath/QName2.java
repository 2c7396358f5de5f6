package com.minetra.xpath;

/**
 * Admin class to maintain a qualified name
 */
public class QName2 {

    private String prefix;
    private String localPart;
    private String expandedName;
    private String namespaceUri;

    /**
     * @param prefix
     * @param localPart
     */
    public QName2(String prefix, String localPart) {
        this.prefix = prefix;
        this.localPart = localPart;
        // Until setNamespaceUri is called, the expanded name is the local part and getNamespaceUri
        // returns null.
        expandedName = this.localPart;
        namespaceUri = null;
    }

    /** @return The namespace prefix */
    public String getPrefix() {
        if (prefix == null) {
            return "";
        }
        return prefix;
    }

    /** @return The namespace localpart */
    public String getLocalPart() {
        if (localPart == null) {
            return "";
        }
        return localPart;
    }

    /** @return The 'expandedname' in 'ns/string' notation. */
    public String getExpandedName() {
        if (expandedName == null) {
            return "";
        }
        return expandedName;
    }

    /**
     * Sets the namespace URI with which this QName is associated
     * and (re)calculates the expandedName accordingly.
     * @param ns    The URI of a namespace
     */
    public void setNamespaceUri(String ns) {
        if (ns == null) {
            // A null URI is stored as "", so after this call getNamespaceUri never returns null.
            namespaceUri = "";
        }
        else
            namespaceUri = ns;

        if (!namespaceUri.equals("")) {
            // For example, the URI urn:a with local part item gives urn:a/item.
            expandedName = namespaceUri + "/" + localPart;
        }
        else
            expandedName = localPart;
    }

    /** @return The namespace URI associated with this QName */
    public String getNamespaceUri() {
        if (namespaceUri == null) {
            return null;
        }
        return namespaceUri;
    }
}
