/*
 * Decides whether DOM element and attribute names match a QName that may hold wildcards.
 * matches(uri, local) is the core check. matchesElement and matchesAttribute read a node's
 * namespace and local name and pass them to it, and isExactName tells callers whether the test
 * names a single name.
 */
package com.minetra.xquery;

import com.minetra.xDB_10_5_11.XQueryValue;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

/**
 * Tests node names against a QName of a path step or sequence type. Either
 * part of the QName may be the wildcard "*": ("*", "*") accepts every name,
 * ("*", "a") every a in any namespace, and (uri, "*") every name in uri.
 */
public class NameTest {

    private static final String WILDCARD = "*";

    private final QName name;

    public NameTest(QName name) {
        this.name = name;
    }

    /**
     * @return true if the test names exactly one name (no wildcard part)
     */
    public boolean isExactName() {
        return !WILDCARD.equals(name.getNamespaceURI()) && !WILDCARD.equals(name.getLocalPart());
    }

    /**
     * @return true if the given namespace URI and local name pass the test;
     *         a null namespace counts as no namespace
     */
    public boolean matches(String namespaceUri, String localName) {
        String uri = name.getNamespaceURI();
        // QName reports no namespace as the empty string, so a null URI from DOM is mapped to it
        // first; example: the test ("", "a") against (null, "a") gives true, and ("*", "a")
        // against ("urn:x", "a") gives true as well.
        if (!WILDCARD.equals(uri) && !uri.equals(namespaceUri == null ? "" : namespaceUri)) {
            return false;
        }
        String local = name.getLocalPart();
        return WILDCARD.equals(local) || local.equals(localName);
    }

    /**
     * @return true if the node is an element whose name passes the test
     */
    public boolean matchesElement(Node node) {
        return node != null && node.getNodeType() == Node.ELEMENT_NODE
                && matches(node.getNamespaceURI(), localNameOf(node));
    }

    /**
     * @return true if the attribute's name passes the test
     */
    public boolean matchesAttribute(Node attr) {
        return attr != null && matches(attr.getNamespaceURI(), localNameOf(attr));
    }

    /**
     * @return true if the value is a node (its name is tested by matchesElement or matchesAttribute)
     */
    public boolean matches(XQueryValue value) {
        return value != null && value.isNode();
    }

    public QName getName() {
        return name;
    }

    /**
     * Nodes built without namespace support have no local name, so the node name is used instead,
     * which may carry a prefix.
     */
    static String localNameOf(Node node) {
        String local = node.getLocalName();
        return local != null ? local : node.getNodeName();
    }

    @Override
    public String toString() {
        String uri = name.getNamespaceURI();
        // Prints the name as {uri}local, or as the bare local name when it has no namespace; a
        // wildcard namespace prints as {*}.
        return uri.isEmpty() ? name.getLocalPart() : "{" + uri + "}" + name.getLocalPart();
    }
}
