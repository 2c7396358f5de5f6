/*
 * Iterates an array returned by an external function as one flat sequence. Any element that is an
 * Iterator is descended into depth-first, to any nesting, and null items are skipped, so [1,
 * iterator(2, iterator(3)), null, 4] yields 1, 2, 3, 4. hasNext fetches one item ahead into a
 * cache that next hands out first. A null array reads as an empty sequence.
 */
package com.minetra.xquery.functions;

import com.minetra.util.AbstractIterableIterator;

import java.util.Iterator;

public final class SequenceFlattener extends AbstractIterableIterator<Object> {

  private final Object[] result;
  private int index;
  private IteratorStack stack;
  private Object cached;

  public SequenceFlattener(Object[] result) {
    this.result = result;
  }

  public boolean hasNext() {
    if (cached != null)
      return true;
    cached = getNext();
    return cached != null;
  }

  public Object next() {
    if (cached != null) {
      final Object tmp = cached;
      cached = null;
      return tmp;
    }
    return getNext();
  }

  private Object getNext() {
    for (;;) {
      final Object o;
      if (stack == null) {
        if (result != null && index < result.length)
          o = result[index++];
        else
          break;
      } else {
        final Iterator<?> iterator = stack.iterator;
        if (!iterator.hasNext()) {
          // An exhausted iterator is popped, and iteration continues with the one that contained
          // it.
          stack = stack.next;
          continue;
        }
        o = iterator.next();
      }
      if (o != null) {
        if (o instanceof Iterator<?>) {
          stack = new IteratorStack((Iterator<?>) o, stack);
        } else
          return o;
      }
    }
    return null;
  }

  private static final class IteratorStack {

    private final Iterator<?> iterator;
    private final IteratorStack next;

    private IteratorStack(Iterator<?> iterator, IteratorStack next) {
      this.iterator = iterator;
      this.next = next;
    }
  }

}
