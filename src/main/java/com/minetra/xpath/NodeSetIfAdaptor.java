package com.minetra.xpath;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.dom.DomLocation;
import com.minetra.dom.DomNodeComparator;

/**
	This class makes it possible for the XPath evaluator to access an
	MinetraNodeIteratorIf as a NodeSet. All the methods are mapped to methods
	in MinetraNodeIteratorIf.
	@see MinetraNodeIteratorIf
*/
public class NodeSetIfAdaptor extends NodeSet {
  private MinetraNodeIteratorIf nodeSetIf;

  /**
   * The adaptor starts unordered, so callers cannot assume document order from this set.
   */
  public NodeSetIfAdaptor(MinetraNodeIteratorIf nodeSetIf) {
    this.nodeSetIf = nodeSetIf;
    ordered = false;
  }

  /**
   * Walks the wrapped iterator to its end, so nothing is left for getNext afterwards.
   */
  public DomLocation getMin() {
    DomLocation oldNode = null;
    DomLocation node = null;

    while (nodeSetIf.hasNext()) {
      node = (DomLocation) nodeSetIf.next();
      if (DomNodeComparator.compareOrder(node, oldNode) == -1) {
        oldNode = node;
      }
    }
    return oldNode;
  }

  public DomLocation getFirst() {
    // Only the index restarts. The wrapped iterator keeps its position, so this yields whatever it
    // returns next.
    currentIndex = 0;
    return getNext();
  }

  public DomLocation getNext() {
    if (nodeSetIf.hasNext()) {
      currentNode = (DomLocation) nodeSetIf.next();
      currentIndex++;
      return currentNode;
    }
    return null;
  }

  /**
   * The size comes from the iterator and does not depend on how far iteration has gone.
   */
  public int getSize() {
    return nodeSetIf.size();
  }

  public NodeSet copy() {
    // The copy wraps the same iterator object, so advancing either one advances both.
    return new NodeSetIfAdaptor(nodeSetIf);
  }
}
