/*
 * Walks the nodes found by an index lookup one at a time, with a second hasNext/next pair that
 * passes over unusable entries.
 */
package com.minetra.dom;

/**
 * Cursor across the DOM nodes an index lookup yields, as stored nodes.
 */
public interface NodeCursor {

    public boolean hasNext();

    public DomNode next();

    /**
     * Tells whether a node follows, passing over entries whose node can no longer be used.
     */
    public boolean hasNextSkipUnusable();

    public DomNode nextNodeSkipUnusable();
}
