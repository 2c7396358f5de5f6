/*
 * A leaf posting for exactly one key, held in an immutable singleton list with ft index -1, one
 * component, no parent, children or siblings, and child number -1.
 */
package com.minetra.core.index.external;

import com.minetra.lucene.interfaces.CompositePostingNode;

import java.util.Collections;
import java.util.List;

public class SingleValuePosting implements CompositePostingInternal {

    private static final long serialVersionUID = 6719562328439551652L;
    /**
     * Typed as a List, so getValues can return List<?> instead of a Collection.
     */
    private final List<Object> keys;
    private final int ftIndex;

    public SingleValuePosting(Object key) {
        ftIndex = -1;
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
    public List<?> getValues() {
        return keys;
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    @Override
    public int getFtIndex() {
        return ftIndex;
    }

    @Override
    public int getNComponents() {
        return 1;
    }

    @Override
    public int getChildNumber() {
        return -1;
    }
}
