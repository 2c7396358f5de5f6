/*
 * Iterates over MinetraNodeIf values, adding size() to the hasNext, next and remove calls that
 * IterableIterator already offers.
 */
package com.minetra.core.interfaces;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.util.interfaces.IterableIterator;

/** An iterator over a list of nodes */
public interface MinetraNodeIteratorIf extends IterableIterator<MinetraNodeIf> {

    @Override
    public boolean hasNext();

    public int size();

    public MinetraNodeIf next();

    @Override
    public void remove();
}
