package com.minetra.core.index;

import com.minetra.kernel.Page;

/**
 * A node stored in a page slot that links to another node and holds an
 * {@link IndexInConstruction} value.
 */
public final class IndexTreeNode extends TwoRefIndexNode
{
  IndexTreeNode(Page page, int slot)
  {
    super(page, slot);
  }

  @Override
  public com.minetra.core.util.LinkedNode<IndexInConstruction> getNode()
  {
    // The linked node is kept in the left reference and the value in the right one.
    return getLeft();
  }

  @Override
  public void setNode(com.minetra.core.util.LinkedNode<IndexInConstruction> node)
  {
    // node must be an IndexTreeNode; any other type throws ClassCastException.
    setLeft((IndexTreeNode) node);
  }

  @Override
  public IndexInConstruction getValue()
  {
    return getRight();
  }
}
