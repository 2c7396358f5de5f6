package com.minetra.core.index.external;

import com.minetra.lucene.interfaces.CompositePostingNode;

/**
 * Internal API for {@link CompositePostingImpl}.
 */
public interface CompositePostingInternal extends CompositePostingNode {

    /**
     * @return the ft index of this posting.
     */
    public abstract int getFtIndex();

    public int getNComponents();

}
