/*
 * Answers hasNext with false and throws NoSuchElementException from next and from both getNodes
 * variants, so a caller that asks hasNext first never reaches the methods that throw.
 */
package com.minetra.core.index;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;
import com.minetra.util.BaseIterator;

import java.util.NoSuchElementException;

/**
 * Key iterator of an index that holds no keys yet.
 */
final class EmptyKeyIterator extends BaseIterator<Object> implements MinetraIndexKeyIteratorIf {

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public Object next() {
        throw new NoSuchElementException();
    }

    /**
     * There is never a current key, so there are no nodes to return.
     */
    @Override
    public MinetraNodeIteratorIf getNodes() {
        throw new NoSuchElementException();
    }

    @Override
    public MinetraNodeIteratorIf getNodes(int flags) {
        // The flags are ignored and the call fails the same way as getNodes(), since no key is
        // ever current.
        throw new NoSuchElementException();
    }
}
