/*
 * Walks the elements under a root in document order, forward and back, keeping those that match a
 * name/namespace query where the name, the namespace, or both are the wildcard *. The constructor
 * turns the query into three flags, and sameName tests each candidate against them. currentElement
 * records the last match, so the next step in either direction starts from there.
 */
package com.minetra.dom;

import org.w3c.dom.Node;

final class DomWildcardElementsByTagNameWalker extends DomElementsByTagNameWalker {

    private static final String WILDCARD = "*";

    private boolean allNamespaces;

    private boolean allNames;

    private boolean namespaces;

    private DomElement currentElement;

    /**
     * With tagNameSearch the namespace URI is ignored, so names are compared with the full node
     * name and a name wildcard matches only elements without a namespace.
     */
    DomWildcardElementsByTagNameWalker(DomNode rootNode, String name, String namespaceURI, boolean tagNameSearch) {
        super(rootNode, name, namespaceURI);
        allNamespaces = WILDCARD.equals(namespaceURI);
        allNames = WILDCARD.equals(name);
        namespaces = namespaceURI != null;
        // also disregard namespace if we are searching by tag name
        if (tagNameSearch) {
            namespaces = false;
        }
        init();
    }

    DomWildcardElementsByTagNameWalker(DomNode rootNode, String name, String namespaceURI) {
        this(rootNode, name, namespaceURI, false);
    }

    @Override
    void init() {
        currentElement = null;
    }

    @Override
    DomElement getCurrentElement() {
        return currentElement;
    }

    /**
     * Before the first step the search starts at the root itself, and afterwards it continues
     * after the last match. When nothing further matches, null is returned and currentElement
     * stays on the last match.
     */
    @Override
    DomNode getNextNode() {
        if (currentElement == null) {
            return getNextElementInDocOrder(rootNode, rootNode);
        } else {
            return getNextElementInDocOrder(currentElement, rootNode);
        }
    }

    /**
     * Returns null before any forward step, since there is no position yet to move back from.
     */
    @Override
    public DomNode previousNode() {
        if (currentElement == null) {
            return null;
        } else {
            return getPreviousElementInDocOrder(currentElement, rootNode);
        }
    }

    private DomElement getNextElementInDocOrder(DomNode startPoint, DomNode root) {
        for (DomNode node = startPoint.getNextNodeInDocOrder(root); node != null; node = node.getNextNodeInDocOrder(root)) {
            if (node.getNodeType() == Node.ELEMENT_NODE && sameName(node)) {
                currentElement = (DomElement) node;
                return currentElement;
            }
        }
        return null;
    }

    private DomElement getPreviousElementInDocOrder(DomNode startPoint, DomNode root) {
        for (DomNode node = startPoint.getPreviousNodeInDocOrder(root); node != null; node = node.getPreviousNodeInDocOrder(root)) {
            if (node.getNodeType() == Node.ELEMENT_NODE && sameName(node)) {
                currentElement = (DomElement) node;
                return currentElement;
            }
        }
        return null;
    }

    /**
     * Checks if node has the same name as this walker.
     */
    private boolean sameName(Node node) {
        // Both wildcards match every element; with a single wildcard the other part is still
        // compared.
        if (allNames && allNamespaces) {
            return true;
        }
        if (allNames && sameNameAllNames(node)) {
            return true;
        }
        if (allNamespaces && sameNameAllNamespaces(node)) {
            return true;
        }
        return false;
    }

    /**
     * The name is *, so only the namespace decides: it must equal namespaceURI, or, when
     * namespaces are ignored, the node must have no namespace. For example, name * with namespace
     * urn:a matches every element in urn:a.
     */
    private boolean sameNameAllNames(Node node) {
        boolean result = false;
        if (namespaces) {
            if (namespaceURI.equals(node.getNamespaceURI())) {
                result = true;
            }
        } else {
            if (node.getNamespaceURI() == null) {
                result = true;
            }
        }
        return result;
    }

    private boolean sameNameAllNamespaces(Node node) {
        boolean result = false;
        if (namespaces) {
            if (name.equals(node.getLocalName())) {
                result = true;
            }
        } else {
            if (name.equals(node.getNodeName())) {
                result = true;
            }
        }
        return result;
    }

}
