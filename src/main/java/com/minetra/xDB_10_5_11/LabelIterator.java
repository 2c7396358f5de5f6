/*
 * Adapts an iterator of Label objects into an iterator of their label strings. hasNext and remove
 * go straight to the wrapped iterator, so removal acts on the underlying collection.
 */
package com.minetra.xDB_10_5_11;

import java.util.Iterator;

final class LabelIterator extends com.minetra.util.BaseIterator<String> {

    private final Iterator<Label> labels;

    LabelIterator(Iterator<Label> labels) {
        this.labels = labels;
    }

    @Override
    public boolean hasNext() {
        return labels.hasNext();
    }

    @Override
    public String next() {
        return labels.next().getLabel();
    }

    @Override
    public void remove() {
        this.labels.remove();
    }
}
