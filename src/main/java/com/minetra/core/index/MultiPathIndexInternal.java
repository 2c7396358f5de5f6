/*
 * Gives core index code access to a multi-path index's session and owner id, spec building,
 * descriptor creation and uniqueness flag, plus posting add, remove and apply operations keyed by
 * packed page-and-slot values.
 */
package com.minetra.core.index;

import com.minetra.core.index.external.CompositePostingInternal;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf;
import com.minetra.kernel.Session;

/**
 * The internal usable MultiPathIndex interface.
 * 
 */
public interface MultiPathIndexInternal extends NamedIndex, MinetraMultiPathIndexIf
{
    boolean isExternallyOptimized();

    <T extends PathNode<T>> T buildSpec(PathNodeFactory<T> factory);

    void removePosting(CompositePostingInternal posting, long pageAndSlot);

    void addIndex(AbstractIndex indexRecord);

    boolean isUnique();

    ElementProvider getElementProvider();

    long getOwnerId();

    void applyPosting(CompositePostingInternal posting, long pageAndSlot, int pathType, MinetraIndex.ChangeType operation);

    Session getSession();
}
