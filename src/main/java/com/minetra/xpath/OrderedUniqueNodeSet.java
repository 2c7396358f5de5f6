/*
 * Wraps another node set and lazily copies it into a SortedUniqueDoubleList, which then serves
 * getFirst, getNext, getIndex and getSize.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.DomNodeComparator;
import com.minetra.query.MinetraXPathContextInternalIf;

public class OrderedUniqueNodeSet extends NodeSet {

  private transient NodeSet mNodeSet;
  private SortedUniqueDoubleList mList;
  private boolean evaluated;

  public OrderedUniqueNodeSet(NodeSet nodeSet) {
    mNodeSet = nodeSet;
    evaluated = false;
  }

  public void setContextNode(MinetraXPathContextInternalIf context, DomLocation aNode, int position, NodeSet aNodeSet, DomLocation aRoot) {
    super.setContextNode(context, aNode, position, aNodeSet, aRoot);
    // Runs after super so the wrapped set receives the context fields just stored; clearing
    // evaluated marks the list as stale.
    mNodeSet.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
    evaluated = false;
  }

  public DomLocation getMin() {
    DomLocation oldNode = null;

    // Scans the wrapped set directly, not the list, keeping oldNode while compareOrder(oldNode,
    // cNode) returns -1 and otherwise replacing it with cNode.
    DomLocation cNode = mNodeSet.getFirst();
    while (cNode != null) {
      if (DomNodeComparator.compareOrder(oldNode, cNode) == -1) {
        cNode = mNodeSet.getNext();
      } else {
        oldNode = cNode;
        cNode = mNodeSet.getNext();
      }
    }
    return oldNode;

  }

  public DomLocation getFirst() {
    if (!evaluated) {
      evaluate();
    }
    return currentNode = mList.getFirst();
  }

  /**
   * Reads mList without evaluating, so getFirst or getSize must run first.
   */
  public DomLocation getNext() {
    return currentNode = mList.getNext();
  }

  public int getIndex() {
    return mList.getIndex();
  }

  public int getSize() {
    if (!evaluated) {
      evaluate();
    }
    return mList.getSize();
  }

  public void evaluate() {
    if (!evaluated) {
      mList = SortedUniqueDoubleList.create(mNodeSet);
    }
  }

  public NodeSet copy() {
    // The copy wraps a copy of the inner set and starts unevaluated.
    return new OrderedUniqueNodeSet(mNodeSet.copy());
  }
}
