package com.minetra.dom;

/**
 * Iterates over nodes, with the option of skipping nodes that
 * are not usable.
 */
public interface DomNodeIteratorIf {
    /**
     * The SkipUnusable variants pass over nodes that are not usable; the plain methods return
     * every node.
     */
    public abstract boolean hasNext();
    public abstract DomNode next();
    public abstract boolean hasNextSkipUnusable();
    public abstract DomNode nextSkipUnusable();

}
