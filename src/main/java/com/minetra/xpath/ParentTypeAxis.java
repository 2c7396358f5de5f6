/*
 * Parent step with a node-type test: yields the parent when its DOM node type equals mType, with a
 * text test also accepting CDATA sections.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import org.w3c.dom.Node;

public class ParentTypeAxis extends TypeAxis {
  public ParentTypeAxis(short aShort) {
    super(aShort);
  }

  public DomLocation getMin() {
    return getFirst();
  }

  public DomLocation getFirst() {
    currentIndex = 0;
    // Node types 301 and 302 get the parent through getContNode; all others through oneUp with
    // absoluteRoot.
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
    short cType = currentNode.getNodeType();
    // With mType TEXT_NODE (3), a CDATA parent (type 4) matches; with mType ELEMENT_NODE (1), only
    // type 1 matches.
    if (mType == Node.TEXT_NODE) {
      if (
        (cType == Node.TEXT_NODE)
          || (cType == Node.CDATA_SECTION_NODE)) {
        currentIndex++;
        return currentNode;
      }
    } else {
      if (cType == mType) {
        currentIndex++;
        return currentNode;
      }
    }
    currentNode = null;
    return currentNode;
  }

  public DomLocation getNext() {
    currentNode = null;
    return currentNode;
  }

  public int getSize() {
    // -1 means not computed; otherwise the cached 0 or 1 is returned.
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
    short cType = cNode.getNodeType();
    // Mirrors the getFirst test so that getSize agrees with iteration.
    if (mType == Node.TEXT_NODE) {
      if (
        (cType == Node.TEXT_NODE)
          || (cType == Node.CDATA_SECTION_NODE)) {
        size = 1;
      }
    } else {
      if (cType == mType) {
        size = 1;
      }
    }
    return size;
  }

  public NodeSet copy() {
    return new ParentTypeAxis(mType);
  }
}
