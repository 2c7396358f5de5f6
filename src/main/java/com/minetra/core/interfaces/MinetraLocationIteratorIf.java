/*
 * Iterates over MinetraLocationIf values in both directions: hasPrevious and previous step
 * backward alongside hasNext and next, and size is also available.
 */
package com.minetra.core.interfaces;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.util.interfaces.IterableIterator;

/**
 * Iterates along a collection of locations.
 */
public interface MinetraLocationIteratorIf extends IterableIterator<MinetraLocationIf> {
    // location iteration
    @Override
    public boolean hasNext();

    public boolean hasPrevious();

    public int size();

    public MinetraLocationIf next();

    public MinetraLocationIf previous();
}
