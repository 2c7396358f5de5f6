/*
 * Supplies a DOM node iterator that yields nothing, for callers that expect a DomNodeIterator but
 * have no nodes.
 */
package com.minetra.core.index;

import com.minetra.dom.interfaces.MinetraNodeIf;

import java.util.NoSuchElementException;

/**
 * Always empty: size is 0, and every next variant throws NoSuchElementException.
 */
public final class EmptyNodeIterator
    extends com.minetra.util.BaseIterator<MinetraNodeIf>
    implements com.minetra.dom.DomNodeIterator
{
    @Override
    public boolean hasNext()
    {
        return false;
    }

    @Override
    public com.minetra.dom.DomNode next()
    {
        throw new NoSuchElementException();
    }

    @Override
    public int size()
    {
        return 0;
    }

    /**
     * The skip-unusable pair mirrors hasNext and next, so both pairs end at once.
     */
    @Override
    public boolean hasNextSkipUnusable()
    {
        return false;
    }

    @Override
    public com.minetra.dom.DomNode nextNodeSkipUnusable()
    {
        throw new NoSuchElementException();
    }

    @Override
    public MinetraNodeIf nextSkipUnusable()
    {
        // Delegating here makes both skip variants fail the same way, which compiles because
        // DomNode is assignable to MinetraNodeIf.
        return nextNodeSkipUnusable();
    }
}
