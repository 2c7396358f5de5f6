/*
 * Parent step with no test: yields the context node's parent, if one is found, as a one-node set.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

public class ParentNodeAxis extends NodeSet {
  public ParentNodeAxis() {
  }

  public DomLocation getMin() {
    return getFirst();
  }

  public DomLocation getFirst() {
    currentIndex = 0;
    // Types 301 and 302 find the parent via getContNode; others use oneUp with absoluteRoot.
    if (contextNode.getNodeType() == 301) {
      currentNode = contextNode.getContNode();
    } else if (contextNode.getNodeType() == 302) {
      currentNode = contextNode.getStart().getContNode();
    } else {
      currentNode = contextNode.oneUp(absoluteRoot);
    }
    if (currentNode == null) {
      return currentNode;
    }
    // currentIndex becomes 1 only when a parent exists.
    currentIndex++;
    return currentNode;
  }

  public DomLocation getNext() {
    currentNode = null;
    return currentNode;
  }

  public int getSize() {
    // Cached after the first computation, with -1 meaning not yet computed; the result is 0 or 1.
    if (size != -1) {
      return size;
    }
    DomLocation cNode;
    size = 0;
    if (contextNode.getNodeType() == 301) {
      cNode = contextNode.getContNode();
    } else if (contextNode.getNodeType() == 302) {
      cNode = contextNode.getStart().getContNode();
    } else {
      cNode = contextNode.oneUp(absoluteRoot);
    }
    if (cNode == null) {
      return size;
    }
    size = 1;
    return size;
  }

  public NodeSet copy() {
    return new ParentNodeAxis();
  }
}
