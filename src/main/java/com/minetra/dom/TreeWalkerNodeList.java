/*
 * Shows a tree walker as a node list by walking again from firstNode on every call, so each lookup
 * takes linear time and moves the walker's position.
 */
package com.minetra.dom;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.dom.interfaces.MinetraNodeListIf;
import com.minetra.dom.interfaces.MinetraTreeWalkerIf;

/**
 * Node list view over the nodes of a tree walker.
 */
public class TreeWalkerNodeList implements MinetraNodeListIf {

  private MinetraTreeWalkerIf walker;

  TreeWalkerNodeList(MinetraTreeWalkerIf walker) {
    this.walker = walker;
  }

  @Override
  public MinetraNodeIf item(int index) {
    int count = 0;
    MinetraNodeIf node = walker.firstNode();
    // For index 2 this takes firstNode and then two nextNode calls; a negative index returns the
    // first node, and an index past the end returns null.
    while (node != null && count < index) {
      node = walker.nextNode();
      count++;
    }
    return node;
  }

  @Override
  public int getLength() {
    int count = 0;
    MinetraNodeIf node = walker.firstNode();
    while (node != null) {
      node = walker.nextNode();
      count++;
    }
    return count;
  }
}
