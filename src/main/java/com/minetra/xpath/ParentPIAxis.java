/*
 * Parent step with a processing-instruction test: yields the parent only when it is a processing
 * instruction whose target equals the stored literal after stripLiteral.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

public class ParentPIAxis extends NameAxis {
  public ParentPIAxis(String aString) {
    super(aString);
  }

  public DomLocation getMin() {
    return getFirst();
  }

  public DomLocation getFirst() {
    currentIndex = 0;
    // Nodes of type 301 and 302 take the parent from getContNode; others call oneUp with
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
    // The comparison uses stripLiteral(mString), recomputed on each call, against the
    // instruction's target.
    if ((currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) && (XPathUtils.stripLiteral(mString).equals(((ProcessingInstruction) currentNode).getTarget()))) {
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
    // Any size other than -1 is a cached 0 or 1.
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
    // Same test as getFirst, so getSize and iteration agree.
    if ((cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) && (XPathUtils.stripLiteral(mString).equals(((ProcessingInstruction) cNode).getTarget()))) {
      size = 1;
    }
    return size;
  }

  public NodeSet copy() {
    return new ParentPIAxis(mString);
  }
}
