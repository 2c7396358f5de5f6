/*
 * A node list that is always empty under both iteration styles, hasNext/next and
 * hasMoreNodes/nextNode, with a size of 0; either fetch method throws NoSuchElementException.
 */
package com.minetra.core.index;

import com.minetra.dom.DomNode;
import com.minetra.dom.NodeListIterator;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.util.AbstractIterableIterator;

import java.util.NoSuchElementException;

public final class EmptyNodeList extends AbstractIterableIterator<MinetraNodeIf> implements NodeListIterator {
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
    public boolean hasMoreNodes() {
        return false;
    }

    @Override
    public DomNode nextNode() {
        throw new NoSuchElementException();
    }
}
