/*
 * Parent step matching on namespace only: yields the context node's parent when it is an element
 * whose namespace code equals that of the name, whatever its local name.
 */
package com.minetra.xpath;

import com.minetra.dom.DomElement;
import com.minetra.dom.DomLocation;

import org.w3c.dom.Node;

public class ParentNameSpaceAxis extends NameAxis {
  public ParentNameSpaceAxis(QName name) {
    super(name);
  }

  public DomLocation getMin() {
    return getFirst();
  }

  public DomLocation getFirst() {
    currentIndex = 0;
    // Types 301 and 302 resolve the parent through getContNode; other nodes step up with oneUp,
    // which takes absoluteRoot.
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
    setCodes(currentNode.getNameBase());
    // Only nameBaseNamespaceURICode is compared here, after setCodes has run on the parent's name
    // base.
    if ((currentNode.getNodeType() == Node.ELEMENT_NODE) && (((DomElement) currentNode).getNameBaseNamespaceURICode() == nameBaseNamespaceURICode)) {
      currentIndex++;
      return currentNode;
    }
    currentNode = null;
    return currentNode;
  }

  public DomLocation getNext() {
    currentNode = null;
    return currentNode;
  }

  public int getSize() {
    // -1 marks an uncomputed size; any other value is returned as cached.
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
    // The namespace code comes straight from the parent's name base.
    int nnsCode = cNode.getNameBase().get(name.getNamespaceUri());
    if ((cNode.getNodeType() == Node.ELEMENT_NODE) && (((DomElement) cNode).getNameBaseNamespaceURICode() == nnsCode)) {
      size = 1;
    }
    return size;
  }

  public NodeSet copy() {
    return new ParentNameSpaceAxis(name);
  }
}
