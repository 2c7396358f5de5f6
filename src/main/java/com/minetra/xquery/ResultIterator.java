/*
 * Adapts a ResultSequence's pull-style nextItem, which signals the end with null, to a
 * java.util.Iterator. hasNext pulls one item ahead and caches it, and nextValue hands over that
 * cached item before it pulls again.
 */
package com.minetra.xquery;

import com.minetra.xDB_10_5_11.XQueryValue;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ResultIterator implements Iterator {
  private final ResultSequence result;
  private XQueryValue peeked;
  private boolean atEnd;

  /**
   * Create new ResultIterator.
   * 
   * @param aResult to iterate over.
   */
  public ResultIterator(ResultSequence aResult) {
    this.result = aResult;
  }

  public boolean hasNext() {
    if (!atEnd) {
      if (peeked == null) {
        // The item is cached so that repeated hasNext calls do not consume further items.
        peeked = result.nextItem();
      }
      return peeked != null;
    }
    return false;
  }

  public XQueryValue nextValue() {
    XQueryValue nextValue = peeked;
    if (peeked != null) {
      peeked = null;
    } else {
      // When hasNext was not called first, the item is pulled directly.
      nextValue = result.nextItem();
      if (nextValue == null) {
        throw new NoSuchElementException();
      }
    }
    return nextValue;
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }

  public Object next() {
    return nextValue();
  }

}
