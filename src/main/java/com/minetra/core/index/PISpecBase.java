/*
 * Gives PathNode's generic tree the names the index code reads. First child and next sibling serve
 * as the value links, while the step links and the other fields come straight from PathNode. Each
 * accessor here only delegates, so both namings always return the same objects.
 */
package com.minetra.core.index;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * A node of a path index specification (the tree that {@link PathNode} holds), read through the
 * accessor names that the path index and query code use: the value part of the tree is reached
 * through getFirstChildValue and getNextSiblingValue, the step part through getFirstChildStep and
 * getNextSiblingStep.
 *
 * @param <T> the node type itself
 */
public abstract class PISpecBase<T extends PISpecBase<T>> extends PathNode<T> {

    /**
     * Arguments go to PathNode in the same order; T is the concrete node type, so the links are
     * typed as that type.
     */
    PISpecBase(boolean descendant, boolean selfaxis, boolean attribute, boolean metadata, T firstChildValue,
            T nextSiblingValue, T firstChildStep, T nextSiblingStep, int type, String uri, String localname,
            int cardinality, FTSpecBase fullTextInfo) {
        super(descendant, selfaxis, attribute, metadata, firstChildValue, nextSiblingValue, firstChildStep,
                nextSiblingStep, type, uri, localname, cardinality, fullTextInfo);
    }

    /**
     * First child in the value part.
     */
    public T getFirstChildValue() {
        return getFirstChild();
    }

    /**
     * Next sibling in the value part.
     */
    public T getNextSiblingValue() {
        return getNextSibling();
    }

    public String getLocalname() {
        return getLocalName();
    }

    public String getURI() {
        return getUri();
    }

    /**
     * Whether this node carries full-text information (the index is a full-text index on it).
     */
    public boolean isFullText() {
        return hasFullText();
    }

    public boolean qnameMatches(QName name) {
        return matchesName(name);
    }

    /**
     * The leaves of the value part: one spec for each key of the index.
     */
    public List<T> getKeySpecs() {
        // Delegates to PathNode's collectSpecs, so the key specs come in that method's order.
        return collectSpecs();
    }
}
