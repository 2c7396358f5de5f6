/*
 * Flattens the object array returned by an external function into one stream of values. Iterator
 * elements are expanded depth first through a linked stack of iterators, null elements are
 * skipped, and any other object is returned in order. hasNext reads one value ahead into peeked,
 * which next hands out before reading further.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.util.AbstractIterableIterator;

import java.util.Iterator;

public final class ValueSequenceIterator extends AbstractIterableIterator<Object>{

    private final Object[] items;
    private int index;

    /**
     * Top node holds the innermost iterator being read; null means values come straight from
     * items.
     */
    private IteratorStackNode stack;
    private Object peeked;

    public ValueSequenceIterator(Object[] result) {
        items = result;        
    }

    @Override
    public boolean hasNext() {
        // nextItem never returns null as a value, so a null peeked always means nothing is
        // buffered.
        if (peeked != null) {
            return true;
        }
        peeked = nextItem();
        return peeked != null;
    }

    @Override
    public Object next() {
        if (peeked != null) {
            final Object tmp = peeked;
            peeked = null;
            return tmp;
        }
        return nextItem();
    }

    private Object nextItem() {
        // Consider the following value sequence: ((1, (2,3, (4)), (5,6)), (7, (8, (9))))
        // We need to retrieve it in a depth first manner use an iterator stack
        while (true) {
            final Object o;
            if (stack == null) {
                if (items == null || index >= items.length) {
                    return null;
                }
                o = items[index++];
            } else {
                final Iterator<?> iterator = stack.iterator;
                if (iterator.hasNext()) {
                    o = iterator.next();
                } else {
                    // An exhausted iterator is popped and its enclosing iterator, or the array,
                    // continues.
                    stack = stack.next;
                    continue;
                }
            }

            // Nulls are skipped because null is the end-of-sequence signal.
            if (o == null) {
                continue;
            }

            if (o instanceof Iterator) {
                // For items {1, iterator over (2, 3)} this yields 1, pushes the iterator, yields 2
                // and 3, pops it and then ends.
                stack = new IteratorStackNode((Iterator<?>) o, stack);
            } else {
                return o;
            }
        }
    }

    private static final class IteratorStackNode {

        private final IteratorStackNode next;
        private final Iterator<?> iterator;

        private IteratorStackNode(Iterator<?> iterator, IteratorStackNode next) {
            this.iterator = iterator;
            this.next = next;
        }
    }
        
}
