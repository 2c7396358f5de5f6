package com.minetra.dom;

import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

/**
 * Iterates over the elements below a root node that match a name and a namespace URI, either of which may be the
 * wildcard "*".
 */
final class ElementNameIterator extends AbstractTreeWalker {

    private static final String WILDCARD = "*"; //$NON-NLS-1$

    /**
     * Set when name or namespaceURI is exactly "*". Both set means every element matches without
     * looking at the node.
     */
    private boolean wildcardNamespace;
    private boolean wildcardName;

    /**
     * When set, names are compared with the local name and namespace URIs are compared; otherwise names are compared
     * with the node name and only nodes without a namespace URI match.
     */
    private boolean checkNamespace;

    /**
     * Last match. Null means no match yet, so the next forward search starts from the scope root.
     */
    private DomElement currentElement;

    /**
     * Create an ElementNameIterator.
     * @param rootNode Root node of the search, only children/descendants of this node will be returned
     * @param name Name the returned elements should have (can be "*" for wildcard)
     * @param namespaceURI NamespaceURI the returned elements should have (can be "*" for wildcard, can be null)
     * @param tagNameSearch when true, the namespace URI is not used for matching: names are compared with the node
     *            name and only nodes without a namespace URI match.
     */
    ElementNameIterator(DomNode rootNode, String name, String namespaceURI, boolean tagNameSearch) {
        super(rootNode, name, namespaceURI);
        this.wildcardNamespace = "*".equals(namespaceURI); //$NON-NLS-1$
        this.wildcardName = "*".equals(name); //$NON-NLS-1$

        // tagNameSearch overrides this. With checkNamespace false, namespaceURI is never read
        // during matching.
        this.checkNamespace = namespaceURI != null; // a non-null namespace URI selects namespace-aware matching
        if (tagNameSearch) {
            this.checkNamespace = false;
        }

        init();
    }

    /**
     * Create an ElementNameIterator.
     * @param rootNode Root node of the search, only children/descendants of this node will be returned
     * @param name Name the returned elements should have (can be "*" for wildcard)
     * @param namespaceURI NamespaceURI the returned elements should have (can be "*" for wildcard)
     */
    ElementNameIterator(DomNode rootNode, String name, String namespaceURI) {
        this(rootNode, name, namespaceURI, false);
    }

    @Override
    void init() {
        // Resets to the start. findNext then searches from the scope root, and previousElement
        // returns null.
        this.currentElement = null;
    }

    @Override
    DomElement getCurrentElement() {
        return this.currentElement;
    }

    /** {@inheritDoc} */
    @Override
    DomNode findNext() {
        DomNode result;
        // Without a current element the search starts at the root. nextInScope then yields only
        // nodes below it.
        if (currentElement == null) {
            result = searchForward(this.scopeRoot, this.scopeRoot);
        } else {
            result = searchForward(this.currentElement, this.scopeRoot);
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public DomNode previousElement() {
        DomNode result;
        // There is nothing to step back from before the first forward match.
        if (this.currentElement == null) {
            result = null;
        } else {
            result = searchBackward(this.currentElement, this.scopeRoot);
        }
        return result;
    }

    /**
     * currentElement moves only on a hit. On a miss it stays at the last match, so a later search
     * resumes from there.
     */
    private DomElement searchForward(DomNode startPoint, DomNode scope) {
        DomNode node = startPoint.nextInScope(scope);
        while (node != null) {
            // Only elements are tested. Text, comment and other nodes are passed over.
            if (node.getNodeType() == Node.ELEMENT_NODE && matches(node)) {
                this.currentElement = (DomElement) node;
                return this.currentElement;
            }
            node = node.nextInScope(scope);
        }
        return null;
    }

    private DomElement searchBackward(DomNode startPoint, DomNode scope) {
        DomNode node = startPoint.previousInScope(scope);
        while (node != null) {
            if (node.getNodeType() == Node.ELEMENT_NODE && matches(node)) {
                this.currentElement = (DomElement) node;
                return this.currentElement;
            }
            node = node.previousInScope(scope);
        }
        return null;
    }

    private boolean matches(Node node) {
        if (this.wildcardName && this.wildcardNamespace) {
            return true;
        }

        boolean match = false;
        if (this.wildcardName && matchesNamespace(node)) {
            match = true;
        }
        if (this.wildcardNamespace && matchesName(node)) {
            match = true;
        }
        return match;
    }

    private boolean matchesNamespace(Node node) {
        boolean result = false;
        if (this.checkNamespace) {
            // checkNamespace is only true when namespaceURI is non-null, so this equals call has a
            // receiver.
            if (this.namespaceURI.equals(node.getNamespaceURI())) {
                result = true;
            }
        } else {
            if (node.getNamespaceURI() == null) {
                result = true;
            }
        }
        return result;
    }

    private boolean matchesName(Node node) {
        boolean result = false;
        if (this.checkNamespace) {
            // Namespace-aware mode compares the local name. Otherwise the full node name is
            // compared.
            if (this.name.equals(node.getLocalName())) {
                result = true;
            }
        } else {
            if (this.name.equals(node.getNodeName())) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public MinetraNodeIf previousNode() {
        return previousElement();
    }

}
