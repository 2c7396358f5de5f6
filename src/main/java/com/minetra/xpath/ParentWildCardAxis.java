/*
 * Parent step with a wildcard name test: yields the context node's parent only when it is an
 * element, so a non-element parent gives an empty set.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import org.w3c.dom.Node;

public class ParentWildCardAxis extends NodeSet {
  public ParentWildCardAxis() {
  }

  public DomLocation getMin() {
    return (getFirst());
  }

  public DomLocation getFirst() {
    currentIndex = 0;
    // For types 301 and 302 the parent is getContNode, directly or via getStart; otherwise oneUp
    // is called with absoluteRoot.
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
    if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
      currentIndex++;
      return currentNode;
    }
    currentNode = null;
    return currentNode;
  }

  /**
   * The set holds at most one node, so iteration ends after getFirst.
   */
  public DomLocation getNext() {
    currentNode = null;
    return currentNode;
  }

  public int getSize() {
    // -1 marks an uncomputed size; later calls reuse the 0 or 1.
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
    if (cNode.getNodeType() == Node.ELEMENT_NODE) {
      size = 1;
    }
    return size;
  }

  public NodeSet copy() {
    return new ParentWildCardAxis();
  }
}
