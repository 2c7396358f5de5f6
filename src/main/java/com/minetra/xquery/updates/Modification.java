/*
 * Base type for one pending update: subclasses report the nodes they touch, apply themselves to a
 * shared state object, and declare a priority from ORDER_0 to ORDER_6. compareTo orders only by
 * that priority, ascending, so sorting a pending list runs lower orders first; since equal
 * priorities compare as 0, a stable sort keeps same-priority modifications in the order they were
 * recorded.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomNode;

import java.util.Collection;

/**
 * Represents a single pending node modification. Modifications are sorted by their sort order
 * before they are applied.
 *
 */
public abstract class Modification implements Comparable<Modification> {
    static final int ORDER_0 = 0;
    static final int ORDER_1 = 1;
    static final int ORDER_2 = 2;
    static final int ORDER_3 = 3;
    static final int ORDER_4 = 4;
    static final int ORDER_5 = 5;
    static final int ORDER_6 = 6;

    abstract Collection<? extends DomNode> getAffectedNodes();

    abstract void apply(ModificationTracker.ModificationState modState);

    abstract boolean isDeleting();

    abstract boolean isUpdating();

    abstract int getPriority();

    @Override
    public int compareTo(final Modification other) {
        final int ourOrder = getPriority();
        final int otherSortOrder = other.getPriority();
        if (ourOrder < otherSortOrder) {
            return -1;
        }
        if (ourOrder > otherSortOrder) {
            return 1;
        }
        return 0;
    }
}
