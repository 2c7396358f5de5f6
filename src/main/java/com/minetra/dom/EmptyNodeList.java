/*
 * Node list with no entries: the length is zero and item returns null for any index, including
 * negative ones.
 */
package com.minetra.dom;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.dom.interfaces.MinetraNodeListIf;

public class EmptyNodeList implements MinetraNodeListIf {

  @Override
  public int getLength() {
    return 0;
  }

  @Override
  public MinetraNodeIf item(int index) {
    return null;
  }
}
