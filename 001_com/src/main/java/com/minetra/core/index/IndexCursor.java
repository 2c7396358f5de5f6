package com.minetra.core.index;

/**
 * An index iterator whose current node is an {@link IndexCursor2}.
 */
public interface IndexCursor extends IndexIterator
    {
        /**
         * Narrows the return type of IndexIterator.currentNode for cursor callers.
         */
        public IndexCursor2 currentNode();
      
    }
