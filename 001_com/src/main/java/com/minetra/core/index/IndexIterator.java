/*
 * Iteration contract pairing hasNext/next traversal with access to the current IteratorNode.
 */
package com.minetra.core.index;

public interface IndexIterator
{

    public abstract boolean hasNext();

    public abstract Object next();

    public IteratorNode currentNode();
}
