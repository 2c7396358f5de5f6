/*
 * Presents one or more plain keys as a single leaf posting with one component, no parent, no
 * children, no siblings and child number -1, so callers can treat them like composite postings.
 */
package com.minetra.core.index.external;

import com.minetra.lucene.interfaces.CompositePostingNode;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Wraps the keys of a document into a posting-like object.
 */
public class PostingSimple implements CompositePostingInternal {

    private static final long serialVersionUID = 90918445162842947L;
    private final Collection<?> keys;
    /**
     * Set to 0 for a key collection and to -1 for a single key.
     */
    private final int ftiIndex;

    public static CompositePostingInternal ofKey(Object key) {
        // Wraps the key in an immutable one-element list, and the ft index becomes -1.
        return new PostingSimple(key);
    }

    public PostingSimple(Collection<?> keys) {
        ftiIndex = 0;
        // The collection is stored as given, not copied.
        this.keys = keys;
    }

    private PostingSimple(Object key) {
        ftiIndex = -1;
        this.keys = Collections.singletonList(key);
    }

    @Override
    public List<CompositePostingNode> getChildren() {
        return null;
    }

    @Override
    public CompositePostingNode getParent() {
        return null;
    }

    @Override
    public CompositePostingNode getNextSibling() {
        return null;
    }

    @Override
    public int getComponentIndex() {
        return 0;
    }

    @Override
    public Collection<?> getValues() {
        return keys;
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    @Override
    public int getFtIndex() {
        return ftiIndex;
    }

    @Override
    public int getNComponents() {
        return 1;
    }

    @Override
    public String toString() {
        // Wraps the keys' own string form in brackets, for example a list [a, b] prints as [[a,
        // b]].
        return "[" + keys.toString() + "]";
    }

    @Override
    public int getChildNumber() {
        return -1;
    }
}
