/*
 * Adds to the posting node contract the full-text component index and the number of components.
 */
package com.minetra.core.index.external;

import com.minetra.lucene.interfaces.CompositePostingNode;

public interface CompositePostingInternal extends CompositePostingNode {

    int getFtIndex();

    int getNComponents();

}
