/*
 * Node set of at most one node, the context's origin; getNext always ends iteration.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

public class Origin extends NodeSet {

  public DomLocation getMin() {
    return (getFirst());
  }

  public DomLocation getFirst() {
    currentIndex = 0;
    currentNode = (DomLocation) context.getOrigin();
    if (currentNode != null) {
      currentIndex++;
    }
    return currentNode;
  }

  public DomLocation getNext() {
    currentNode = null;
    return currentNode;
  }

  public int getSize() {
    // Recomputed on every call rather than cached, so it follows the context's current origin.
    size = 0;
    if (context.getOrigin() != null) {
      size = 1;
    }
    return size;
  }

  public NodeSet copy() {
    return new Origin();
  }
}
