/*
 * Parent step with a name test: yields the context node's parent only when it is an element whose
 * local-name and namespace codes both match the name.
 */
package com.minetra.xpath;

import com.minetra.dom.DomElement;
import com.minetra.dom.DomLocation;

import org.w3c.dom.Node;

public class ParentNameAxis extends NameAxis {
  public ParentNameAxis(QName name) {
    super(name);
  }

  public DomLocation getMin() {
    return getFirst();
  }

  public DomLocation getFirst() {
    currentIndex = 0;
    // Node types 301 and 302 take their parent from getContNode, directly or via getStart; any
    // other node uses oneUp, which is passed absoluteRoot.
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
    // setCodes is called with the parent's name base before the fields nameBasePostfixCode and
    // nameBaseNamespaceURICode are compared.
    setCodes(currentNode.getNameBase());
    if ((currentNode.getNodeType() == Node.ELEMENT_NODE) && (((DomElement) currentNode).getNameBasePostfixCode() == nameBasePostfixCode) && (((DomElement) currentNode).getNameBaseNamespaceURICode() == nameBaseNamespaceURICode)) {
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
    // A size other than -1 is treated as already computed and returned unchanged.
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
    // Looks codes up directly in the parent's name base rather than through setCodes, leaving the
    // inherited code fields untouched.
    int npfCode = cNode.getNameBase().get(name.getLocalPart());
    int nnsCode = cNode.getNameBase().get(name.getNamespaceUri());
    if ((cNode.getNodeType() == Node.ELEMENT_NODE) && (((DomElement) cNode).getNameBasePostfixCode() == npfCode) && (((DomElement) cNode).getNameBaseNamespaceURICode() == nnsCode)) {
      size = 1;
    }
    return size;
  }

  public NodeSet copy() {
    return new ParentNameAxis(name);
  }
}
