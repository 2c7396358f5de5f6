/*
 * Shared base for element indexes whose values are node page-and-slot numbers: pageAndSlotOf
 * produces them and getNode rebuilds a node from one. Subclasses must supply both a live modifier
 * and a cache-backed modifier.
 */
package com.minetra.core.index;

import com.minetra.dom.DomNode;
import com.minetra.kernel.Page;
import com.minetra.dom.metadata.MetadataEntry;

/**
 * This class is the parent of the other Element indices.
 */
public abstract class AbstractElementIndex extends MinetraIndex {
    AbstractElementIndex(Page page, int slot) {
        super(page, slot);
    }

    static long pageAndSlotOf(DomNode node) {
        return node.getPageAndSlot();
    }

    @Override
    public DomNode getNode(long value, int lockType) {
        return DomNode.createNodeByCPS(getSession(), value);
    }

    abstract ElementIndexModifier createModifier(DomNode top, ChangeType add);

    /**
     * Returns null unless a subclass overrides it.
     */
    ElementIndexModifier createModifierWithMetadata(DomNode top, ChangeType add, MetadataEntry metadataEntry) {
        return null;
     }

    abstract ElementIndexModifier createCacheModifier(MemoryBudgetCache cache);

}
