/*
 * Gives a DOM node iterator that is always exhausted: both has-next checks return false, size is
 * 0, and both next calls throw NoSuchElementException. The skip-unusable variants behave exactly
 * like the plain ones.
 */
package com.minetra.core.index;

import com.minetra.dom.DomNode;
import com.minetra.dom.DomMinetraNodeIteratorIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.util.AbstractIterableIterator;

import java.util.NoSuchElementException;

final public class EmptyNodeIterator extends AbstractIterableIterator<MinetraNodeIf> implements DomMinetraNodeIteratorIf {

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public DomNode next() {
        throw new NoSuchElementException();
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public boolean hasNextSkipUnusable() {
        return false;
    }

    @Override
    public DomNode nextSkipUnusable() {
        throw new NoSuchElementException();
    }
}
