package com.minetra.dom;

import com.minetra.dom.namebase.Namebase;

/**
 * Nodes held in memory rather than in pages, for tests of code that only reads a node's type,
 * name, text and tree links: comments, text nodes and elements without attributes. Such a node
 * equals only itself.
 */
public final class DetachedNodes {

    private DetachedNodes() {
    }

    public static DomNode comment(final String text) {
        return new DomComment(null, 0) {
            public String getNodeValue() {
                return text;
            }

            public boolean equals(Object other) {
                return other == this;
            }

            public int hashCode() {
                return System.identityHashCode(this);
            }
        };
    }

    /** A text node; it gets its parent and siblings from the element it is put in. */
    public static DomNode text(String value) {
        return new Text(value);
    }

    /**
     * An element of the given local name (in no namespace) holding the given children; its name
     * is coded in names, which its descendants share.
     */
    public static DomElement element(Namebase names, String name, DomNode... children) {
        Element element = new Element(names, name);
        DomNode previous = null;
        for (DomNode child : children) {
            Links links = links(child);
            links.parent = element;
            links.previous = previous;
            if (previous == null) {
                element.links.first = child;
            } else {
                links(previous).next = child;
            }
            previous = child;
        }
        element.links.last = previous;
        return element;
    }

    private static Links links(DomNode node) {
        return node instanceof Element ? ((Element) node).links : ((Text) node).links;
    }

    private static final class Links {
        DomNode parent;
        DomNode previous;
        DomNode next;
        DomNode first;
        DomNode last;
    }

    private static final class Text extends DomRegularText {
        final Links links = new Links();
        final String value;

        Text(String value) {
            super(null, 0);
            this.value = value;
        }

        public String getNodeValue() {
            return value;
        }

        DomNode getParentRef() {
            return links.parent;
        }

        public DomNode getParentNode() {
            return links.parent;
        }

        DomNode getNextSiblingRef() {
            return links.next;
        }

        DomNode getPrevSiblingRef() {
            return links.previous;
        }

        public DomNode getLastChild() {
            return null;
        }

        public Namebase getNameBase() {
            return links.parent.getNameBase();
        }

        public DomDocument getOwnerDocument() {
            return null;
        }

        public DomDocument getOwnerDomDocument() {
            return null;
        }

        public boolean equals(Object other) {
            return other == this;
        }

        public int hashCode() {
            return System.identityHashCode(this);
        }
    }

    private static final class Element extends DomElement {
        final Links links = new Links();
        final Namebase names;
        final String name;

        Element(Namebase names, String name) {
            super(null, 0);
            this.names = names;
            this.name = name;
            names.getOrSet(name);
        }

        public String getNodeName() {
            return name;
        }

        public String getTagName() {
            return name;
        }

        public String getLocalName() {
            return name;
        }

        public String getNamespaceURI() {
            return null;
        }

        public int getNameBasePostfixCode() {
            return names.get(name);
        }

        public int getNameBaseNamespaceURICode() {
            return names.get((String) null);
        }

        public Namebase getNameBase() {
            return names;
        }

        public DomNode getParentNodeInternal() {
            return links.parent;
        }

        public DomNode getParentNode() {
            return links.parent;
        }

        public DomNode getFirstChild() {
            return links.first;
        }

        DomNode getLastChildInternal() {
            return links.last;
        }

        public DomNode getLastChild() {
            return links.last;
        }

        public DomNode getNextSibling() {
            return links.next;
        }

        public DomNode getPreviousSibling() {
            return links.previous;
        }

        public DomDocument getOwnerDocument() {
            return null;
        }

        public boolean equals(Object other) {
            return other == this;
        }

        public int hashCode() {
            return System.identityHashCode(this);
        }
    }
}
