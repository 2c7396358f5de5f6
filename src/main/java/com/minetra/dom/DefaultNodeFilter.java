package com.minetra.dom;

import com.minetra.dom.interfaces.MinetraFunctionIf;

import org.w3c.dom.Node;

/** Implements the MinetraFunctionIf as a default Node filter. */
public abstract class DefaultNodeFilter implements MinetraFunctionIf {

  /**
   * Accepts every node and never signals completion; subclasses override either method to narrow
   * this.
   */
  @Override
  public boolean isDone(Node node) {
    return false;
  }

  @Override
  public boolean test(Node node) {
    return true;
  }
}
