package com.minetra.dom.interfaces;

import org.w3c.dom.Node;

/**
 * A function applied to the nodes of a traversal.
 */
public interface MinetraFunctionIf {

    /**
     * Whether the traversal stops after <code>node</code>.
     */
    boolean isDone(Node node);

    /**
     * Applies the function to <code>node</code>; the result tells whether it matched.
     */
    boolean test(Node node);

    /**
     * Called for each node that <code>test</code> accepted.
     */
    void process(Node node);
}
